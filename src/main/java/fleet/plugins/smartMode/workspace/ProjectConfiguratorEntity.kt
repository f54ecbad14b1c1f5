package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.kernel.plugins.PluginLayerEntity

/**
 * Made by a plugin to say that the directories holding files that match [projectFilePatterns] are
 * project roots of [label].
 */
interface ProjectConfiguratorEntity : Entity {
  var label: String
  var projectFilePatterns: List<Pattern>
  var configuratorId: ConfiguratorId
  var pluginLayer: PluginLayerEntity?
}

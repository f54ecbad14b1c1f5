/*
 * Fills a newly created shared configurator entity with its configurator id and the owning
 * plugin's name.
 */
package fleet.plugins.smartMode.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedConfiguratorEntity
import fleet.kernel.plugins.PluginLayerEntity

internal class SharedConfiguratorInit(
  private val id: ConfiguratorId,
  private val pluginEntity: PluginLayerEntity?,
) : (SharedConfiguratorEntity) -> Unit {
  override fun invoke(newShared: SharedConfiguratorEntity) {
    newShared.configuratorId = id
    // The name stays null when no plugin layer entity is given.
    newShared.pluginName = pluginEntity?.plugin?.pluginName
  }
}

package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.fs.Pattern
import fleet.common.fs.SharedWorkspaceRootEntity

/**
 * Looks for the files of one configurator in one workspace root; it goes with the workspace root.
 */
interface ProjectRootWatcherEntity : Entity {
  var filePathSuffix: List<Pattern>
  var sharedWorkspaceRootEntity: SharedWorkspaceRootEntity
  var projectConfiguratorEntity: ProjectConfiguratorEntity
  var state: State

  sealed interface State {
    data object Uninitialized : State
    data class Found(val directories: List<FileAddress>) : State
  }
}

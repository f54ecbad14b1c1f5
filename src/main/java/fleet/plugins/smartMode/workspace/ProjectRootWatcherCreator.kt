/*
 * Creates, in one change transaction, a watcher entity for a workspace root that holds the project
 * file patterns and the configurator and starts in the Uninitialized state.
 */
package fleet.plugins.smartMode.workspace

import fleet.common.fs.Pattern
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change
import fleet.kernel.sharedCascadeDelete
import kotlinx.coroutines.CoroutineScope

internal class ProjectRootWatcherCreator(
  private val projectFilePatterns: List<Pattern>,
  private val projectConfiguratorEntity: ProjectConfiguratorEntity,
) : suspend (CoroutineScope, SharedWorkspaceRootEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, workspaceRootEntity: SharedWorkspaceRootEntity) {
    change {
      new(ProjectRootWatcherEntity::class) {
        filePathSuffix = projectFilePatterns
        sharedWorkspaceRootEntity = workspaceRootEntity
        // The qualified this is needed because the builder's own projectConfiguratorEntity
        // property shadows the constructor field.
        projectConfiguratorEntity = this@ProjectRootWatcherCreator.projectConfiguratorEntity
        state = ProjectRootWatcherEntity.State.Uninitialized
      }.also { sharedCascadeDelete(it, workspaceRootEntity) }
    }
  }
}

package fleet.plugins.smartMode.workspace

import fleet.kernel.change
import fleet.kernel.sharedCascadeDelete

/**
 * A new watcher always starts Uninitialized and stores the project file patterns as its path
 * suffix filter for that workspace root.
 */
internal class ProjectRootWatcherCreator(
  private val projectFilePatterns: kotlin.collections.List<fleet.common.fs.Pattern>,
  private val projectConfiguratorEntity: ProjectConfiguratorEntity,
) : suspend (kotlinx.coroutines.CoroutineScope, fleet.common.fs.SharedWorkspaceRootEntity) -> kotlin.Unit {
  override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope, workspaceRootEntity: fleet.common.fs.SharedWorkspaceRootEntity) {
    change {
      new(ProjectRootWatcherEntity::class) {
        filePathSuffix = projectFilePatterns
        sharedWorkspaceRootEntity = workspaceRootEntity
        projectConfiguratorEntity = this@ProjectRootWatcherCreator.projectConfiguratorEntity
        state = ProjectRootWatcherEntity.State.Uninitialized
      }.also { sharedCascadeDelete(it, workspaceRootEntity) }
    }
  }
}

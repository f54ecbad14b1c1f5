/*
 * Reconciles project roots with one configurator's current set of matched directories inside a
 * database change. It first strips the configurator from roots whose address left the set,
 * deleting that configurator's meta entities and any root left with no configurators. It then
 * attaches the configurator to each matched directory under a known workspace root, reusing the
 * root already tagged with the configurator label and directory or marking a new one. The
 * directory set is returned unchanged.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.markProjectRoot
import fleet.common.project.getMeta
import fleet.plugins.smartMode.common.isAdhocConfiguratorId
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow

private val logger = KLoggers.logger(ConfiguratorRootUpdate::class)

internal class ConfiguratorRootUpdate(
  private val directories: Set<FileAddress>,
  private val configuratorId: ConfiguratorId,
  private val projectConfiguratorEntity: ProjectConfiguratorEntity,
) : (ChangeScope) -> Set<FileAddress> {
  override fun invoke(change: ChangeScope): Set<FileAddress> {
    // A directory whose workspace root lookup yields null falls under a null key and is skipped
    // below, so it gets no project root.
    val directoriesByWorkspaceRoot = directories.groupBy { findWorkspaceRootEntity(it) }

    // Drop this configurator from project roots whose directories are no longer matched
    entities(SharedProjectRootEntity.configuratorsAttr, configuratorId).filter { it.fileAddress !in directories }.forEach {
      // Adhoc configurator ids are never detached here, even when their directory is no longer in
      // the set.
      if (!isAdhocConfiguratorId(it, configuratorId)) {
        if (logger.isDebugEnabled) logger.debug("Removing configurator $configuratorId for $it")

        // Remove the configurator id
        change.remove(it, SharedProjectRootEntity.configuratorsAttr, configuratorId)

        // Delete the meta entities owned by this configurator
        getMeta(it).filter { it.configuratorId == configuratorId }.forEach { change.delete(it) }

        // Remove root if it's an orphan.
        if (it.configurators.isEmpty()) {
          if (logger.isDebugEnabled) logger.debug("Removing $it: no configurators left")
          change.delete(it)
        }
      }
    }

    // Attach the configurator to every matched directory, reusing a project root
    // already tagged for it or marking a new one

    directoriesByWorkspaceRoot.forEach { (shared, projectDirectories) ->
      if (shared != null) {
        projectDirectories.forEach {
          val tag = Tag(projectConfiguratorEntity.label, it)
          // singleOrNullOrThrow allows at most one root per tag; a reused root only gains the
          // configurator id.
          val sharedProjectRoot = entities(SharedProjectRootEntity.tagAttr, tag).singleOrNullOrThrow()?.let { sharedProjectRoot ->
            change.add(sharedProjectRoot, SharedProjectRootEntity.configuratorsAttr, configuratorId)
            sharedProjectRoot
          } ?: markProjectRoot(
            change,
            shared,
            it,
            projectConfiguratorEntity.label,
            configuratorId
          )
          if (logger.isDebugEnabled) logger.debug("Adding configurator $configuratorId for $sharedProjectRoot")
        }
      }
    }
    return directories
  }
}

package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.entities
import fleet.common.fs.markProjectRoot
import fleet.common.project.getMeta
import fleet.plugins.smartMode.common.isAdhocConfiguratorId
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow

private val logger = KLoggers.logger(ConfiguratorRootUpdate::class)

internal class ConfiguratorRootUpdate(
  private val directories: kotlin.collections.Set<fleet.api.FileAddress>,
  private val configuratorId: fleet.common.fs.ConfiguratorId,
  private val projectConfiguratorEntity: ProjectConfiguratorEntity,
) : (com.jetbrains.rhizomedb.ChangeScope) -> kotlin.collections.Set<fleet.api.FileAddress> {
  override fun invoke(change: com.jetbrains.rhizomedb.ChangeScope): kotlin.collections.Set<fleet.api.FileAddress> {
    // Directories with no workspace root group under a null key and are skipped when attaching.
    val projectRootSuffixToRoot = directories.toSet().groupBy { fleet.common.fs.findWorkspaceRootEntity(it) }

    // Drop this configurator from project roots whose directories are no longer matched
    entities(fleet.common.fs.SharedProjectRootEntity.configuratorsAttr, configuratorId).filter { it.fileAddress !in directories }.forEach {
      // Ad hoc configurator ids are never detached here, even when their directory is no longer
      // matched.
      if (!isAdhocConfiguratorId(it, configuratorId)) {
        if (logger.isDebugEnabled) logger.debug("Removing configurator $configuratorId for $it")

        // Remove the configurator id
        change.remove(it, fleet.common.fs.SharedProjectRootEntity.configuratorsAttr, configuratorId)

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

    projectRootSuffixToRoot.forEach { (shared, projectDirectories) ->
      if (shared != null) {
        projectDirectories.forEach {
          val tag = fleet.common.fs.Tag(projectConfiguratorEntity.label, it)
          // At most one project root may carry a given tag; finding two makes singleOrNullOrThrow
          // throw.
          val sharedProjectRoot = entities(fleet.common.fs.SharedProjectRootEntity.tagAttr, tag).singleOrNullOrThrow()?.let { sharedProjectRoot ->
            change.add(sharedProjectRoot, fleet.common.fs.SharedProjectRootEntity.configuratorsAttr, configuratorId)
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
    // Returns every input directory, including those skipped for lacking a workspace root.
    return directories
  }
}

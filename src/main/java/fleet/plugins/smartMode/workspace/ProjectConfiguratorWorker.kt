/*
 * Turns configurator entities into project roots in two stages that meet through
 * ProjectRootWatcherEntity. projectConfiguratorWorker, for each configurator, reuses or creates
 * the shared configurator for its id and runs ProjectRootWatcherCreator over workspace roots. It
 * then folds the directories of that configurator's Found watchers into one set for
 * ConfiguratorRootUpdate. serveProjectRoots fills each watcher's state by listing the files under
 * its workspace root and keeping the parent directories of those matching its patterns. Roots
 * appear only when both functions are running.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shared
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * For each configurator: its shared configurator, a watcher per workspace root, and the project roots
 * of the directories its watchers found.
 */
suspend fun projectConfiguratorWorker() {
  launchOnEachEntity<ProjectConfiguratorEntity> { configurator ->
    val configuratorId = configurator.configuratorId
    change {
      shared {
        // Two configurators with the same configuratorId share one shared configurator, because an
        // existing one is reused.
        lookupOne(sharedConfiguratorIdReference, configuratorId)
        ?: new(SharedConfiguratorEntity::class, SharedConfiguratorInit(configuratorId, configurator.pluginLayer))
      }
    }
    launch {
      each<SharedWorkspaceRootEntity>().launchOnEach(ProjectRootWatcherCreator(configurator.projectFilePatterns, configurator))
    }
    // The query re-runs as watchers change. Uninitialized watchers add nothing, so the set starts
    // empty. For example, Found([/ws/p1]) and Found([/wb/p]) fold into {/ws/p1, /wb/p}.
    queryAsFlow {
      lookup(ProjectRootWatcherEntity::projectConfiguratorEntity, configurator)
        .map { it.state }
        .filterIsInstance<ProjectRootWatcherEntity.State.Found>()
        .map { it.directories }
        .fold(emptySet(), FileAddressSetPlus)
    }.collect { directories ->
      change { ConfiguratorRootUpdate(directories, configuratorId, configurator)(this) }
    }
  }
}

/**
 * Searches each watcher's workspace root for the files of its patterns; the directories holding them
 * become its state.
 */
suspend fun serveProjectRoots() {
  launchOnEachEntity<ProjectRootWatcherEntity> { watcher ->
    val root = watcher.sharedWorkspaceRootEntity.fileAddress
    // When the root's host has no filesystem service, the watcher is left in its Uninitialized
    // state.
    val filesystem = root.fsService() ?: return@launchOnEachEntity
    // Listing files can block, so it runs on the IO dispatcher.
    val directories = withContext(Dispatchers.IO) {
      // For a match such as /ws/p1/pom.xml the parent /ws/p1 is kept. distinct makes two matching
      // files in one directory yield one entry.
      filesystem.listFiles(root.path)
        .filter { path -> watcher.filePathSuffix.any { it.matches(path) } }
        .map { FileAddress(root.hostId, File(it).parent) }
        .distinct()
    }
    ProjectRootWatcherLogger().debug { "Found $directories for $watcher" }
    change { watcher.state = ProjectRootWatcherEntity.State.Found(directories) }
  }
}

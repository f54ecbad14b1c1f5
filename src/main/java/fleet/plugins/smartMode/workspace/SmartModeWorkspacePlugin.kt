/*
 * Registers the smart-mode workspace plugin. On load it first installs backend plugins for the
 * plugin scope, then starts a set of workers, each launched separately through worker.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.coroutineScope

class SmartModeWorkspacePlugin : Plugin<Unit> {
  /**
   * The companion object is the plugin's key, so key returns the companion itself.
   */
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit>
    get() = SmartModeWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    backendPluginsInstaller(pluginScope)
    worker(::smartModeWorker)
    worker(::smartModePerformanceWorker)
    worker(::backendAutoImportUpdating)
    worker(::backendProgressUpdating)
    worker(::projectConfiguratorWorker)
    worker(::serveProjectRoots)
    worker(::backendExceptionsPropagationWorker)
    worker { importingSmartModeProblemsUpdating(pluginScope) }
    worker(::watchBackendServices)
    worker(::observeSmartModeState)
    worker { queryAsFlow(restartNeededDiagnostics).collect(RestartNeededCollector) }
    worker {
      // The set of loaded plugin names is read once when this worker starts, so plugins loaded
      // later are not in this config.
      val config = ResolvedPluginsConfig(byEntityType(LoadedPluginEntity::class).map { it.pluginName }.toSet())
      // coroutineScope keeps this worker running until everything watchRestartMarkers launches in
      // that scope has finished.
      coroutineScope { watchRestartMarkers(config) }
    }
  }
}

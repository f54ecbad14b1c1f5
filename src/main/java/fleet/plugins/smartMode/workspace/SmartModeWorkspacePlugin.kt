package fleet.plugins.smartMode.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker

class SmartModeWorkspacePlugin : fleet.kernel.plugins.Plugin<Unit> {
  companion object : fleet.kernel.plugins.Plugin.Key<Unit>

  override val key: Plugin.Key<Unit>
    get() = SmartModeWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // Called directly while loading, unlike the steps below, which run as workers.
    backendPluginsInstaller(pluginScope)
    worker(::smartModeWorker)
    worker(::smartModePerformanceWorker)
    worker(::backendAutoImportUpdating)
    worker(::backendProgressUpdating)
    worker(::projectConfiguratorWorker)
    worker(::serveProjectRoots)
    worker(::backendExceptionsPropagationWorker)
    // Wrapped in a lambda because this worker also needs pluginScope, which a plain function
    // reference cannot pass.
    worker { importingSmartModeProblemsUpdating(pluginScope) }
  }
}

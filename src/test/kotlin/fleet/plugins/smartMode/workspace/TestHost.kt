package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withKernel
import fleet.plugins.smartMode.protocol.BackendRequirements
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList

/** Runs [block] in a fresh stand-in kernel. */
fun hostTest(block: suspend CoroutineScope.() -> Unit): Unit = runBlocking { withTimeout(30_000) { withKernel(block) } }

/** Waits until [condition] holds, checking it every few milliseconds. */
suspend fun until(condition: () -> Boolean) = withTimeout(10_000) {
  while (!condition()) delay(5)
}

/** A plugin that contributes what [body] does in its load, as another plugin would. */
class TestPlugin(private val body: ContributionScope.(PluginScope) -> Unit = {}) : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key get() = TestPlugin
  override fun ContributionScope.load(pluginScope: PluginScope) = body(pluginScope)
}

suspend fun loadSmartMode() = LoadedPlugin.load(SmartModeWorkspacePlugin(), "smart-mode")

/** A BackendController handed in as a language plugin would, recording what it was asked to do. */
class RecordingController : BackendController {
  val events: MutableList<String> = CopyOnWriteArrayList()
  val requirements: MutableList<BackendRequirements> = CopyOnWriteArrayList()

  override suspend fun CoroutineScope.runBackend(hostId: HostId, backendRequirements: BackendRequirements, awaitShutdown: suspend () -> Unit) {
    events += "start ${hostId.id}"
    requirements += backendRequirements
    awaitShutdown()
    events += "stop ${hostId.id}"
  }
}

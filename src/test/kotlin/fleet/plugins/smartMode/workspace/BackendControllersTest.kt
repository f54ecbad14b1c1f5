/*
 * Exercises backend controllers end to end. start opens a workspace on host a, registers
 * RecordingController c for label "rust" and enables smart mode. It also adds a workspace root
 * served by host b, marks three rust roots across both hosts, and waits for the two start events.
 * Each test then removes roots, schedules restarts or unloads the plug-in. It checks c's events,
 * the requirements c received, the order in which stop interceptors were asked (recorded in asked)
 * and the controller's smartModeState.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.common.currentWorkspaceOrDie
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.fs.markProjectRoot
import fleet.common.openWorkspace
import fleet.common.smartMode.SmartModeState
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.BackendRestartMarkerEntity
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginReference.Marketplace
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.smartMode.workspace.StopBackendInterceptorResult.CANCEL
import fleet.plugins.smartMode.workspace.StopBackendInterceptorResult.CONTINUE
import kotlinx.coroutines.delay
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals

class BackendControllersTest {
  private val a = HostId("a")
  private val b = HostId("b")
  private val c = RecordingController()
  private val asked = CopyOnWriteArrayList<String>()

  /**
   * The interceptor answers first, then records "name host label restart". Its default answer is
   * CONTINUE.
   */
  private fun icpt(name: String, answer: () -> StopBackendInterceptorResult = { CONTINUE }) = object : StopBackendInterceptor {
    override suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean) =
      answer().also { asked += "$name ${host.id} $rootTagLabel $restart" }
  }

  private fun state() = lookupOne(BackendControllerEntity::rootTagLabel, "rust")!!.smartModeState

  private suspend fun start(body: ContributionScope.() -> Unit = {}): LoadedPlugin {
    val ws = openWorkspace(a, "/ws")
    val p = LoadedPlugin.load(TestPlugin { body(); backendController(it, "rust", c) })
    loadSmartMode()
    change {
      shared { currentWorkspaceOrDie().smartModeEnabled = true }
      // Root /wb lives on host b, so a filesystem served by b is added for it.
      newShared(Filesystem::class) { servingHost = Host(b) }
      val wb = newShared(SharedWorkspaceRootEntity::class) { fileAddress = FileAddress(b, "/wb") }
      listOf(ws to "/ws/p1", ws to "/ws/p2", wb to "/wb/p").forEach { (w, path) ->
        markProjectRoot(this, w, FileAddress(w.fileAddress.hostId, path), "rust", ConfiguratorId("c"))
      }
    }
    // Three roots give only two starts, one per host.
    until { c.events.size == 2 }
    return p
  }

  @Test
  fun `runs one backend per host with the requirements of its kind`() = hostTest {
    val json = """{"pluginReferences":[{"type":"marketplace","id":"p","version":"1.0"}]}"""
    // Requirements stored under "LSP: rust-analyzer-plugins" reach the "rust" backends, so the
    // label "rust" resolves to that kind.
    LoadedPlugin.load(TestPlugin(), "req", mapOf("LSP: rust-analyzer-plugins" to json))
    start()
    assertEquals(setOf("start a", "start b"), c.events.toSet())
    // Both hosts receive the same requirements.
    assertEquals(List(2) { BackendRequirements(setOf(Marketplace("p", "1.0"))) }, c.requirements)
    waitFor { state() == SmartModeState.RUNNING }
  }

  @Test
  fun `removed roots stop their host's backend and leave it idle`() = hostTest {
    start { restartBackendInterceptor(icpt("i")) }
    // Deleting b's only root drops b from the wanted hosts. Interceptor i is then asked with
    // restart false.
    change { delete(lookupProjectRoot(FileAddress(b, "/wb/p"), "rust")!!) }
    until { "stop b" in c.events }
    assertEquals(listOf("i b rust false"), asked)
    // With every root gone, a stops too. Smart mode is still enabled, so the state settles at IDLE
    // rather than OFF.
    change { byEntityType(SharedProjectRootEntity::class).forEach { delete(it) } }
    waitFor { state() == SmartModeState.IDLE }
    assertEquals(setOf("stop a", "stop b"), c.events.drop(2).toSet())
  }

  @Test
  fun `scheduled restarts ask interceptors by priority until one cancels`() = hostTest {
    var answer = CONTINUE
    start {
      // x (priority 2) is asked before r (priority 1), and z with the default priority comes last.
      restartBackendInterceptor(icpt("x"), priority = 2)
      // r applies only to backends labelled "rust".
      restartBackendInterceptor(icpt("r") { answer }, priority = 1, backendRootTagLabel = "rust")
      restartBackendInterceptor(icpt("z"))
    }
    // A scheduled restart gives a a new stamp: stop a, start a, with each interceptor asked with
    // restart true.
    change { scheduleRestart("rust", a) }
    until { c.events.size == 4 }
    assertEquals(listOf("stop a", "start a"), c.events.drop(2))
    assertEquals(listOf("x a rust true", "r a rust true", "z a rust true"), asked)
    answer = CANCEL
    change { scheduleRestart("rust", a) }
    // After CANCEL, asking stops at r: 3 earlier calls plus x and r make 5. The delay then
    // confirms that z is not asked late and no event is added.
    until { asked.size == 5 }
    delay(200)
    assertEquals(listOf("x a rust true", "r a rust true"), asked.drop(3))
    assertEquals(4, c.events.size)
  }

  @Test
  fun `restart requests from diagnostics and markers restart the host's backend once`() = hostTest {
    start()
    // requestRestart from the backend restarts a once, bringing the events to 4.
    StandInBackend(a, "LSP: rust-analyzer", "rust", RpcResult.Success(Unit)).apply { connect(); requestRestart() }
    until { c.events.size == 4 }
    val marker = change {
      shared { new(BackendRestartMarkerEntity::class) { backendKind = BackendKind("LSP: rust-analyzer"); hostId = a; restartNeeded = true } }
    }
    // The marker's flag is expected to be cleared once it is handled. That is followed by exactly
    // one more stop and start, which the delay checks.
    waitFor { !marker.restartNeeded }
    until { c.events.size == 6 }
    delay(200)
    assertEquals(listOf("stop a", "start a", "stop a", "start a"), c.events.drop(2))
  }

  @Test
  fun `unloading the plugin stops every backend`() = hostTest {
    // Both stops are recorded by the time unload returns, with no waiting.
    start().unload()
    assertEquals(setOf("stop a", "stop b"), c.events.drop(2).toSet())
  }
}

/*
 * Checks how backend plugin requirements in loaded plug-ins' meta reach backend plugin services.
 * plugin loads a TestPlugin with JSON under a meta key, optionally throwing during load. backend
 * makes a StandInBackend of a given kind that answers install with success or a given failure.
 * start opens the workspace, loads smart mode and connects the backends. The tests cover which
 * services get install calls, how failures are handled and how collectBackendRequirements merges
 * references.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.bundles.PluginName
import fleet.common.openWorkspace
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.BackendRestartMarkerEntity
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginFailure.LoadingError
import fleet.plugins.smartMode.protocol.BackendPluginFailure.RestartNeeded
import fleet.plugins.smartMode.protocol.BackendPluginReference.Local
import fleet.plugins.smartMode.protocol.BackendPluginReference.Marketplace
import fleet.plugins.smartMode.protocol.BackendRequirements
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BackendPluginsInstallerTest {
  private val x = """{"type":"local","path":"/x.zip"}"""
  private fun mp(id: String, v: String) = """{"type":"marketplace","id":"$id","version":"$v"}"""
  /**
   * The extra "since" field checks that unknown keys are tolerated.
   */
  private fun reqs(vararg r: String) = """{"pluginReferences":[${r.joinToString(",")}],"since":"1"}"""
  private suspend fun plugin(name: String, json: String, key: String = "k-plugins", fail: Boolean = false) =
    LoadedPlugin.load(TestPlugin { if (fail) error("x") }, name, mapOf(key to json))
  private fun backend(host: String, kind: String = "k", answer: BackendPluginFailure? = null) =
    StandInBackend(HostId(host), kind, "k", answer?.let { RpcResult.Failure(it) } ?: RpcResult.Success(Unit))

  private suspend fun start(vararg backends: StandInBackend) {
    openWorkspace(HostId("a"), "/ws")
    loadSmartMode()
    backends.forEach { it.connect() }
  }

  @Test
  fun `installs a loaded plugin's references, unknown keys aside, on every plugins service of its kind`() = hostTest {
    plugin("p", reqs(mp("p", "1.0"), x))
    // This plug-in throws while loading, so its references are left out.
    plugin("broken", reqs(x), fail = true)
    // other is on host a but of kind "j", so it gets no install request.
    val (a, b, other) = listOf(backend("a"), backend("b"), backend("a", "j"))
    start(a, b, other)
    // Waiting for two requests and then delaying shows each service gets exactly one.
    until { a.installRequests.size + b.installRequests.size >= 2 }
    delay(200)
    val refs = setOf(Marketplace("p", "1.0"), Local("/x.zip"))
    assertEquals(listOf(refs), a.installRequests)
    assertEquals(listOf(refs), b.installRequests)
    assertEquals(emptyList(), other.installRequests)
  }

  @Test
  fun `loading error is only logged while restart needed flags one marker per kind`() = hostTest {
    val err = ByteArrayOutputStream()
    val old = System.err
    // System.err is captured to read the warning. The finally block restores it even when an
    // assertion fails.
    System.setErr(PrintStream(err, true))
    try {
      plugin("p", reqs(x))
      val failing = backend("a", answer = LoadingError("boom"))
      start(failing)
      until { failing.installRequests.isNotEmpty() }
      delay(200)
      assertTrue("WARN [BackendPluginInstaller] Backend plugin installation failed: boom" in err.toString())
      // A loading error only logs; it creates no restart marker.
      assertEquals(emptyList(), byEntityType(BackendRestartMarkerEntity::class))
    } finally {
      System.setErr(old)
    }
    // RestartNeeded from b's service flags a marker for kind "k".
    backend("b", answer = RestartNeeded).connect()
    waitFor { byEntityType(BackendRestartMarkerEntity::class).isNotEmpty() }
    val c = backend("c", answer = RestartNeeded).also { it.connect() }
    until { c.installRequests.isNotEmpty() }
    delay(200)
    // c also answers RestartNeeded for kind "k", yet the one marker stays bound to b.
    val marker = byEntityType(BackendRestartMarkerEntity::class).single()
    assertEquals(BackendKind("k") to HostId("b"), marker.backendKind to marker.hostId)
  }

  @Test
  fun `collects references of valid plugins keeping the highest marketplace version`() = hostTest {
    plugin("a", reqs(mp("p", "1.9"), x))
    // "1.10" wins over "1.9", so versions are not compared as plain strings. The shared Local path
    // appears once.
    plugin("b", reqs(mp("p", "1.10"), x, mp("q", "2")))
    // Malformed JSON is skipped.
    plugin("bad", "{oops")
    // A plug-in that fails to load contributes nothing, even its higher "9" version of p.
    plugin("err", reqs(mp("p", "9"), mp("e", "1")), fail = true)
    // References under "j-plugins" are ignored when collecting for kind "k".
    plugin("none", reqs(mp("n", "1")), key = "j-plugins")
    val (requirements, names) = collectBackendRequirements(BackendKind("k"))
    assertEquals(BackendRequirements(setOf(Marketplace("p", "1.10"), Local("/x.zip"), Marketplace("q", "2"))), requirements)
    // Only plug-ins that contributed references are named.
    assertEquals(setOf(PluginName("a"), PluginName("b")), names.toSet())
  }
}

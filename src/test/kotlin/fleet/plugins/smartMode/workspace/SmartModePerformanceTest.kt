package fleet.plugins.smartMode.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.markProjectRoot
import fleet.common.openWorkspace
import fleet.kernel.change
import fleet.kernel.plugins.LoadedPlugin
import fleet.tracing.recordedSpans
import kotlin.test.Test
import kotlin.test.assertEquals

class SmartModePerformanceTest {
  /** One cycle traces every step in order; deleting the root starts the next cycle. */
  @Test
  fun `traces smart mode startup and starts over when the root is gone`() = hostTest {
    // The span list is compared as a whole below, so it is emptied first.
    recordedSpans.clear()
    val host = HostId("a")
    val ws = openWorkspace(host, "/ws")
    LoadedPlugin.load(TestPlugin { backendController(it, "intellij", RecordingController()) })
    loadSmartMode()
    val root = change { markProjectRoot(this, ws, FileAddress(host, "/ws/p1"), "intellij", ConfiguratorId("c")) }
    StandInBackend(host, "intellij", "intellij", RpcResult.Success(Unit)).connect()
    // until polls every 5 ms and gives up after 10 s.
    until { "root p1: wait till ready" in recordedSpans }
    assertEquals(listOf(
      "wait for smart mode to be enabled",
      "running backend intellij",
      "wait for the root intellij to be detected",
      "backend intellij: wait for all roots to be indexed",
      "wait for backend service to appear",
      "root p1: wait to have status entity",
      "root p1: wait till ready",
    ), recordedSpans.toList())
    change { delete(root) }
    // The second cycle is detected by a second copy of its first span.
    until { recordedSpans.count { it == "wait for smart mode to be enabled" } == 2 }
  }
}

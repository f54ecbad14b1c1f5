/*
 * Checks the workspace side of backend services once smart mode is loaded. Progress and exceptions
 * are routed per service, and auto-import notifications keep one AutoImportEntity per root.
 * Connecting a new backend service turns smart mode on, and the shared smart mode state sums up
 * all controllers. started connects two backends of different kinds on one host.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.common.AutoImportNotification
import fleet.common.BackendService
import fleet.common.currentWorkspaceOrDie
import fleet.common.openWorkspace
import fleet.common.smartMode.SharedSmartModeStateEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.SmartModeState.*
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.AutoImportEntity
import fleet.workspace.notifications.WorkspaceExceptionReporter
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BackendServicesTest {
  private val host = HostId("a")

  private suspend fun connected(kind: String, label: String) =
    StandInBackend(host, kind, label, RpcResult.Success(Unit)).also { it.connect() }

  private suspend fun started(): List<StandInBackend> {
    openWorkspace(host, "/ws")
    loadSmartMode()
    return listOf(connected("LSP: rust-analyzer", "rust"), connected("LSP: clangd", "clangd"))
  }

  @Test
  fun `progress lands on the service of the backend that pushed it`() = hostTest {
    val (rust, clangd) = started()
    rust.pushProgress(listOf("indexing"))
    clangd.pushProgress(listOf("a", "b"))
    val byKind = { byEntityType(BackendService::class).associate { it.info.kind to it.progresses } }
    // waitFor is used because updates arrive asynchronously. Each service holds only its own
    // backend's progress list.
    waitFor { byKind() == mapOf("LSP: rust-analyzer" to listOf("indexing"), "LSP: clangd" to listOf("a", "b")) }
  }

  @Test
  fun `exceptions of every diagnostics service are reported`() = hostTest {
    // reported is a shared list, so it is cleared to keep entries from other tests out.
    WorkspaceExceptionReporter.reported.clear()
    val (rust, clangd) = started()
    val e1 = IllegalStateException("rust")
    val e2 = RuntimeException("clangd")
    rust.pushException(e1)
    clangd.pushException(e2)
    until { WorkspaceExceptionReporter.reported.size == 2 }
    assertEquals(setOf<Throwable>(e1, e2), WorkspaceExceptionReporter.reported.toSet())
  }

  @Test
  fun `notifications update one entity per root, skip null and go with the service`() = hostTest {
    val (rust) = started()
    val p1 = FileAddress(host, "/ws/p1")
    val p2 = FileAddress(host, "/ws/p2")
    rust.pushImportNotification(AutoImportNotification(p1, "maven", true))
    // The null notification is skipped. The next one replaces p1's values, null build system
    // included, so fields are overwritten, not merged.
    rust.pushImportNotification(null)
    rust.pushImportNotification(AutoImportNotification(p1, null, false))
    rust.pushImportNotification(AutoImportNotification(p2, "cargo", true))
    val state = { byEntityType(AutoImportEntity::class).map { Triple(it.projectRootFileAddress, it.buildSystemId, it.visible) }.toSet() }
    waitFor { state() == setOf(Triple(p1, null, false), Triple(p2, "cargo", true)) }
    // Disconnecting removes the service, and the cascade delete removes its entities.
    rust.disconnect()
    waitFor { byEntityType(AutoImportEntity::class).isEmpty() }
  }

  @Test
  fun `a new backend service turns smart mode on once`() = hostTest {
    openWorkspace(host, "/ws")
    loadSmartMode()
    val rust = connected("LSP: rust-analyzer", "rust")
    val ws = currentWorkspaceOrDie()
    waitFor { ws.smartModeEnabled }
    // Once smart mode is turned off by hand, more activity from the same service does not turn it
    // back on. Only the newly connected intellij service does.
    change { ws.smartModeEnabled = false }
    rust.pushProgress(listOf("x"))
    delay(200)
    assertFalse(ws.smartModeEnabled)
    connected("intellij", "intellij")
    waitFor { ws.smartModeEnabled }
  }

  @Test
  fun `published state takes the most active controller state`() = hostTest {
    openWorkspace(host, "/ws")
    loadSmartMode()
    suspend fun expect(s: SmartModeState, types: Set<String>) =
      waitFor { singletonOrNull(SharedSmartModeStateEntity::class)?.let { it.state == s && it.projectRootTypes == types } == true }
    expect(OFF, emptySet())
    val states = listOf("a" to IDLE, "b" to STOPPING, "c" to RUNNING, "d" to STARTING)
    // Each controller is added in its own change, and the published state is checked after each
    // one. The trace is IDLE, then STOPPING, RUNNING and STARTING, so STARTING ranks above
    // RUNNING, which ranks above STOPPING and IDLE. projectRootTypes gathers the labels of all
    // controllers.
    val c = states.mapIndexed { i, (l, s) ->
      change { new(BackendControllerEntity::class) { rootTagLabel = l; smartModeState = s; activeHosts = persistentHashMapOf() } }
        .also { expect(s, states.take(i + 1).map { it.first }.toSet()) }
    }
    // With d back to IDLE, the most active remaining state is c's RUNNING.
    change { c[3].smartModeState = IDLE }
    expect(RUNNING, setOf("a", "b", "c", "d"))
    change { c.forEach { delete(it) } }
    // With no controllers left, the state is OFF with no root types.
    expect(OFF, emptySet())
  }
}

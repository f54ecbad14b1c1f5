/*
 * Checks that the smart mode plugin publishes a shared state that is OFF after loading and becomes
 * IDLE once a backend for the controller's label connects. At that point the state lists "rust" as
 * a root type and the workspace's smartModeEnabled flag is true.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.common.currentWorkspaceOrDie
import fleet.common.openWorkspace
import fleet.common.smartMode.SharedSmartModeStateEntity
import fleet.common.smartMode.SmartModeState
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.waitFor
import kotlin.test.Test
import kotlin.test.assertEquals

class SmartModeWorkspacePluginTest {
  @Test
  fun `loaded plugin publishes the smart mode state once a backend connects`() = hostTest {
    val host = HostId("a")
    // The path need not exist, and no project root is marked in this test.
    openWorkspace(host, "/nonexistent")
    LoadedPlugin.load(TestPlugin { backendController(it, "rust", RecordingController()) })
    loadSmartMode()
    waitFor { singletonOrNull(SharedSmartModeStateEntity::class)?.state == SmartModeState.OFF }
    // The kind differs from the label, while the root label "rust" matches the controller's label.
    StandInBackend(host, "LSP: rust-analyzer", "rust", RpcResult.Success(Unit)).connect()
    waitFor { singletonOrNull(SharedSmartModeStateEntity::class)?.state == SmartModeState.IDLE }
    assertEquals(setOf("rust"), singletonOrNull(SharedSmartModeStateEntity::class)!!.projectRootTypes)
    assertEquals(true, currentWorkspaceOrDie().smartModeEnabled)
  }
}

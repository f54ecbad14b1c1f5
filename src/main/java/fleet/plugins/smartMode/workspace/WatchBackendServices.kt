package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.BackendService
import fleet.common.SmartModeInitiationReason
import fleet.common.waitForCurrentWorkspace
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.shared

internal suspend fun watchBackendServices() {
  // every backend that shows up switches the current workspace into smart mode if it isn't already
  each<BackendService>().collect {
    val workspace = waitForCurrentWorkspace()

    // Already in smart mode: skip the transaction entirely.
    if (!workspace.smartModeEnabled) {
      change {
        shared {
          // Recheck inside the transaction, since the workspace may be deleted between the wait
          // and the change.
          if (workspace.exists()) {
            workspace.startSmartMode(this, SmartModeInitiationReason.AutonomousBackendConnected)
          }
        }
      }
    }
  }
}

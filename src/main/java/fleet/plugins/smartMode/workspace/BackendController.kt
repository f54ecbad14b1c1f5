/*
 * Contract for running a backend on a given host in the caller's coroutine scope, with its
 * requirements and a suspending shutdown-wait callback.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.plugins.smartMode.protocol.BackendRequirements
import kotlinx.coroutines.CoroutineScope

interface BackendController {
  suspend fun CoroutineScope.runBackend(
    hostId: HostId,
    backendRequirements: BackendRequirements,
    awaitShutdown: suspend () -> Unit
  )
}

/*
 * Starts the per-host backend machinery for one controller and workspace. Each invocation creates
 * fresh shared state: a map of running backends keyed by host, and an active-host counter starting
 * at zero. It hands that state and cc to handleScope through RunBackendsForEveryHostScope.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.util.AtomicRef
import fleet.util.async.handleScope
import kotlinx.coroutines.CoroutineScope

internal class RunBackendsForEveryHost(
  private val backendController: BackendControllerEntity,
  private val workspace: WorkspaceEntity,
  private val rootTagLabel: String?,
  private val controller: BackendController,
) : suspend CoroutineScope.(suspend (Unit) -> Unit) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, cc: suspend (Unit) -> Unit) {
    // Shared by reference with the select loop and its handlers, so they all see the same entries.
    val runningBackends = mutableMapOf<HostId, ManagedBackend>()
    val hostsActive = AtomicRef(0)
    handleScope(
      RunBackendsForEveryHostScope(
        backendController,
        workspace,
        runningBackends,
        rootTagLabel,
        controller,
        hostsActive,
        cc,
      )
    )
  }
}

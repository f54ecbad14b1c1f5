/*
 * Runs the event loop that reacts to host changes and backend exits. Host updates from a database
 * query flow become a channel. On each pass, the loop selects either the next host set or the
 * completion of any backend currently in the Running state. Whichever clause fires first returns a
 * Boolean that decides whether to loop again.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.kernel.queryAsFlow
import fleet.util.AtomicRef
import fleet.util.async.HandleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.selects.select

internal class RunBackendsSelectLoop(
  private val backendController: BackendControllerEntity,
  private val workspace: WorkspaceEntity,
  private val runningBackends: MutableMap<HostId, ManagedBackend>,
  private val rootTagLabel: String?,
  private val handleScope: HandleScope,
  private val controller: BackendController,
  private val hostsActive: AtomicRef<Int>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // produceIn ties the channel to scope, so the query subscription is cancelled together with
    // this loop's coroutine.
    val updatedHosts = queryAsFlow(hostsUpdatesQuery(backendController, workspace)).produceIn(scope)
    // Keeps selecting until one of the handlers returns false.
    while (true) {
      val keepRunning = select<Boolean> {
        updatedHosts.onReceive { hosts ->
          onUpdatedHosts(hosts, runningBackends, rootTagLabel, handleScope, controller, backendController, hostsActive)
        }

        // Join clauses are rebuilt on every pass, so changes the previous handler made to the map
        // are picked up. Backends in any state other than Running get no clause.
        for ((key, value) in runningBackends) {
          when (val state = value.state) {
            is BackendState.Running -> {
              state.handle.job.onJoin {
                onBackendJoined(runningBackends, key, value)
              }
            }
            else -> Unit
          }
        }
      }
      if (!keepRunning) break
    }
  }
}

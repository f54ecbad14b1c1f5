/*
 * Inside a handle scope, launches RunBackendsSelectLoop as a child coroutine and then runs cc
 * through use(InvokeCcWithJob(cc)) on the launched job. The loop receives every piece of shared
 * state it was given, plus this HandleScope, which it forwards to onUpdatedHosts. The order
 * matters: the loop must already be launched before cc runs under use.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.util.AtomicRef
import fleet.util.async.HandleScope
import fleet.util.async.use
import kotlinx.coroutines.launch

internal class RunBackendsForEveryHostScope(
  private val backendController: BackendControllerEntity,
  private val workspace: WorkspaceEntity,
  private val runningBackends: MutableMap<HostId, ManagedBackend>,
  private val rootTagLabel: String?,
  private val controller: BackendController,
  private val hostsActive: AtomicRef<Int>,
  private val cc: suspend (Unit) -> Unit,
) : suspend (HandleScope) -> Unit {
  override suspend fun invoke(it: HandleScope) {
    it.launch(
      block = RunBackendsSelectLoop(
        backendController,
        workspace,
        runningBackends,
        rootTagLabel,
        it,
        controller,
        hostsActive,
      )
    ).use(InvokeCcWithJob(cc))
  }
}

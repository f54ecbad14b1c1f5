/*
 * Keeps one managed backend per wanted host in step with a controller entity. hostsUpdatesQuery
 * yields the wanted hosts and their stamps, or null when smart mode is off. onUpdatedHosts stops
 * backends whose stamp no longer matches, unless a stop interceptor cancels. It then starts
 * missing ones through the BackendController in the handle scope and recomputes smartModeState.
 * onBackendJoined drops a backend that ended. The runningBackends map and the hostsActive counter
 * are shared between these calls and the running backends' callbacks.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.common.smartMode.SmartModeState
import fleet.kernel.change
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.util.AtomicRef
import fleet.util.async.HandleScope
import fleet.util.async.resource

/**
 * The hosts to run a backend on, with their stamps: the controller's active hosts while the workspace
 * is in smart mode, null otherwise.
 */
internal fun hostsUpdatesQuery(backendController: BackendControllerEntity, workspace: WorkspaceEntity): () -> Map<HostId, RestartStamp>? = {
  if (workspace.smartModeEnabled) backendController.activeHosts else null
}

/**
 * Stops the backends of hosts that left [hosts] or got a new stamp, then starts one for each requested
 * host that has none.
 */
internal suspend fun onUpdatedHosts(
  hosts: Map<HostId, RestartStamp>?,
  runningBackends: MutableMap<HostId, ManagedBackend>,
  rootTagLabel: String?,
  handleScope: HandleScope,
  controller: BackendController,
  backendController: BackendControllerEntity,
  hostsActive: AtomicRef<Int>,
): Boolean {
  val label = rootTagLabel ?: backendController.rootTagLabel
  for ((hostId, backend) in runningBackends.toList()) {
    // stamp is null when the host is no longer wanted, or when hosts is null.
    val stamp = hosts?.get(hostId)
    // For example, running with stamp 1 and wanted with stamp 1 keeps running. Wanted with stamp 2
    // means a restart, and a missing host means a stop.
    if (stamp == backend.restartStamp) continue
    change { backendController.smartModeState = SmartModeState.STOPPING }
    // The restart flag is true only when the host is still wanted. any stops at the first CANCEL,
    // so later interceptors are not asked.
    val cancelled = stopInterceptors(label).any { it.run(hostId, label, stamp != null) == StopBackendInterceptorResult.CANCEL }
    if (cancelled) {
      // A cancelled restart takes the new stamp, so the next update does not ask again. A
      // cancelled stop keeps the old entry, so it is asked again next time.
      if (stamp != null) runningBackends[hostId] = backend.copy(restartStamp = stamp)
    }
    else {
      runningBackends.remove(hostId)
      backend.state.maybeRunning?.handle?.release()
    }
  }
  // This reverse lookup finds the kind whose mapped label equals this label, and falls back to the
  // label itself.
  val kind = hackyKindToRootNameMapping.entries.firstOrNull { it.value == label }?.key ?: label
  // The requirements are computed only if some host is started, and at most once per call.
  val requirements by lazy { collectBackendRequirements(BackendKind(kind)).first }
  for ((hostId, stamp) in hosts.orEmpty()) {
    // Hosts removed in the first loop (stopped or restarted) are absent here, so they start again
    // with their new stamp.
    if (hostId in runningBackends) continue
    val handle = handleScope.start(resource { cc ->
      with(controller) {
        runBackend(hostId, requirements) {
          // A host counts as active only once the controller calls awaitShutdown.
          hostsActive.updateAndGet { it + 1 }
          updateSmartModeState(backendController, runningBackends, hostsActive, smartMode = true)
          try {
            cc(Unit)
          }
          finally {
            // The finally block makes the counter drop even when the backend is cancelled.
            hostsActive.updateAndGet { it - 1 }
          }
        }
      }
    })
    // The entry is stored before the backend reaches awaitShutdown. That gap is what makes the
    // state below read STARTING.
    runningBackends[hostId] = ManagedBackend(BackendState.Running(handle), stamp)
  }
  updateSmartModeState(backendController, runningBackends, hostsActive, smartMode = hosts != null)
  return true
}

/**
 * A backend whose runBackend ended by itself is dropped.
 */
internal fun onBackendJoined(runningBackends: MutableMap<HostId, ManagedBackend>, hostId: HostId, backend: ManagedBackend): Boolean {
  // The two-argument remove drops the entry only if it is still this backend, so a replacement
  // started for the same host survives.
  runningBackends.remove(hostId, backend)
  return true
}

private suspend fun updateSmartModeState(backendController: BackendControllerEntity,
                                         runningBackends: Map<HostId, ManagedBackend>,
                                         hostsActive: AtomicRef<Int>,
                                         smartMode: Boolean) {
  change {
    backendController.smartModeState = when {
      // For example, 2 entries with 1 active gives STARTING, 2 with 2 gives RUNNING, and 0 active
      // gives IDLE while smart mode is on or OFF when it is off.
      runningBackends.size > hostsActive.get() -> SmartModeState.STARTING
      hostsActive.get() > 0 -> SmartModeState.RUNNING
      smartMode -> SmartModeState.IDLE
      else -> SmartModeState.OFF
    }
  }
}

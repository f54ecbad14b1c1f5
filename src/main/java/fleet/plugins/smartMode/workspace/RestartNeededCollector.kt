/*
 * Handles each emitted set of diagnostics services by finding a backend service with the same
 * provider and scheduling a restart on that backend's controller inside a database change.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.BackendService
import fleet.common.topology.ServiceEntity
import fleet.common.topology.hostId
import fleet.kernel.change
import fleet.plugins.smartMode.common.DiagnosticsService
import kotlinx.coroutines.flow.FlowCollector

internal object RestartNeededCollector: FlowCollector<Set<DiagnosticsService>> {
  /**
   * Services whose provider has no BackendService are dropped, and toSet leaves one entry per
   * distinct backend.
   */
  override suspend fun emit(diagnosticsServices: Set<DiagnosticsService>) {
    // resolve the backend service sharing each diagnostics provider and schedule a restart of its controller
    diagnosticsServices.mapNotNull { service ->
        lookup(ServiceEntity::provider, service.provider).filterIsInstance<BackendService>().firstOrNull()
    }.toSet().forEach { service ->
      findControllerByService(service)?.apply {
        val hostId = service.provider.hostId
        change {
          // If the controller no longer exists when the change runs, takeIfExists yields null and
          // no restart is scheduled.
          takeIfExists()?.let { scheduleRestart(it, hostId) }
        }
      }
    }
  }
}

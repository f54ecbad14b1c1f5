/*
 * Forwards backend exception events from each DiagnosticsService entity to one workspace exception
 * reporter, collecting them inside a durable block per service.
 */
package fleet.plugins.smartMode.workspace

import fleet.kernel.launchOnEachEntity
import fleet.plugins.smartMode.common.DiagnosticsService
import fleet.rpc.client.durable
import fleet.workspace.notifications.WorkspaceExceptionReporter

/**
 * Propagates backend exceptions sent as rpc event into workspace.
 */
suspend fun backendExceptionsPropagationWorker() {
  // Created once, so every service's collector reports through this same instance.
  val reporter = WorkspaceExceptionReporter()
  launchOnEachEntity<DiagnosticsService> { service ->
    durable {
      service.subscribeToBackendExceptions().collect { exceptionEvent ->
        reporter.report(exceptionEvent)
      }
    }
  }
}

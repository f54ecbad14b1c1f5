/*
 * Supplies the set of diagnostics services whose restartNeeded attribute is currently true.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.lookup
import fleet.plugins.smartMode.common.DiagnosticsService

internal val restartNeededDiagnostics: () -> Set<DiagnosticsService> = {
    lookup(DiagnosticsService::restartNeeded, true)
}

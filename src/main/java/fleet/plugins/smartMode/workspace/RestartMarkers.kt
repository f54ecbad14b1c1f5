package fleet.plugins.smartMode.workspace

import fleet.kernel.change
import fleet.plugins.smartMode.common.BackendRestartMarkerEntity

internal val restartMarkerFilter: (BackendRestartMarkerEntity) -> Boolean = { it.restartNeeded }

/**
 * Restarts the backend of the marker's kind on the marker's host.
 */
internal suspend fun restartMarkerHandler(marker: BackendRestartMarkerEntity) {
  val label = hackyKindToRootNameMapping[marker.backendKind.name] ?: return
  change { scheduleRestart(label, marker.hostId) }
}

package fleet.plugins.smartMode.workspace

import fleet.api.HostId
import fleet.kernel.SharedChangeScope
import fleet.plugins.smartMode.protocol.BackendKind

/**
 * Build the shared change that flags a backend kind as needing a restart.
 */
internal fun restartNeededChange(hostId: HostId, backendKind: BackendKind): (SharedChangeScope) -> Unit =
    { shared -> shared.markRestartNeeded(hostId, backendKind) }

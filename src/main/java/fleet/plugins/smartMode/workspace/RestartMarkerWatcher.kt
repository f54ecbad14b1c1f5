package fleet.plugins.smartMode.workspace

import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.plugins.smartMode.common.BackendRestartMarkerEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Observe the restart markers accepted by [restartMarkerFilter] and launch
 * [restartMarkerHandler] for each of them.
 */
internal suspend fun CoroutineScope.watchRestartMarkers(
    @Suppress("UNUSED_PARAMETER") config: ResolvedPluginsConfig,
) {
    // Only markers accepted by restartMarkerFilter get a restartMarkerHandler launch; the config
    // parameter is not read in this function.
    each<BackendRestartMarkerEntity>()
        .filter { marker -> restartMarkerFilter(marker) }
        .launchOnEach { marker -> restartMarkerHandler(marker) }
}

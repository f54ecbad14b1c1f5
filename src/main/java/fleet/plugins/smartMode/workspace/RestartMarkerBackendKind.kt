package fleet.plugins.smartMode.workspace

import fleet.plugins.smartMode.common.BackendRestartMarkerEntity

/** Property reference to [BackendRestartMarkerEntity.backendKind]. */
internal val restartMarkerBackendKind = BackendRestartMarkerEntity::backendKind

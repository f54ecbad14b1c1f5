package fleet.plugins.smartMode.workspace

import fleet.kernel.queryAsFlow

suspend fun collectSmartModeState() {
  // Suspends while the flow is collected; each value the query emits goes to
  // applySmartModeState.
  queryAsFlow(SmartModeStateWithRootTypes).collect { applySmartModeState(it) }
}

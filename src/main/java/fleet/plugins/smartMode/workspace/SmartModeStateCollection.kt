package fleet.plugins.smartMode.workspace

import fleet.kernel.queryAsFlow

suspend fun collectSmartModeState() {
  // Suspends while the flow is collected; each value the query emits goes to
  // ApplySmartModeState.
  queryAsFlow(SmartModeStateWithRootTypes).collect { ApplySmartModeState(it) }
}

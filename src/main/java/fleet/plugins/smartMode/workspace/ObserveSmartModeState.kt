/*
 * Applies each emitted state, cancelling any unfinished apply when a newer state arrives.
 */
package fleet.plugins.smartMode.workspace

import fleet.kernel.queryAsFlow

import kotlinx.coroutines.flow.collectLatest

suspend fun observeSmartModeState() {
  queryAsFlow(SmartModeStateWithRootTypes).collectLatest(::applySmartModeState)
}

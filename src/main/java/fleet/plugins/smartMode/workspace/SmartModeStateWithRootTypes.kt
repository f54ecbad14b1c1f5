/*
 * Builds the query value: the computed smart-mode status, paired with the distinct root tag labels
 * of every backend controller entity.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType

import fleet.common.smartMode.SmartModeState

internal object SmartModeStateWithRootTypes : () -> Pair<SmartModeState?, Set<String>> {
  override fun invoke(): Pair<SmartModeState?, Set<String>> {
    val status = computeSmartModeStatus()
    val rootTypes = byEntityType(BackendControllerEntity::class)
      .map { it.rootTagLabel }
      .toSet()
    return status to rootTypes
  }
}

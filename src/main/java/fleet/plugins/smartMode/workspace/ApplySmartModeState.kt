/*
 * Keeps one shared smart-mode entity in step with the latest status and root types, either
 * updating it in place or creating it, inside a single change block.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.singletonOrNull

import fleet.common.smartMode.SharedSmartModeStateEntity
import fleet.common.smartMode.SmartModeState
import fleet.kernel.change
import fleet.kernel.newShared

// Writes the state into the shared singleton entity, creating it when it does not exist yet.
internal suspend fun applySmartModeState(smartModeBackendStatusAndRootTypes: Pair<SmartModeState?, Set<String>>) {
  val (smartModeState, projectRootTypes) = smartModeBackendStatusAndRootTypes
  change {
    val existingState = singletonOrNull(SharedSmartModeStateEntity::class)
    // Updating the entity that was found, instead of always calling newShared, avoids adding a
    // second entity of this type.
    if (existingState != null) {
      existingState.state = smartModeState
      existingState.projectRootTypes = projectRootTypes
    } else {
      newShared(SharedSmartModeStateEntity::class) {
        this.state = smartModeState
        this.projectRootTypes = projectRootTypes
      }
    }
  }
}

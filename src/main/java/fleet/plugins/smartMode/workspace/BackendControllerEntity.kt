/*
 * Database entity, keyed by a unique root tag label, holding the smart-mode state and a map from
 * each active host to its restart stamp.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import fleet.api.HostId
import fleet.common.smartMode.SmartModeState
import kotlinx.collections.immutable.PersistentMap

interface BackendControllerEntity : LegacyEntity {
  @Unique
  var rootTagLabel: String

  var smartModeState: SmartModeState
  var activeHosts: PersistentMap<HostId, RestartStamp>
}

/*
 * Implements BackendControllerEntity by sending every property read and write through RTget and
 * RTset, using the attribute handles in the schema object built by the registrar.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.api.HostId
import fleet.common.smartMode.SmartModeState
import kotlinx.collections.immutable.PersistentMap

/**
 * eid and initialized go to BaseEntity together with the entity type; entitySchema supplies the
 * attribute for each property below.
 */
class BackendControllerEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BackendControllerEntityGeneratedSchema)  : BaseEntity(eid, BackendControllerEntity::class, initialized), BackendControllerEntity  {
  /**
   * The property has no backing field, so the instance keeps no copy of the value, and each get
   * re-reads the stored attribute and casts it to the declared type.
   */
  override var activeHosts: PersistentMap<HostId, RestartStamp>
    get() = RTget(this, entitySchema.activeHostsAttr) as PersistentMap<HostId, RestartStamp>
    set(v) { RTset(this, entitySchema.activeHostsAttr, v) }

  override var rootTagLabel: String
    get() = RTget(this, entitySchema.rootTagLabelAttr) as String
    set(v) { RTset(this, entitySchema.rootTagLabelAttr, v) }

  override var smartModeState: SmartModeState
    get() = RTget(this, entitySchema.smartModeStateAttr) as SmartModeState
    set(v) { RTset(this, entitySchema.smartModeStateAttr, v) }

  
}

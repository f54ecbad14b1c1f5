package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

// Generated code; do not edit.
class BackendControllerEntityGeneratedSchema(
  val activeHostsAttr: Long,
  val rootTagLabelAttr: Long,
  val smartModeStateAttr: Long,
) : EntityFactory {
  
  override fun create(eid: Int, initialized: Boolean): Entity =
    BackendControllerEntityGeneratedImpl(eid, initialized, this)
}

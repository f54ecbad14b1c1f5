/*
 * Keeps the three attribute ids and passes itself, with the entity id and initialized flag, to
 * each entity it creates.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class StopBackendInterceptorEntityGeneratedSchema(val backendRootTagLabelAttr: Long, val interceptorAttr: Long, val priorityAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity =
    StopBackendInterceptorEntityGeneratedImpl(eid, initialized, this)
}

/*
 * Implements the interceptor entity by reading and writing each property as one attribute of the
 * given schema through RTget and RTset, with no state kept in the object itself.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class StopBackendInterceptorEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: StopBackendInterceptorEntityGeneratedSchema,
) : BaseEntity(eid, StopBackendInterceptorEntity::class, initialized), StopBackendInterceptorEntity {
  override var backendRootTagLabel: String?
    get() {
      return RTget(this, entitySchema.backendRootTagLabelAttr) as String?
    }

    set(value) {
      RTset(this, entitySchema.backendRootTagLabelAttr, value)
    }

  override var interceptor: StopBackendInterceptor
    get() {
      return RTget(this, entitySchema.interceptorAttr) as StopBackendInterceptor
    }

    set(value) {
      RTset(this, entitySchema.interceptorAttr, value)
    }

  override var priority: Int
    get() {
      // The stored value is read as a Number and narrowed with toInt, so any numeric type stored
      // under this attribute still yields an Int.
      return (RTget(this, entitySchema.priorityAttr) as Number).toInt()
    }

    set(value) {
      RTset(this, entitySchema.priorityAttr, value)
    }
}

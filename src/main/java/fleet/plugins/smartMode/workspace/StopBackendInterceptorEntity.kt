/*
 * Stores an interceptor with a priority, indexed by an optional backend root tag label.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity

interface StopBackendInterceptorEntity : LegacyEntity {
  @Indexed
  var backendRootTagLabel: String?

  var interceptor: StopBackendInterceptor

  var priority: Int
}

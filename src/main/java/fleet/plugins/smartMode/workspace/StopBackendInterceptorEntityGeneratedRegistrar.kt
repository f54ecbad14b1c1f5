/*
 * Registers the StopBackendInterceptorEntity schema with a SchemaBuilder and returns the factory
 * for its entities. It records LegacyEntity and StopBackendInterceptorEntity as superclasses. It
 * links each of the three properties to an attribute the builder already holds. It then declares
 * the three attributes under string keys. Finally it looks the attributes up again to build a
 * StopBackendInterceptorEntityGeneratedSchema.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object StopBackendInterceptorEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, StopBackendInterceptorEntity::class)
    // A null lookup skips the linking, so a property is tied only to an attribute the builder
    // already knows.
    RTfindAttribute(this, StopBackendInterceptorEntity::backendRootTagLabel)?.let { attr ->
      RTaddPropertyToAttribute(this, attr, StopBackendInterceptorEntity::backendRootTagLabel)
    }
    RTfindAttribute(this, StopBackendInterceptorEntity::interceptor)?.let { attr ->
      RTaddPropertyToAttribute(this, attr, StopBackendInterceptorEntity::interceptor)
    }
    RTfindAttribute(this, StopBackendInterceptorEntity::priority)?.let { attr ->
      RTaddPropertyToAttribute(this, attr, StopBackendInterceptorEntity::priority)
    }
    // Each key is the entity's qualified class name, a slash and the property name; this
    // declaration's flag set differs from the one the other two share.
    RTdeclareAttribute(
      StopBackendInterceptorEntity::backendRootTagLabel,
      "fleet.plugins.smartMode.workspace.StopBackendInterceptorEntity/backendRootTagLabel",
      RTSchemaConstructor(false, false, true, false, false, false, false, false)
    )
    RTdeclareAttribute(
      StopBackendInterceptorEntity::interceptor,
      "fleet.plugins.smartMode.workspace.StopBackendInterceptorEntity/interceptor",
      RTSchemaConstructor(false, false, false, false, false, false, true, false)
    )
    RTdeclareAttribute(
      StopBackendInterceptorEntity::priority,
      "fleet.plugins.smartMode.workspace.StopBackendInterceptorEntity/priority",
      RTSchemaConstructor(false, false, false, false, false, false, true, false)
    )
    // These lookups run after the declarations, so the !! throws only if a declaration left no
    // attribute to find.
    return StopBackendInterceptorEntityGeneratedSchema(
      backendRootTagLabelAttr = RTfindAttribute(this, StopBackendInterceptorEntity::backendRootTagLabel)!!,
      interceptorAttr = RTfindAttribute(this, StopBackendInterceptorEntity::interceptor)!!,
      priorityAttr = RTfindAttribute(this, StopBackendInterceptorEntity::priority)!!)
  }
}

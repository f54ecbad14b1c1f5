/*
 * Builds the database schema for BackendControllerEntity and returns the schema object that
 * BackendControllerEntityGeneratedImpl reads its attributes from. The steps run in a fixed order.
 * First the supertypes are recorded. Then each property is attached to an attribute
 * RTfindAttribute already returns for it, if any. Next the three attributes are declared with
 * their flags. Last, each attribute is looked up again to fill the schema.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object BackendControllerEntityGeneratedRegistrar : SchemaRegistrar {
  /**
   * The SchemaBuilder receiver is passed as this to every RT call, and the returned schema is the
   * EntityFactory for this entity type.
   */
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, BackendControllerEntity::class)
    // autofix for BackendControllerEntity.rootTagLabel

    val existingAttr_BackendControllerEntity_rootTagLabel = RTfindAttribute(this, BackendControllerEntity::rootTagLabel)
    // The property is only added to an attribute that the lookup already finds; when the lookup
    // returns null this step is skipped.
    if (existingAttr_BackendControllerEntity_rootTagLabel != null) {
      RTaddPropertyToAttribute(this, existingAttr_BackendControllerEntity_rootTagLabel, BackendControllerEntity::rootTagLabel)
    }
    // autofix for BackendControllerEntity.smartModeState

    val existingAttr_BackendControllerEntity_smartModeState = RTfindAttribute(this, BackendControllerEntity::smartModeState)
    if (existingAttr_BackendControllerEntity_smartModeState != null) {
      RTaddPropertyToAttribute(this, existingAttr_BackendControllerEntity_smartModeState, BackendControllerEntity::smartModeState)
    }
    // autofix for BackendControllerEntity.activeHosts

    val existingAttr_BackendControllerEntity_activeHosts = RTfindAttribute(this, BackendControllerEntity::activeHosts)
    if (existingAttr_BackendControllerEntity_activeHosts != null) {
      RTaddPropertyToAttribute(this, existingAttr_BackendControllerEntity_activeHosts, BackendControllerEntity::activeHosts)
    }

    // Each attribute identifier is the entity's qualified name, a slash and the property name. All
    // three declarations use the same flags except unique.
    RTdeclareAttribute(BackendControllerEntity::activeHosts, "fleet.plugins.smartMode.workspace.BackendControllerEntity/activeHosts", RTSchemaConstructor(
                               indexed = false,
                               history = false,
                               dbId = false,
                               unique = false,
                               cascadeDelete = false,
                               component = false,
                               subentities = true,
                               override = false)
    )
    // unique = true matches the @Unique annotation on rootTagLabel, so no two entities of this
    // type may hold the same label.
    RTdeclareAttribute(BackendControllerEntity::rootTagLabel, "fleet.plugins.smartMode.workspace.BackendControllerEntity/rootTagLabel", RTSchemaConstructor(
                               indexed = false,
                               history = false,
                               dbId = false,
                               unique = true,
                               cascadeDelete = false,
                               component = false,
                               subentities = true,
                               override = false)
    )
    RTdeclareAttribute(BackendControllerEntity::smartModeState, "fleet.plugins.smartMode.workspace.BackendControllerEntity/smartModeState", RTSchemaConstructor(
                               indexed = false,
                               history = false,
                               dbId = false,
                               unique = false,
                               cascadeDelete = false,
                               component = false,
                               subentities = true,
                               override = false)
    )

    // These lookups come after the declarations above. The !! makes registration throw
    // NullPointerException if any attribute is still missing. The argument names match the fields
    // that the generated implementation reads.
    return BackendControllerEntityGeneratedSchema(
      activeHostsAttr = RTfindAttribute(this, BackendControllerEntity::activeHosts)!!,
      rootTagLabelAttr = RTfindAttribute(this, BackendControllerEntity::rootTagLabel)!!,
      smartModeStateAttr = RTfindAttribute(this, BackendControllerEntity::smartModeState)!!,
    )
  }
}

/*
 * Registers ProjectImportProblemEntity with a rhizomedb SchemaBuilder and returns an EntityFactory
 * that carries the numeric ids of its attributes. It first names the entity's supertypes, then
 * binds each Kotlin property to an attribute if one can already be found, then declares the five
 * attributes the entity owns, and finally looks every attribute up again to fill
 * ProjectImportProblemEntityGeneratedSchema. The final lookups assert non-null, so the
 * declarations must run before the return.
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
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

object ProjectImportProblemEntityGeneratedRegistrar : SchemaRegistrar {
    /**
     * Runs with SchemaBuilder as the receiver, so every RT call below works against that builder.
     */
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(LegacyEntity::class)
        RTsuperclass(DurableEntity::class)
        RTsuperclass(SharedEntity::class)
        RTsuperclass(ProjectImportProblemEntity::class)

        // These lookups come before the matching RTdeclareAttribute calls further down, so a null
        // result is skipped by the safe call instead of failing.
        RTfindAttribute(ProjectImportProblemEntity::projectRootFileAddress)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::projectRootFileAddress)
        }

        RTfindAttribute(ProjectImportProblemEntity::progressId)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::progressId)
        }

        RTfindAttribute(ProjectImportProblemEntity::problemId)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::problemId)
        }

        RTfindAttribute(ProjectImportProblemEntity::severity)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::severity)
        }

        RTfindAttribute(ProjectImportProblemEntity::problemData)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::problemData)
        }

        // uid is declared on DurableEntity; it is looked up there and bound to this entity's property
        RTfindAttribute(DurableEntity::uid)?.let {
            RTaddPropertyToAttribute(it, ProjectImportProblemEntity::uid)
        }

        // Each attribute is keyed by the entity's fully qualified class name, a slash, and the
        // property name.
        RTdeclareAttribute(
            ProjectImportProblemEntity::problemData,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/problemData",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        RTdeclareAttribute(
            ProjectImportProblemEntity::problemId,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/problemId",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        RTdeclareAttribute(
            ProjectImportProblemEntity::progressId,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/progressId",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        // Unlike the other four declarations, this one sets the third flag to true; the other
        // seven flags match theirs.
        RTdeclareAttribute(
            ProjectImportProblemEntity::projectRootFileAddress,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/projectRootFileAddress",
            RTSchemaConstructor(false, false,
                                true,
                                false,
                                false,
                                false,
                                true,
                                false))

        RTdeclareAttribute(
            ProjectImportProblemEntity::severity,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/severity",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        // Each !! throws if a lookup returns null, so the schema is built only when uid and all
        // five declared attributes resolve; uid is taken from DurableEntity.
        return ProjectImportProblemEntityGeneratedSchema(
            uidAttr = RTfindAttribute(DurableEntity::uid)!!,
            problemDataAttr = RTfindAttribute(ProjectImportProblemEntity::problemData)!!,
            problemIdAttr = RTfindAttribute(ProjectImportProblemEntity::problemId)!!,
            progressIdAttr = RTfindAttribute(ProjectImportProblemEntity::progressId)!!,
            projectRootFileAddressAttr = RTfindAttribute(ProjectImportProblemEntity::projectRootFileAddress)!!,
            severityAttr = RTfindAttribute(ProjectImportProblemEntity::severity)!!
        )
    }
}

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
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        val builder = this
        // Superclasses are registered before any attribute lookup, from the framework bases down
        // to this entity itself.
        builder.RTsuperclass(LegacyEntity::class)
        builder.RTsuperclass(DurableEntity::class)
        builder.RTsuperclass(SharedEntity::class)
        builder.RTsuperclass(ProjectImportProblemEntity::class)

        // Each lookup binds the Kotlin property only when the attribute already exists. A null
        // result silently skips the binding, while the declarations below run regardless.
        builder.RTfindAttribute(ProjectImportProblemEntity::projectRootFileAddress)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::projectRootFileAddress)
        }

        builder.RTfindAttribute(ProjectImportProblemEntity::progressId)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::progressId)
        }

        builder.RTfindAttribute(ProjectImportProblemEntity::problemId)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::problemId)
        }

        builder.RTfindAttribute(ProjectImportProblemEntity::severity)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::severity)
        }

        builder.RTfindAttribute(ProjectImportProblemEntity::problemData)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::problemData)
        }

        // uid is declared on DurableEntity; it is looked up there and bound to this entity's property
        builder.RTfindAttribute(DurableEntity::uid)?.let {
            builder.RTaddPropertyToAttribute(it, ProjectImportProblemEntity::uid)
        }

        // Attribute names take the form "<entity class>/<property>". problemData, problemId,
        // progressId and severity all pass identical flags.
        builder.RTdeclareAttribute(
            ProjectImportProblemEntity::problemData,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/problemData",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        builder.RTdeclareAttribute(
            ProjectImportProblemEntity::problemId,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/problemId",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        builder.RTdeclareAttribute(
            ProjectImportProblemEntity::progressId,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/progressId",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        // Unlike the other four declarations, this one sets the third flag to true. All other
        // flags match.
        builder.RTdeclareAttribute(
            ProjectImportProblemEntity::projectRootFileAddress,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/projectRootFileAddress",
            RTSchemaConstructor(false, false,
                                true,
                                false,
                                false,
                                false,
                                true,
                                false))

        builder.RTdeclareAttribute(
            ProjectImportProblemEntity::severity,
            "fleet.plugins.smartMode.workspace.ProjectImportProblemEntity/severity",
            RTSchemaConstructor(false, false,
                                false,
                                false,
                                false,
                                false,
                                true,
                                false))

        // Every attribute must exist by this point. Each `!!` throws NullPointerException if its
        // lookup still returns null. That includes uid, which comes from DurableEntity rather than
        // being declared here.
        return ProjectImportProblemEntityGeneratedSchema(
            uidAttr = builder.RTfindAttribute(DurableEntity::uid)!!.toLong(),
            problemDataAttr = builder.RTfindAttribute(ProjectImportProblemEntity::problemData)!!.toLong(),
            problemIdAttr = builder.RTfindAttribute(ProjectImportProblemEntity::problemId)!!.toLong(),
            progressIdAttr = builder.RTfindAttribute(ProjectImportProblemEntity::progressId)!!.toLong(),
            projectRootFileAddressAttr = builder.RTfindAttribute(ProjectImportProblemEntity::projectRootFileAddress)!!.toLong(),
            severityAttr = builder.RTfindAttribute(ProjectImportProblemEntity::severity)!!.toLong()
        )
    }
}

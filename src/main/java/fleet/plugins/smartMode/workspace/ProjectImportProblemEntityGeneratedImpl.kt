/*
 * Backs ProjectImportProblemEntity with attribute storage. Each property reads with RTget and
 * writes with RTset against the matching attribute of the schema object given to the constructor,
 * then casts the stored value back to the declared type.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.api.FileAddress
import fleet.plugins.smartMode.common.SmartModeProblemData
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.util.UID

/**
 * eid and initialized go straight to BaseEntity. Every attribute comes from entitySchema, so it
 * must describe this same entity type.
 */
class ProjectImportProblemEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: ProjectImportProblemEntityGeneratedSchema) : BaseEntity(eid, ProjectImportProblemEntity::class, initialized), ProjectImportProblemEntity {
  /**
   * If the stored value is missing or of another type, the cast throws when the property is read.
   */
  override var projectRootFileAddress: FileAddress
    get() = RTget(this, entitySchema.projectRootFileAddressAttr) as FileAddress
    set(v) { RTset(this, entitySchema.projectRootFileAddressAttr, v) }

  override var progressId: String
    get() = RTget(this, entitySchema.progressIdAttr) as String
    set(v) { RTset(this, entitySchema.progressIdAttr, v) }

  override var problemId: String
    get() = RTget(this, entitySchema.problemIdAttr) as String
    set(v) { RTset(this, entitySchema.problemIdAttr, v) }

  override var severity: SmartModeProblemSeverity
    get() = RTget(this, entitySchema.severityAttr) as SmartModeProblemSeverity
    set(v) { RTset(this, entitySchema.severityAttr, v) }

  override var problemData: SmartModeProblemData
    get() = RTget(this, entitySchema.problemDataAttr) as SmartModeProblemData
    set(v) { RTset(this, entitySchema.problemDataAttr, v) }

  /**
   * uid has only a getter, so it cannot be changed through this class.
   */
  override val uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
}

package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity
import fleet.plugins.smartMode.common.SmartModeProblemData
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.util.UID

/**
 * An import problem a build tool reported for the project root at [projectRootFileAddress].
 */
interface ProjectImportProblemEntity : LegacyEntity, DurableEntity, SharedEntity {
  var projectRootFileAddress: FileAddress
  var progressId: String
  var problemId: String
  var severity: SmartModeProblemSeverity
  var problemData: SmartModeProblemData
  override val uid: UID
}

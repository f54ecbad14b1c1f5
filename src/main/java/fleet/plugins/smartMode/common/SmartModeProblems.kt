/*
 * Keeps per-root problem records. A problem is keyed by its problem id together with the durable
 * id of its project root, and carries a severity plus display data. It is created or updated in
 * place inside a shared change, and is tied to its root by a cascade delete so it goes when the
 * root goes. Display data is built by starting from emptyProblemData and chaining the with*
 * copies.
 */
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.SharedEntity
import fleet.kernel.sharedCascadeDelete
import fleet.util.UID

enum class SmartModeProblemSeverity { Info, Warning, Error }

const val importingRequiredSmartModeProblem = "importing-required"
const val failedImportSmartModeProblem = "failed-import"
const val importingSucceedSmartModeInfo = "importing-succeeded"

data class SmartModeProblemData(val title: String?, val category: String?, val descriptor: String?, val outputId: String?)

val emptyProblemData = SmartModeProblemData(null, null, null, null)

/**
 * Each builder returns a new copy. For example, emptyProblemData.withTitle("t").withCategory("c")
 * gives ("t", "c", null, null).
 */
fun SmartModeProblemData.withTitle(title: String) = copy(title = title)
fun SmartModeProblemData.withCategory(category: String) = copy(category = category)
fun SmartModeProblemData.withDescriptor(descriptor: String) = copy(descriptor = descriptor)
fun SmartModeProblemData.withOutputId(outputId: String) = copy(outputId = outputId)

/**
 * A problem shown for a project root; at most one per problem id and root.
 */
interface SmartModeProblemEntity : SharedEntity {
  var problemId: String
  var rootUid: UID
  var severity: SmartModeProblemSeverity
  var data: SmartModeProblemData
}

fun SharedChangeScope.createOrUpdateSmartModeProblemEntity(problemId: String, root: SharedProjectRootEntity,
                                                           severity: SmartModeProblemSeverity,
                                                           data: SmartModeProblemData): SmartModeProblemEntity {
  // This looks up every problem of the root, then takes the first with a matching id. A second
  // call with the same id and root therefore updates that entity instead of adding another.
  val problem = lookup(SmartModeProblemEntity::rootUid, root[Durable.id]).firstOrNull { it.problemId == problemId }
                ?: new(SmartModeProblemEntity::class) {
                  this.problemId = problemId
                  rootUid = root[Durable.id]
                }.also { sharedCascadeDelete(it, root) }
  problem.severity = severity
  problem.data = data
  return problem
}

fun SharedChangeScope.deleteSmartModeProblemEntity(problemId: String, rootUid: UID) {
  // Every entity matching both id and root is deleted. When nothing matches, nothing happens.
  lookup(SmartModeProblemEntity::rootUid, rootUid).filter { it.problemId == problemId }.forEach { delete(it) }
}

/*
 * Checks how the smart mode plugin keeps a project root's import problems in step with import
 * events. A failed import replaces the importing-required warning with an error. A clean-up brings
 * the warning back and drops the recorded import. A success adds an info next to the warning.
 * Hiding auto-import or unloading the plugin removes problems. Each test must call setUp first,
 * because the query helpers read the lateinit root it fills.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.markProjectRoot
import fleet.common.openWorkspace
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.plugins.smartMode.common.AutoImportEntity
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.common.SmartModeProblemSeverity.*
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.failedImportSmartModeProblem
import fleet.plugins.smartMode.common.importingRequiredSmartModeProblem
import fleet.plugins.smartMode.common.importingSucceedSmartModeInfo
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectImportProblemsTest {
  private val host = HostId("a")
  /**
   * The root address sits inside the workspace that setUp opens at /ws on host "a".
   */
  private val at = FileAddress(host, "/ws/p")
  private lateinit var root: SharedProjectRootEntity
  private lateinit var autoImport: AutoImportEntity

  private suspend fun setUp() {
    val ws = openWorkspace(host, "/ws")
    // The root is tagged "intellij". The clean-up test shows that the clean-up acts only on roots
    // with that tag.
    root = change { markProjectRoot(this, ws, at, "intellij", ConfiguratorId("c")) }
    autoImport = change {
      // A visible auto-import entity for the same address as the root. The second test shows that
      // turning its visibility off removes the importing-required warning.
      shared { new(AutoImportEntity::class) { projectRootFileAddress = at; buildSystemId = "GRADLE"; visible = true } }
    }
  }

  /**
   * singleOrNull gives null both when no problem matches and when more than one does, so a
   * duplicated problem reads as absent. The default argument reads root, so setUp must have run.
   */
  private fun problem(id: String, r: SharedProjectRootEntity = root) =
    byEntityType(SmartModeProblemEntity::class).singleOrNull { it.problemId == id && it.rootUid == r[Durable.id] }

  /**
   * Only ids are kept, and as a set, so two problems with the same id count once.
   */
  private fun shown() = byEntityType(SmartModeProblemEntity::class).filter { it.rootUid == root[Durable.id] }.map { it.problemId }.toSet()

  /**
   * Not filtered by root, so records of every root are counted.
   */
  private fun imports() = byEntityType(ProjectImportProblemEntity::class)

  private suspend fun succeed() {
    registerSuccessfulProjectImport(BuildProgressDescriptor("p2", "Gradle", at))
    // Waits for the Info entry and also for the warning, so a success leaves the
    // importing-required warning in place.
    waitFor { problem(importingSucceedSmartModeInfo)?.severity == Info && problem(importingRequiredSmartModeProblem) != null }
  }

  @Test
  fun `a clean-up after a failed import leaves the warning alone, a success adds its info`() = hostTest {
    setUp()
    loadSmartMode()
    // With auto-import visible, the plugin adds the warning by itself after loading.
    waitFor { problem(importingRequiredSmartModeProblem) != null }
    registerProjectImportProblem(BuildProgressDescriptor("p1", "Gradle", at))
    waitFor { problem(failedImportSmartModeProblem)?.severity == Error }
    // Waiting 200 ms means a warning re-added soon after the failure would still be caught by the
    // next assertion.
    delay(200)
    assertNull(problem(importingRequiredSmartModeProblem))
    // The clean-up restores the warning and removes the failed import's record, as the next three
    // checks show.
    cleanupLastImportingProblems(at)
    waitFor { problem(importingRequiredSmartModeProblem) != null }
    assertEquals(setOf(importingRequiredSmartModeProblem), shown())
    assertTrue(imports().isEmpty())
    succeed()
    assertEquals(setOf(importingRequiredSmartModeProblem, importingSucceedSmartModeInfo), shown())
    val warning = problem(importingRequiredSmartModeProblem)!!
    assertEquals(Warning, warning.severity)
    // The warning is a plain importing-required warning, with a fixed title and the build tool
    // type as its category.
    assertEquals("Build scripts have been changed" to "Gradle", warning.data.title to warning.data.category)
  }

  @Test
  fun `hiding auto-import removes only the warning`() = hostTest {
    setUp()
    loadSmartMode()
    succeed()
    change { autoImport.visible = false }
    waitFor { problem(importingRequiredSmartModeProblem) == null }
    // After a success exactly one ProjectImportProblemEntity exists, and hiding auto-import does
    // not remove it.
    assertTrue(problem(importingSucceedSmartModeInfo) != null && imports().size == 1)
  }

  @Test
  fun `clean-up affects only intellij roots`() = hostTest {
    setUp()
    val other = FileAddress(host, "/ws/q")
    // A second root at /ws/q under the same workspace root, tagged "rust" rather than "intellij".
    val rust = change { markProjectRoot(this, root.workspaceRoot, other, "rust", ConfiguratorId("c")) }
    for ((r, a) in listOf(root to at, rust to other)) {
      registerProjectImportProblem(BuildProgressDescriptor("p", "Gradle", a))
      // The plugin is not loaded here, so this directly created warning can only disappear through
      // the clean-up.
      change { shared { createOrUpdateSmartModeProblemEntity(importingRequiredSmartModeProblem, r, Warning, emptyProblemData) } }
      cleanupLastImportingProblems(a)
    }
    // The intellij root's warning and import record are gone, while the rust root keeps both.
    assertNull(problem(importingRequiredSmartModeProblem))
    assertTrue(problem(importingRequiredSmartModeProblem, rust)!!.exists())
    assertEquals(listOf(other), imports().map { it.projectRootFileAddress })
  }

  @Test
  fun `unloading the plugin cleans up`() = hostTest {
    setUp()
    val smartMode = loadSmartMode()
    registerProjectImportProblem(BuildProgressDescriptor("p1", "Gradle", at))
    waitFor { problem(failedImportSmartModeProblem) != null }
    smartMode.unload()
    // Unloading must clear every problem of the root and every import record.
    waitFor { shown().isEmpty() && imports().isEmpty() }
  }
}

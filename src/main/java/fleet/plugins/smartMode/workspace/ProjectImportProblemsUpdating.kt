/*
 * Mirrors project-import results into smart-mode problems for each project root tagged "intellij"
 * that has an auto-import entity at the same file address. registerProjectImportProblem and
 * registerSuccessfulProjectImport record import outcomes as ProjectImportProblemEntity records.
 * For each matched pair, importingSmartModeProblemsUpdating copies every record into a
 * SmartModeProblemEntity that is cascade-deleted with it. It also shows an importing-required
 * warning while the auto-import entity is visible and no non-info record exists. When a pair's
 * worker ends, or cleanupLastImportingProblems is called, the warning and all import records for
 * that root are deleted.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.lookup
import fleet.api.BuildProgressDescriptor
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.join
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.on
import fleet.kernel.rete.query
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.shared
import fleet.plugins.smartMode.common.AutoImportEntity
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.deleteSmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.failedImportSmartModeProblem
import fleet.plugins.smartMode.common.importingRequiredSmartModeProblem
import fleet.plugins.smartMode.common.importingSucceedSmartModeInfo
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withDescriptor
import fleet.plugins.smartMode.common.withOutputId
import fleet.plugins.smartMode.common.withTitle
import fleet.util.UID
import fleet.util.capitalizeLocaleAgnostic
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import kotlinx.coroutines.launch

private val logger by lazy { KLoggers.logger(loggerNameFromSource {}) }

/**
 * Category text for the importing-required warning, derived from the build system id; a null id
 * falls back to "Build".
 */
private val AutoImportEntity.projectType: String
  get(): String {
    return buildSystemId?.lowercase()?.capitalizeLocaleAgnostic() ?: "Build"
  }

suspend fun importingSmartModeProblemsUpdating(pluginScope: PluginScope) {
  // Both queries are keyed on a file address, so the join pairs an auto-import entity with the
  // project root at the same address.
  val autoImportQuery = each(AutoImportEntity::class) on AutoImportEntity::projectRootFileAddress
  val projectRootQuery = each(SharedProjectRootEntity) on SharedProjectRootEntity::fileAddress
  (autoImportQuery join projectRootQuery).filter { it.right.tag.label == "intellij" }
    .launchOnEach { (autoImportEntity, sharedProjectRootEntity) ->
      val sharedProjectRootEntityUid = sharedProjectRootEntity[Durable.id]
      val sharedProjectRootEntityFileAddress = sharedProjectRootEntity.fileAddress
      try {
        //  Keeps importingRequiredSmartModeProblem in sync with the visibility of the auto-import entity:
        //  while visible it is created when there are no non-info import problems,
        //  otherwise it is removed.
        launch {
          // Tracks visibility separately because the problem query below reads visibility only
          // once each time the problem set changes.
          query {
            autoImportEntity.visible
          }.launchOnEach { isActive ->
            if (isActive) {
              // While visible, this re-runs on every change to the root's import records and
              // re-creates the warning if none of them is non-info.
              query {
                lookup(ProjectImportProblemEntity::projectRootFileAddress, autoImportEntity.projectRootFileAddress)
              }.launchOnEach { problemEntities ->
                if (problemEntities.filterNot { it.severity == SmartModeProblemSeverity.Info }.isEmpty()) {
                  createImportingRequiredProblem(autoImportEntity.projectType, sharedProjectRootEntity)
                }
              }
            }
            else {
              change {
                shared {
                  // Once the entity is hidden, the warning is removed whatever records exist.
                  deleteSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRootEntity[Durable.id])
                }
              }
            }
          }
        }
        query {
          lookup(ProjectImportProblemEntity::projectRootFileAddress, autoImportEntity.projectRootFileAddress)
        }.launchOnEach { problemEntities ->
          val autoReloadIsOn = autoImportEntity.visible
          problemEntities.forEach { problemEntity ->
            // every ProjectImportProblemEntity is mirrored into a SmartModeProblemEntity
            change {
              shared {
                // a non-info problem replaces the importing-required warning while auto-reload is on
                if (autoReloadIsOn && problemEntity.severity != SmartModeProblemSeverity.Info) {
                  deleteSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRootEntity[Durable.id])
                }
                createOrUpdateSmartModeProblemEntity(problemEntity.problemId,
                                                     sharedProjectRootEntity,
                                                     problemEntity.severity,
                                                     problemEntity.problemData)
              }.also { smartModeProblemEntity ->
                // the created SmartModeProblemEntity is deleted together with the ProjectImportProblemEntity
                sharedCascadeDelete(smartModeProblemEntity, problemEntity)
              }
            }
          }
          // With only info records, or none, the warning stays even after a successful import is
          // recorded.
          if (autoReloadIsOn) {
            // importingRequiredSmartModeProblem is created only when there are no non-info problems
            if (problemEntities.filterNot { it.severity == SmartModeProblemSeverity.Info }.isEmpty()) {
              createImportingRequiredProblem(autoImportEntity.projectType, sharedProjectRootEntity)
            }
          }
        }
      }
      finally {
        logger.debug { "exiting importing problems worker" }
        // Uses pluginScope's changeAsync rather than a suspending change, since this worker may be
        // ending through cancellation, where a suspending call in finally would throw.
        pluginScope.changeAsync {
          shared {
            cleanupLastImportingProblems(sharedProjectRootEntityUid, sharedProjectRootEntityFileAddress)
          }
        }
      }
    }
}

/**
 * Builds the importing-required warning with fixed texts and Warning severity for the given root;
 * the category comes from projectType.
 */
private suspend fun createImportingRequiredProblem(projectType: String, sharedProjectRootEntity: SharedProjectRootEntity) {
  val problemData = emptyProblemData.withCategory(projectType)
    .withTitle("Build scripts have been changed")
    .withDescriptor("Build scripts have been changed. Load changes to make it work correctly.")
  change {
    shared {
      createOrUpdateSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRootEntity,
                                           SmartModeProblemSeverity.Warning, problemData)
    }
  }
}

/**
 * Deletes the warning by root uid and every import record by root address; the mirrored smart-mode
 * problems go with the records through the cascade.
 */
private fun SharedChangeScope.cleanupLastImportingProblems(sharedProjectRootEntityUid: UID, sharedProjectRootEntityFileAddress: FileAddress) {
  deleteSmartModeProblemEntity(importingRequiredSmartModeProblem, sharedProjectRootEntityUid)
  lookup(ProjectImportProblemEntity::projectRootFileAddress, sharedProjectRootEntityFileAddress).forEach {
    logger.debug { "cleanup exiting importing problem ${it}" }
    delete(it)
  }
}

suspend fun cleanupLastImportingProblems(projectRootFileAddress: FileAddress) {
  // Does nothing when no "intellij" project root exists at the address.
  val sharedProjectRootEntity = lookupProjectRoot(projectRootFileAddress, "intellij") ?: return
  val sharedProjectRootEntityUid = sharedProjectRootEntity[Durable.id]
  change {
    shared {
      cleanupLastImportingProblems(sharedProjectRootEntityUid, projectRootFileAddress)
    }
  }
}

/**
 * Records a failed import as an Error record at the build config's address; the worker mirrors it
 * and drops the importing-required warning while auto-reload is on.
 */
suspend fun registerProjectImportProblem(progress: BuildProgressDescriptor) {
  val problemData = emptyProblemData
    .withTitle("Could not import project")
    .withCategory(progress.type)
    .withDescriptor("Fleet couldn't auto-reload changes from build files")
    .withOutputId(progress.id)
  change {
    shared {
      new(ProjectImportProblemEntity::class) {
        projectRootFileAddress = progress.configFileAddress
        progressId = progress.id
        problemId = failedImportSmartModeProblem
        severity = SmartModeProblemSeverity.Error
        this.problemData = problemData
      }
    }
  }
}

/**
 * Records a successful import with Info severity, so it is mirrored but does not suppress the
 * importing-required warning.
 */
suspend fun registerSuccessfulProjectImport(progress: BuildProgressDescriptor) {
  val problemData = emptyProblemData
    .withTitle("Project model was updated")
    .withCategory(progress.type)
    .withDescriptor("Fleet reloaded project model from build files")
    .withOutputId(progress.id)
  change {
    newShared(ProjectImportProblemEntity::class) {
      projectRootFileAddress = progress.configFileAddress
      progressId = progress.id
      problemId = importingSucceedSmartModeInfo
      severity = SmartModeProblemSeverity.Info
      this.problemData = problemData
    }
  }
}

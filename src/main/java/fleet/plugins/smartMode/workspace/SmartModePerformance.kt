/*
 * For each workspace and each backend controller entity, this repeatedly traces how long smart
 * mode takes to become usable for that backend, with every phase wrapped in a tracing span. Each
 * pass waits for smart mode to be enabled, then for an active project root with the backend's tag
 * label and a serving host. It then waits for a backend service that maps to this controller.
 * After that, each matching root gets its own coroutine that waits for non-Ignored statuses to
 * become Ready.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootStatus
import fleet.api.getName
import fleet.common.BackendService
import fleet.common.WorkspaceEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.fsService
import fleet.common.fs.isActive
import fleet.kernel.launchOnEachEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.tracing.spannedScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun smartModePerformanceWorker() {
  launchOnEach(each(WorkspaceEntity)) { workspace ->
    launchOnEachEntity(BackendControllerEntity::class) { backend ->
      while (isActive) {
        // The label is read once per pass, so every wait in this pass matches the same tag.
        val rootLabel = backend.rootTagLabel
        spannedScope("wait for smart mode to be enabled") {
          waitFor {
            workspace.smartModeEnabled
          }
        }
        spannedScope("running backend $rootLabel") {
          spannedScope("wait for the root $rootLabel to be detected") {
            waitFor {
              SharedProjectRootEntity.all()
                .filter {
                  it.isActive && it.tag.label == rootLabel
                }
                .mapNotNull { 
                  // Roots with no fsService, serving host or host id are dropped, so the wait ends
                  // only when at least one matching root has a host id.
                  it.fileAddress.fsService()?.servingHost?.hostId
                }
                .toSet()
                .isNotEmpty()
            }
          }
          spannedScope("backend $rootLabel: wait for all roots to be indexed") {
            
            spannedScope("wait for backend service to appear") {
              waitFor {
                byEntityType(BackendService::class)
                  .any { backendService ->
                    findControllerByService(backendService) == backend
                  }
              }
            }
            
            // The roots are captured once, after the service appears, so roots added later in this
            // pass are not traced.
            val roots = SharedProjectRootEntity.all()
              .filter { it.isActive && it.tag.label == rootLabel }
            
            for (root in roots) {
              // Each root waits in its own coroutine, so a slow root does not hold up the spans of
              // the others.
              launch {
                spannedScope("root ${root.fileAddress.getName()}: wait to have status entity") {
                  waitFor {
                    lookup(SharedProjectRootStatusEntity::root, root)
                      .any { status ->
                        status.status != ProjectRootStatus.Ignored
                      }
                  }
                }
                spannedScope("root ${root.fileAddress.getName()}: wait till ready") {
                  // The status list is fixed here, after at least one non-Ignored status exists,
                  // so statuses created later are not waited on.
                  val rootStatuses = lookup(SharedProjectRootStatusEntity::root, root)
                    .filter { it.status != ProjectRootStatus.Ignored }
                  withEntities(*rootStatuses.toTypedArray()) {
                    waitFor {
                      rootStatuses.all { it.status is ProjectRootStatus.Ready }
                    }
                  }
                }
              }
            }
          }
        }
        
        // start over once the backend's roots are gone or smart mode is turned off
        waitFor {
          // The next pass begins only when no active root carries the label, or when smart mode is
          // turned off.
          SharedProjectRootEntity.all()
            .none {
              it.isActive && it.tag.label == rootLabel
            }
          || !workspace.smartModeEnabled
        }
      }
    }
  }
}

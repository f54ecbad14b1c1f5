// Stand-in for the host's workspace and backend service entities (not the host's own).
package fleet.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.ServiceEntity
import fleet.common.topology.Host
import fleet.kernel.SharedChangeScope
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.queryAsFlow
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

enum class SmartModeInitiationReason { AutonomousBackendConnected }

interface WorkspaceEntity : SharedEntity {
  var smartModeEnabled: Boolean

  fun startSmartMode(sharedChangeScope: SharedChangeScope, reason: SmartModeInitiationReason) {
    KLoggers.logger(WorkspaceEntity::class).info { "Smart mode started: $reason" }
    smartModeEnabled = true
  }

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class)
}

fun currentWorkspaceOrDie(): WorkspaceEntity = singletonOrNull(WorkspaceEntity::class) ?: error("No workspace is open")

suspend fun waitForCurrentWorkspace(): WorkspaceEntity = queryAsFlow { singletonOrNull(WorkspaceEntity::class) }.filterNotNull().first()

/** Opens a workspace on one host whose files under [path] form its one workspace root, as the host does. */
suspend fun openWorkspace(hostId: HostId, path: String): SharedWorkspaceRootEntity = change {
  newShared(WorkspaceEntity::class) { smartModeEnabled = false }
  newShared(Filesystem::class) { servingHost = Host(hostId) }
  newShared(SharedWorkspaceRootEntity::class) { fileAddress = FileAddress(hostId, path) }
}

data class BackendInfo(val kind: String)

interface BackendService : ServiceEntity {
  var info: BackendInfo
  var progresses: List<String>
  fun subscribeForProgresses(): Flow<List<String>>
}

data class AutoImportNotification(val projectRootFileAddress: FileAddress, val buildSystemId: String?, val visible: Boolean)

interface AutoImportApiService : ServiceEntity {
  fun subscribeForImportNotifications(): Flow<AutoImportNotification?>
}

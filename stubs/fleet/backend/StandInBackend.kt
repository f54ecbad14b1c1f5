// Stand-in for a language backend, another program the host talks to: it answers the services of one host
// with what its caller tells it, and gives the project roots of its label a status.
package fleet.backend

import com.jetbrains.rhizomedb.Entity
import fleet.api.HostId
import fleet.api.ProjectRootStatus
import fleet.api.RpcResult
import fleet.common.AutoImportApiService
import fleet.common.AutoImportNotification
import fleet.common.BackendInfo
import fleet.common.BackendService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceProvider
import fleet.kernel.change
import fleet.kernel.kernelScope
import fleet.kernel.newShared
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.sharedCascadeDelete
import fleet.plugins.smartMode.common.BackendPluginsService
import fleet.plugins.smartMode.common.DiagnosticsService
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StandInBackend(
  hostId: HostId,
  private val kind: String,
  private val rootLabel: String,
  var installAnswer: RpcResult<Unit, BackendPluginFailure>,
) : ServiceProvider(hostId) {
  val installRequests: MutableList<Set<BackendPluginReference>> = java.util.concurrent.CopyOnWriteArrayList()
  private val progresses = MutableSharedFlow<List<String>>()
  private val exceptions = MutableSharedFlow<Throwable>()
  private val importNotifications = MutableSharedFlow<AutoImportNotification?>()
  private var services = emptyList<Entity>()
  private var serving: Job? = null
  private lateinit var diagnostics: DiagnosticsService

  suspend fun connect() {
    services = change {
      listOf(
        newShared(BackendService::class) { provider = this@StandInBackend; info = BackendInfo(kind); progresses = emptyList() },
        newShared(DiagnosticsService::class) { provider = this@StandInBackend; restartNeeded = false }.also { diagnostics = it },
        newShared(BackendPluginsService::class) { provider = this@StandInBackend },
        newShared(AutoImportApiService::class) { provider = this@StandInBackend },
      )
    }
    serving = kernelScope.launch {
      each(SharedProjectRootEntity).filter { it.tag.label == rootLabel && it.fileAddress.hostId == host }.launchOnEach { root ->
        val status = change {
          newShared(SharedProjectRootStatusEntity::class) { this.root = root; status = ProjectRootStatus.Indexing }
            .also { sharedCascadeDelete(it, root) }
        }
        change { status.status = ProjectRootStatus.Ready }
      }
    }
  }

  suspend fun disconnect() {
    serving?.cancel()
    change { services.forEach { delete(it) } }
  }

  suspend fun requestRestart() = change { diagnostics.restartNeeded = true }

  suspend fun pushProgress(progress: List<String>) = progresses.pushed(progress)
  suspend fun pushException(exception: Throwable) = exceptions.pushed(exception)
  suspend fun pushImportNotification(notification: AutoImportNotification?) = importNotifications.pushed(notification)

  private suspend fun <T> MutableSharedFlow<T>.pushed(value: T) {
    subscriptionCount.first { it > 0 }
    emit(value)
  }

  // The services' remote calls.
  fun subscribeForProgresses(): Flow<List<String>> = progresses
  fun subscribeToBackendExceptions(): Flow<Throwable> = exceptions
  fun subscribeForImportNotifications(): Flow<AutoImportNotification?> = importNotifications
  suspend fun install(references: Set<BackendPluginReference>): RpcResult<Unit, BackendPluginFailure> =
    installAnswer.also { installRequests += references }
}

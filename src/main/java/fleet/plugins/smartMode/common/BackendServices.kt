package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.lookup
import fleet.api.HostId
import fleet.api.RpcResult
import fleet.common.BackendService
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.hostId
import fleet.kernel.SharedEntity
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginReference
import kotlinx.coroutines.flow.Flow

/**
 * Installs plugins into the backend that provides it.
 */
interface BackendPluginsService : ServiceEntity {
  val hostId: HostId get() = provider.hostId

  suspend fun install(references: Set<BackendPluginReference>): RpcResult<Unit, BackendPluginFailure>
}

/**
 * The kind of the backend service that shares this service's provider.
 */
val BackendPluginsService.backendKind: BackendKind?
  get() = lookup(ServiceEntity::provider, provider).filterIsInstance<BackendService>().firstOrNull()?.let { BackendKind(it.info.kind) }

interface DiagnosticsService : ServiceEntity {
  var restartNeeded: Boolean

  fun subscribeToBackendExceptions(): Flow<Throwable>
}

/**
 * At most one per backend kind; flagged when installed plugins need the backend restarted.
 */
interface BackendRestartMarkerEntity : SharedEntity {
  var backendKind: BackendKind
  var hostId: HostId
  var restartNeeded: Boolean
}

/**
 * Configurator ids with this prefix were attached to a root by hand.
 */
const val ADHOC_CONFIGURATOR_PREFIX = "adhoc:"

@Suppress("UNUSED_PARAMETER")
fun isAdhocConfiguratorId(root: SharedProjectRootEntity, configuratorId: ConfiguratorId): Boolean =
  configuratorId.id.startsWith(ADHOC_CONFIGURATOR_PREFIX)

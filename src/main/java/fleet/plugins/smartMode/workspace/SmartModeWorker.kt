/*
 * Registers one backend controller entity per root tag and runs a worker that keeps the
 * controller's requested hosts in step with the active shared project roots, while a resource runs
 * the controller once per requested host. Requested hosts live in a map from host to restart
 * stamp, and scheduleRestart rewrites a host's stamp so that host's backend is relaunched. Loaded
 * plugins declare backend requirements in their metadata, which are merged with only the highest
 * marketplace version kept per id. Per-controller states fold into one smart mode state, and stop
 * interceptors are stored as entities and read back ordered by priority.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.bundles.PluginName
import fleet.common.BackendService
import fleet.common.currentWorkspaceOrDie
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive
import fleet.common.smartMode.SmartModeState
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.workerWithGracefulShutdown
import fleet.kernel.queryAsFlow
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginReference
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.use
import fleet.util.logging.KLoggers
import fleet.util.update
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun ContributionScope.backendController(pluginScope: PluginScope, rootTagLabel: String, controller: BackendController) {
  // The entity starts OFF with no hosts, so nothing runs until the sync job below adds hosts to
  // the map.
  val backendControllerEntity = new(BackendControllerEntity::class) {
    this.rootTagLabel = rootTagLabel
    smartModeState = SmartModeState.OFF
    activeHosts = persistentHashMapOf()
  }
  workerWithGracefulShutdown("smart mode worker $rootTagLabel") { workerCc ->
    SmartModeWorker.logger.info { "Running for $controller ($rootTagLabel)" }
    val workspace = currentWorkspaceOrDie()
    val requestBackendsForActiveProjectRoots = launch { requestBackendsForActiveProjectRoots(backendControllerEntity, rootTagLabel) }
    // runs the controller for every host requested by the entity, restarting a host's backend when its stamp changes
    val runBackendsForEveryHost = resource(RunBackendsForEveryHost(backendControllerEntity, workspace, rootTagLabel, controller)).async()
    // Both jobs are wrapped around the worker body, so the host sync and the per-host runners live
    // for as long as workerCc runs.
    requestBackendsForActiveProjectRoots.use {
      runBackendsForEveryHost.use {
        workerCc()
      }
    }
  }
}


/**
 * Returns the merged references together with the names of plugins whose requirements parsed.
 * Plugins loaded with an error, or lacking the meta key, add nothing to either list.
 */
fun collectBackendRequirements(backendKind: BackendKind): Pair<BackendRequirements, List<PluginName>> {
  // Ignoring unknown keys lets metadata with extra fields still parse instead of being logged as a
  // failure.
  val json = Json { ignoreUnknownKeys = true }
  val marketplaceComparator = compareBy<BackendPluginReference.Marketplace, String>(Comparator(MarketplaceVersionComparator)) { it.version }

  val pluginsWithBackendRequirements = mutableListOf<PluginName>()
  val allPlugins = byEntityType(LoadedPluginEntity::class)
    .filter { it.error == null }
    .flatMap { pluginEntity ->
      val pluginName = pluginEntity.pluginName.name

      val pluginsMetaValue = pluginEntity.plugin.meta[backendKind.requirementsMetaKey()] ?: return@flatMap emptyList()
      // A malformed value is logged and yields no references, so one bad plugin never stops
      // collection for the others.
      val parsedRequirements = runCatching {
        json.decodeFromString<BackendRequirements>(pluginsMetaValue)
      }

      parsedRequirements.onFailure {
        SmartModeWorker.logger.error(it) {
          "Failed to parse backend requirements for plugin $pluginName from meta value: $pluginsMetaValue"
        }
      }

      if (parsedRequirements.isSuccess) {
        pluginsWithBackendRequirements += pluginEntity.pluginName
      }

      parsedRequirements.getOrNull()?.pluginReferences ?: emptyList()
    }

  // Fixed references are kept as they are and deduplicated only by set equality. Marketplace
  // references are grouped by id, and each group is reduced to the entry that
  // MarketplaceVersionComparator ranks highest on its version string.
  val (marketplace, fixed) = allPlugins.partition { it is BackendPluginReference.Marketplace }
  val finalPluginReferences = buildSet {
    addAll(fixed)
    // only the highest version of each marketplace plugin is kept
    addAll(
      marketplace.filterIsInstance<BackendPluginReference.Marketplace>()
        .groupBy { it.id }
        .map { it.value.maxWith(marketplaceComparator) }
    )
  }

  return BackendRequirements(finalPluginReferences) to pluginsWithBackendRequirements
}

/**
 * Syncs [BackendControllerEntity.activeHosts] with current hosts having opened [SharedProjectRootEntity.isActive]
 */
private suspend fun requestBackendsForActiveProjectRoots(backendController: BackendControllerEntity, rootTagLabel: String) {
  queryAsFlow {
    SharedProjectRootEntity.all().filter { it.isActive && it.tag.label == rootTagLabel }.map { it.fileAddress.hostId }.toSet()
  }.collect {
    // Starting from the current map keeps the stamps of hosts that stay active, so they are not
    // restarted. For example, with current {A:5} and active {A, B}, the result is {A:5, B:0}. If
    // only {B} is active, A is dropped.
    val hostsToCount = backendController.activeHosts.toMutableMap()
    (it - backendController.activeHosts.keys).forEach { host ->
      hostsToCount[host] = RestartStamp(0)
    }
    (backendController.activeHosts.keys - it).forEach { host -> hostsToCount.remove(host) }
    // The whole map is replaced in one change, so readers never see a partly updated set of hosts.
    change { backendController.activeHosts = hostsToCount.toPersistentHashMap() }
  }
}

/**
 * Yields null when no controller has this label, and nothing is changed in that case.
 */
fun ChangeScope.scheduleRestart(label: String, hostId: HostId): Unit? =
  lookupOne(BackendControllerEntity::rootTagLabel, label)?.let { scheduleRestart(it, hostId) }

fun ChangeScope.scheduleRestart(controller: BackendControllerEntity, hostId: HostId) {
  // A new timestamp changes the activeHosts map even for a host already present. onUpdatedHosts then
  // stops and relaunches the backend of this host only.
  controller.activeHosts = controller.activeHosts.update(hostId) { _ -> RestartStamp(System.currentTimeMillis()) }
}

/**
 * Only logs. coroutineScope suspends while the three collectors keep running.
 */
internal suspend fun smartModeWorker() {
  coroutineScope {
    launch {
      queryAsFlow { computeSmartModeStatus() }.collect { state ->
        SmartModeWorker.logger.info { "Smart mode state: $state" }
      }
    }
    launch {
      queryAsFlow { byEntityType(BackendControllerEntity::class).associate { it.rootTagLabel to it.activeHosts.keys } }.collect { hosts ->
        SmartModeWorker.logger.info { "Requested backend hosts: $hosts" }
      }
    }
    launch {
      queryAsFlow { byEntityType(BackendControllerEntity::class).associate { it.rootTagLabel to it.smartModeState } }.collect { states ->
        SmartModeWorker.logger.info { "Backend states: $states" }
      }
    }
  }
}

/**
 * Service kinds missing from this map make findControllerByService return null.
 */
internal val hackyKindToRootNameMapping = mapOf(
  "intellij" to "intellij",
  "LSP: rust-analyzer" to "rust",
  "??" to "resharper-content-root",
  "LSP: clangd" to "clangd",
  "LSP: terraform-ls" to "terraform"
)

fun findControllerByService(service: BackendService): BackendControllerEntity? {
  return lookupOne(BackendControllerEntity::rootTagLabel, hackyKindToRootNameMapping[service.info.kind] ?: return null)
}

private const val ALL_BACKENDS_ROOT_TAG = "All backends"
/**
 * Registers a new interceptor for LSP/DAP backend with tag [backendRootTagLabel]
 */
fun ContributionScope.restartBackendInterceptor(interceptor: StopBackendInterceptor, priority: Int = 0, backendRootTagLabel: String? = ALL_BACKENDS_ROOT_TAG) {
  new(StopBackendInterceptorEntity::class) {
    this.backendRootTagLabel = backendRootTagLabel
    this.interceptor = interceptor
    this.priority = priority
  }
}

/**
 * Tag-specific and shared interceptors are merged, and the highest priority comes first. For
 * example, priorities 0 and 5 are returned in the order 5, 0.
 */
internal fun stopInterceptors(backendRootTagLabel: String): List<StopBackendInterceptor> =
  (lookup(StopBackendInterceptorEntity::backendRootTagLabel, backendRootTagLabel) + lookup(StopBackendInterceptorEntity::backendRootTagLabel, ALL_BACKENDS_ROOT_TAG))
    .sortedByDescending { it.priority }
    .map { it.interceptor }

/**
 * Gives null for any state other than Running.
 */
internal val BackendState.maybeRunning: BackendState.Running?
  get() = this as? BackendState.Running

/**
 * States are ranked STARTING, then RUNNING, then STOPPING, then IDLE, so a single controller in
 * the higher state decides the result. For example, [IDLE, RUNNING] gives RUNNING, and no
 * controllers at all gives OFF.
 */
internal fun computeSmartModeStatus() =
  byEntityType(BackendControllerEntity::class).map { it.smartModeState }.let {
    when {
      it.any { state -> state == SmartModeState.STARTING } -> SmartModeState.STARTING
      it.any { state -> state == SmartModeState.RUNNING } -> SmartModeState.RUNNING
      it.any { state -> state == SmartModeState.STOPPING } -> SmartModeState.STOPPING
      it.any { state -> state == SmartModeState.IDLE } -> SmartModeState.IDLE
      else -> SmartModeState.OFF
    }
  }

/**
 * Holds the one logger shared by every function in this file.
 */
internal object SmartModeWorker {
  val logger = KLoggers.logger(SmartModeWorker::class)
}

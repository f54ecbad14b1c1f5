/*
 * Installs backend plugins declared by loaded plugins and tracks when a backend must restart. One
 * worker pairs every BackendPluginsService that has a backend kind with each loaded plugin that
 * carries requirements for that kind. It decodes the JSON requirements, sends the plugin
 * references to installPluginsResult and passes the outcome to handleResult. A RestartNeeded
 * failure sets the restartNeeded flag on the shared BackendRestartMarkerEntity for that kind. A
 * second worker picks up any flagged marker and clears the flag.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.HostId
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.plugins.smartMode.common.BackendPluginsService
import fleet.plugins.smartMode.common.BackendRestartMarkerEntity
import fleet.plugins.smartMode.common.backendKind
import fleet.plugins.smartMode.protocol.BackendKind
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginReference
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

private val logger: KLogger by lazy { KLoggers.logger("BackendPluginInstaller") }

fun ContributionScope.backendPluginsInstaller(pluginScope: PluginScope) {
  val json = Json {
    backendJsonConfig()
  }
  worker("backend plugin installer") {
    each<BackendPluginsService>().filter { it.backendKind != null }.launchOnEach { backendPluginsService ->
      val backendKind = requireNotNull(backendPluginsService.backendKind)
      val hostId = backendPluginsService.hostId
      // Key under which a plugin's metadata stores its requirements; a kind whose name is python
      // gives python-plugins.
      val metaKey = backendKind.requirementsMetaKey()
      each<LoadedPluginEntity>().filter(LoadedBackendPluginPredicate(backendKind)).launchOnEach { loadedPlugin ->
        val requirements: BackendRequirements = json.decodeFromString(loadedPlugin.plugin.meta.getValue(metaKey))
        val pluginReferences = requirements.pluginReferences
        val result = coroutineScope {
          installPluginsResult(backendPluginsService, pluginReferences)
        }
        handleResult(result = result,
                     pluginReferences = pluginReferences,
                     backendKind = backendKind,
                     hostId = hostId,
                     operation = "installation")
      }
    }
  }
  worker("backend restarter") {
    // Takes the first marker whose flag is true; filterNotNull drops the null result when none is
    // flagged, so the body runs only for a flagged marker.
    query { lookup(BackendRestartMarkerEntity::restartNeeded, true).firstOrNull() }.filterNotNull().launchOnEach { marker ->
      change {
        shared {
          marker.restartNeeded = false
        }
      }
    }
  }
}

private fun BackendRequirements.containsSame(pluginReference: BackendPluginReference): Boolean {
  for (reference in pluginReferences) {
    if (pluginReference == reference) {
      return true
    }
    // marketplace plugins count as the same when their ids match
    if (pluginReference is BackendPluginReference.Marketplace
        && reference is BackendPluginReference.Marketplace
        && reference.id == pluginReference.id) {
      return true
    }
  }
  return false
}

private suspend fun handleResult(result: RpcResult<Unit, BackendPluginFailure>,
                                 pluginReferences: Set<BackendPluginReference>,
                                 backendKind: BackendKind,
                                 hostId: HostId,
                                 operation: String) {
  // A null error means success and falls through to the run branch below.
  result.errorOrNull()?.let { failure ->
    when (failure) {
      is BackendPluginFailure.LoadingError -> {
        logger.warn { "Backend plugin $operation failed: ${failure.message}" }
      }
      is BackendPluginFailure.RestartNeeded -> {
        logger.debug { "Restart needed to complete backend plugin $operation for $pluginReferences" }
        change {
          shared {
            markRestartNeeded(hostId, backendKind)
          }
        }
      }
    }
    // Ends the let block with Unit so it yields a non-null value, and the elvis run branch is
    // reached only on success.
    Unit
  } ?: run {
    logger.debug { "Plugin $operation finished successfully for $pluginReferences" }
  }
}

/**
 * Reuses the marker already stored for this backend kind, or creates one; hostId is written only
 * on creation, so an existing marker keeps the host it was first created with.
 */
internal fun SharedChangeScope.markRestartNeeded(hostId: HostId, backendKind: BackendKind) {
  val markerEntity = lookupOne(BackendRestartMarkerEntity::backendKind, backendKind)
                     ?: new(BackendRestartMarkerEntity::class) {
                       this.backendKind = backendKind
                       this.hostId = hostId
                     }
  markerEntity.restartNeeded = true
}

fun BackendKind.requirementsMetaKey(): String = "$name-plugins"

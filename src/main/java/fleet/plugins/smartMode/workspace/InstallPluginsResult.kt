/*
 * Forwards the set of plugin references unchanged to the service's install call and returns its
 * result, either success or a BackendPluginFailure.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.RpcResult
import fleet.plugins.smartMode.common.BackendPluginsService
import fleet.plugins.smartMode.protocol.BackendPluginFailure
import fleet.plugins.smartMode.protocol.BackendPluginReference

internal suspend fun installPluginsResult(pluginsService: BackendPluginsService,
                                          pluginReferences: Set<BackendPluginReference>): RpcResult<Unit, BackendPluginFailure> =
  pluginsService.install(pluginReferences)

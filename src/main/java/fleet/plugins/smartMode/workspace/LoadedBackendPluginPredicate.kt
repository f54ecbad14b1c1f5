/*
 * Selects loaded plugins that loaded without error and whose metadata holds a non-empty
 * requirements entry for one backend kind.
 */
package fleet.plugins.smartMode.workspace

import fleet.kernel.plugins.LoadedPluginEntity
import fleet.plugins.smartMode.protocol.BackendKind

internal class LoadedBackendPluginPredicate(private val backendKind: BackendKind) : (LoadedPluginEntity) -> Boolean {
  override fun invoke(it: LoadedPluginEntity): Boolean =
    it.error == null && it.plugin.meta[backendKind.requirementsMetaKey()]?.isNotEmpty() == true
}

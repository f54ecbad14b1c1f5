/*
 * A database change that replaces the controller's activeHosts with a persistent-map copy of the
 * given host-to-restart-stamp map.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import kotlinx.collections.immutable.toPersistentMap

internal class SetActiveHostsChange(val backendController: BackendControllerEntity,
                                    private val hosts: Map<HostId, RestartStamp>) : (ChangeScope) -> Unit {
  override fun invoke(it: ChangeScope) {
    backendController.activeHosts = hosts.toPersistentMap()
  }
}

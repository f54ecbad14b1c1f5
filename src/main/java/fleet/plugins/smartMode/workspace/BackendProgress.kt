package fleet.plugins.smartMode.workspace

import fleet.common.BackendService
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.rpc.client.durable
import kotlinx.coroutines.flow.collectLatest

/**
 * For each BackendService entity, durably subscribe to its progress updates and
 * store the latest progresses on the entity.
 */
suspend fun backendProgressUpdating() {
  launchOnEachEntity<BackendService> { backend ->
    durable {
      // collectLatest cancels an unfinished write when newer progresses arrive, so only the latest
      // list gets stored.
      backend.subscribeForProgresses().collectLatest { progresses ->
        change {
          backend.progresses = progresses
        }
      }
    }
  }
}

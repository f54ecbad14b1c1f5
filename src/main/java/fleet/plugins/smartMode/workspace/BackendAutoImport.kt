/*
 * For every AutoImportApiService entity, this subscribes to its import notifications inside a
 * durable block and writes each non-null notification into the auto-import entity state via
 * updateAutoImportEntity.
 */
package fleet.plugins.smartMode.workspace

import fleet.common.AutoImportApiService
import fleet.kernel.launchOnEachEntity
import fleet.plugins.smartMode.common.updateAutoImportEntity
import fleet.rpc.client.durable
import fleet.util.withoutCausality
import kotlinx.coroutines.flow.collectLatest

internal suspend fun backendAutoImportUpdating() {
  launchOnEachEntity(AutoImportApiService::class) { autoImportApiServiceEntity ->
    durable {
      withoutCausality {
        autoImportApiServiceEntity.subscribeForImportNotifications()
      }.collectLatest { autoImportNotification ->
        if (autoImportNotification != null) {
          updateAutoImportEntity(
            autoImportNotification = autoImportNotification,
            autoImportApiService = autoImportApiServiceEntity
          )
        }
      }
    }
  }
}

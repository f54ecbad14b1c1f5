package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.common.AutoImportApiService
import fleet.common.AutoImportNotification
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.sharedCascadeDelete

/**
 * The auto-import state of one project root, as its backend last reported it.
 */
interface AutoImportEntity : SharedEntity {
  var projectRootFileAddress: FileAddress
  var buildSystemId: String?
  var visible: Boolean
}

/**
 * Creates the root's entity on first sight; it goes with the service that reported it.
 */
suspend fun updateAutoImportEntity(autoImportNotification: AutoImportNotification, autoImportApiService: AutoImportApiService) {
  change {
    val entity = lookupOne(AutoImportEntity::projectRootFileAddress, autoImportNotification.projectRootFileAddress)
                 ?: newShared(AutoImportEntity::class) { projectRootFileAddress = autoImportNotification.projectRootFileAddress }
                   .also { sharedCascadeDelete(it, autoImportApiService) }
    entity.buildSystemId = autoImportNotification.buildSystemId
    entity.visible = autoImportNotification.visible
  }
}

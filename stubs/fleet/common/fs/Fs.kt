// Stand-in for the host's project and workspace roots (not the host's own).
package fleet.common.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProjectRootStatus
import fleet.bundles.PluginName
import fleet.common.topology.Filesystem
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

data class ConfiguratorId(val id: String)

/** Matches files whose path ends with [suffix]. */
data class Pattern(val suffix: String) {
  fun matches(path: String) = path == suffix || path.endsWith("/$suffix")
}

data class Tag(val label: String, val fileAddress: FileAddress)

interface SharedConfiguratorEntity : SharedEntity {
  var configuratorId: ConfiguratorId
  var pluginName: PluginName?
}

interface SharedWorkspaceRootEntity : SharedEntity {
  var fileAddress: FileAddress
}

interface SharedProjectRootEntity : DurableEntity, SharedEntity {
  var fileAddress: FileAddress
  var tag: Tag
  var configurators: Set<ConfiguratorId>
  var workspaceRoot: SharedWorkspaceRootEntity

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class) {
    val configuratorsAttr = SharedProjectRootEntity::configurators
    val tagAttr = SharedProjectRootEntity::tag

    fun all(): List<SharedProjectRootEntity> = byEntityType(SharedProjectRootEntity::class)
  }
}

/** A project root is active while its workspace root is open. */
val SharedProjectRootEntity.isActive: Boolean get() = workspaceRoot.exists()

interface SharedProjectRootStatusEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var status: ProjectRootStatus
}

fun findWorkspaceRootEntity(address: FileAddress): SharedWorkspaceRootEntity? =
  byEntityType(SharedWorkspaceRootEntity::class).firstOrNull {
    it.fileAddress.hostId == address.hostId && (address.path + "/").startsWith(it.fileAddress.path.removeSuffix("/") + "/")
  }

fun FileAddress.fsService(): Filesystem? = Filesystem.lookup(hostId)

fun lookupProjectRoot(address: FileAddress, label: String): SharedProjectRootEntity? =
  entities(SharedProjectRootEntity.tagAttr, Tag(label, address)).firstOrNull()

fun markProjectRoot(change: ChangeScope, workspaceRoot: SharedWorkspaceRootEntity, directory: FileAddress, label: String,
                    configuratorId: ConfiguratorId): SharedProjectRootEntity =
  change.new(SharedProjectRootEntity::class) {
    this.workspaceRoot = workspaceRoot
    fileAddress = directory
    tag = Tag(label, directory)
    configurators = setOf(configuratorId)
  }

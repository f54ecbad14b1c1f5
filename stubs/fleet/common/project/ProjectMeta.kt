// Stand-in for the host's project root meta (not the host's own): values that configurators attach to a root.
package fleet.common.project

import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.sharedCascadeDelete
import kotlinx.serialization.json.JsonElement

interface ProjectRootMetaEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var key: String
  var value: JsonElement?
  var configuratorId: ConfiguratorId
}

fun getMeta(root: SharedProjectRootEntity): Set<ProjectRootMetaEntity> = lookup(ProjectRootMetaEntity::root, root)

suspend fun overrideMeta(root: SharedProjectRootEntity, key: String, value: JsonElement?, configuratorId: ConfiguratorId) {
  change {
    val meta = getMeta(root).firstOrNull { it.key == key && it.configuratorId == configuratorId }
               ?: newShared(ProjectRootMetaEntity::class) {
                 this.root = root
                 this.key = key
                 this.configuratorId = configuratorId
               }.also { sharedCascadeDelete(it, root) }
    meta.value = value
  }
}

// Stand-in for the host's settings (not the host's own): settings files are entities holding a JSON object.
package fleet.common.settings

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.findWorkspaceRootEntity
import fleet.kernel.SharedEntity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

enum class SettingsLocation { HOST, PROJECT }

sealed interface SettingsFileLocation {
  data class Project(val file: FileAddress) : SettingsFileLocation
  data class Host(val hostId: HostId) : SettingsFileLocation
}

interface SharedSettingsFile : SharedEntity {
  var location: SettingsFileLocation
  var content: JsonObject
}

class SettingsProperty(val fileEntity: SharedSettingsFile, val value: JsonElement)

fun topLevelSettingsFileProtocolPath(): String = System.getProperty("user.home") + "/.config/settings.json"

/**
 * The values of [key] for [address], project settings (those of its workspace root) before host settings.
 */
fun querySettingsProperty(address: FileAddress, hostId: HostId, key: String, locations: Set<SettingsLocation>,
                          excluded: Set<SharedSettingsFile>): List<SettingsProperty> {
  val files = byEntityType(SharedSettingsFile::class) - excluded
  val project = files.filter {
    val location = it.location
    SettingsLocation.PROJECT in locations && location is SettingsFileLocation.Project &&
    findWorkspaceRootEntity(location.file)?.let { root -> root == findWorkspaceRootEntity(address) } == true
  }
  val host = files.filter { SettingsLocation.HOST in locations && it.location == SettingsFileLocation.Host(hostId) }
  return (project + host).mapNotNull { file -> file.content[key]?.let { SettingsProperty(file, it) } }
}

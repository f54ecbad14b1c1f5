// Stand-in for the host's topology (not the host's own): services, their providers and filesystems.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import java.io.File

/** The program on the other end of a service; the service entity's remote calls go to it. */
open class ServiceProvider(internal val host: HostId)

val ServiceProvider.hostId: HostId get() = host

interface ServiceEntity : Entity {
  var provider: ServiceProvider
}

class Host(val hostId: HostId)

/** A host's filesystem: the real files of this machine. */
interface Filesystem : Entity {
  var servingHost: Host

  fun listFiles(directory: String): List<String> = File(directory).walk().filter { it.isFile }.map { it.path }.toList()

  companion object {
    fun lookup(hostId: HostId): Filesystem? = byEntityType(Filesystem::class).firstOrNull { it.servingHost.hostId == hostId }
  }
}

/** Resolves [path] against the directory of [relativeTo]. */
fun parseToFileAddress(filesystem: Filesystem, path: String, relativeTo: FileAddress): Result<FileAddress> = runCatching {
  val file = File(path).takeIf { it.isAbsolute } ?: File(relativeTo.path).absoluteFile.parentFile.resolve(path)
  FileAddress(filesystem.servingHost.hostId, file.normalize().path)
}

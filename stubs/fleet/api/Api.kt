// Stand-in for the host's api types (not the host's own).
package fleet.api

data class HostId(val id: String)

data class FileAddress(val hostId: HostId, val path: String)

fun FileAddress.getName(): String = path.substringAfterLast('/')

sealed interface ProjectRootStatus {
  data object Ignored : ProjectRootStatus
  data object Indexing : ProjectRootStatus
  data object Ready : ProjectRootStatus
}

sealed interface RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>
}

fun <E> RpcResult<*, E>.errorOrNull(): E? = (this as? RpcResult.Failure<E>)?.error

data class BuildProgressDescriptor(val id: String, val type: String, val configFileAddress: FileAddress)

package fleet.plugins.smartMode.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A kind of backend, named as its backend service's kind, e.g. "LSP: rust-analyzer".
 */
@Serializable
data class BackendKind(val name: String)

@Serializable
sealed interface BackendPluginReference {
  /** A plugin from the marketplace; of one id, the highest version wins. */
  @Serializable
  @SerialName("marketplace")
  data class Marketplace(val id: String, val version: String) : BackendPluginReference

  /** A fixed plugin file. */
  @Serializable
  @SerialName("local")
  data class Local(val path: String) : BackendPluginReference
}

/**
 * What a plugin asks a backend to have installed, as JSON in the plugin's meta under "<kind>-plugins".
 */
@Serializable
data class BackendRequirements(val pluginReferences: Set<BackendPluginReference>)

sealed interface BackendPluginFailure {
  data class LoadingError(val message: String) : BackendPluginFailure
  data object RestartNeeded : BackendPluginFailure
}

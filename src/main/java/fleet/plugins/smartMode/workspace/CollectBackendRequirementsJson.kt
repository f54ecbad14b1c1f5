/*
 * JSON builder settings that make decoding skip unknown keys instead of failing on them.
 */
package fleet.plugins.smartMode.workspace

import kotlinx.serialization.json.JsonBuilder

internal object CollectBackendRequirementsJson : (JsonBuilder) -> Unit {
  override fun invoke(it: JsonBuilder) {
    it.ignoreUnknownKeys = true
  }
}

package fleet.plugins.smartMode.workspace

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON configuration that ignores unknown keys.
 */
internal val backendJsonConfig: JsonBuilder.() -> Unit = { ignoreUnknownKeys = true }

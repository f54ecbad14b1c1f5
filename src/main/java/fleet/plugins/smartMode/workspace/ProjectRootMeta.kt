/*
 * Mirrors settings into project-root metadata. A worker watches shared project roots with a given
 * tag label and starts one coroutine per key for each root. Each coroutine queries that key's host
 * and project settings and overrides the root's metadata with the first non-null transformed
 * value. A separate helper resolves a path against a project or host settings file.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.FileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.overrideMeta
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.settings.querySettingsProperty
import fleet.common.settings.topLevelSettingsFileProtocolPath
import fleet.common.topology.Filesystem
import fleet.common.topology.parseToFileAddress
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * The default transform passes each JSON value through unchanged.
 */
@ContributionPoint
fun ChangeScope.createProjectRootSettingsWorker(
  label: String,
  keys: Set<String>,
  configuratorId: ConfiguratorId,
  transform: suspend (JsonElement, String, SharedSettingsFile) -> JsonElement? = { json, _, _ -> json },
) {
  worker("project root settings worker for $label and $keys") {
    // Only roots whose tag label equals the given label get coroutines.
    filter(each(SharedProjectRootEntity)) { it.tag.label == label }.launchOnEach { sharedProjectRootEntity ->
      for (key in keys) launch {
        trackSettingsForProjectRoot(sharedProjectRootEntity, key, configuratorId, transform)
      }
    }
  }
}

private suspend fun trackSettingsForProjectRoot(
  sharedProjectRootEntity: SharedProjectRootEntity, key: String, configuratorId: ConfiguratorId,
  transform: suspend (JsonElement, String, SharedSettingsFile) -> JsonElement?,
) {
  // Each list the query emits is handled by collect below, so the metadata is rewritten for each
  // new result.
  query {
    val fileAddress = sharedProjectRootEntity.fileAddress
    val hostId = sharedProjectRootEntity.fileAddress.hostId
    querySettingsProperty(
      fileAddress,
      hostId,
      key,
      setOf(SettingsLocation.HOST, SettingsLocation.PROJECT),
      emptySet(),
    ).map { it.fileEntity to it.value }.toList()
  }
    .collect { properties ->
      // the first property whose transformed value is non-null wins
      val value = properties.firstNotNullOfOrNull { (settingsFile, json) ->
        transform(json, key, settingsFile)
      }

      // Value is null when no property exists or every transform returned null, and it is still
      // passed on.
      overrideMeta(sharedProjectRootEntity, key, value, configuratorId)
    }
}

suspend fun relatedPathForProjectOrHostSettingFileOrNull(settings: SharedSettingsFile, path: String): FileAddress? {
  // Only Project and Host locations give a base file; a Host base is the top-level settings path
  // on that host.
  val settingsFile = when (val location = settings.location) {
    is SettingsFileLocation.Project -> location.file
    is SettingsFileLocation.Host -> FileAddress(location.hostId, topLevelSettingsFileProtocolPath())
    else -> null
  } ?: return null
  // Null results when no filesystem is found for the host or parsing the path fails.
  return Filesystem.lookup(settingsFile.hostId)?.let { filesystem ->
    parseToFileAddress(filesystem, path, settingsFile).getOrNull()
  }
}

/*
 * Tests project root detection and root meta. Configurators from a test plugin turn each directory
 * that holds a pom.xml into a root labeled "mvn". Roots and their configurators last only as long
 * as the workspace root, except for ad hoc configurators. A settings worker copies a settings
 * value into root meta, and settings-relative paths resolve against their own file. scan builds
 * the fixture in a per-test temporary directory and returns only after detection has settled.
 */
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.bundles.PluginName
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.markProjectRoot
import fleet.common.openWorkspace
import fleet.common.project.getMeta
import fleet.common.project.overrideMeta
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.settings.topLevelSettingsFileProtocolPath
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.waitFor
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProjectRootsTest {
  @TempDir
  lateinit var dir: Path
  private val host = HostId("a")
  /**
   * The label matches the configurators that scan creates, so roots with any other label are left
   * out.
   */
  private fun roots() = SharedProjectRootEntity.all().filter { it.tag.label == "mvn" }

  private suspend fun scan(vararg ids: String): SharedWorkspaceRootEntity {
    // a and b each hold a pom.xml, while c holds only x.txt, so exactly two roots are expected.
    // Parent directories are created before each write.
    listOf("a/pom.xml", "b/pom.xml", "c/x.txt").forEach { dir.resolve(it).apply { parent.createDirectories() }.writeText("") }
    val ws = openWorkspace(host, "$dir")
    LoadedPlugin.load(TestPlugin {
      // The layer is read here because inside new { } the receiver is the new entity, so a bare
      // pluginLayer there would name the entity's own property.
      val layer = pluginLayer
      for (id in ids) new(ProjectConfiguratorEntity::class) {
        label = "mvn"; projectFilePatterns = listOf(Pattern("pom.xml")); configuratorId = ConfiguratorId(id); pluginLayer = layer
      }
    }, "p")
    loadSmartMode()
    // Waits for one configurator per id on both roots. For example, scan("c", "adhoc:x") waits for
    // two roots with two configurators each.
    waitFor { roots().size == 2 && roots().all { it.configurators.size == ids.size } }
    return ws
  }

  @Test
  fun `each directory holding a matching file becomes a root until the workspace root closes`() = hostTest {
    val ws = scan("c")
    assertEquals(setOf("$dir/a", "$dir/b"), roots().map { it.fileAddress.path }.toSet())
    assertEquals(PluginName("p"), lookupOne(SharedConfiguratorEntity::configuratorId, ConfiguratorId("c"))!!.pluginName)
    change { delete(ws) }
    waitFor { roots().isEmpty() }
  }

  @Test
  fun `an unmatched root loses the configurator and its meta but never an ad hoc one`() = hostTest {
    val ws = scan("c", "adhoc:x")
    val x = ConfiguratorId("adhoc:x")
    // Sets key "k" to null for each of the two configurators on each of the two roots, four meta
    // entries in all.
    roots().forEach { r -> listOf(ConfiguratorId("c"), x).forEach { overrideMeta(r, "k", null, it) } }
    change { delete(ws) }
    waitFor { roots().all { it.configurators == setOf(x) } }
    // The pause lets any late removal land before the final count.
    delay(200)
    // Both roots must still exist, keep only the ad hoc configurator, and keep meta only from it.
    assertEquals(2, roots().count { it.exists() && it.configurators == setOf(x) && getMeta(it).map { m -> m.configuratorId } == listOf(x) })
  }

  @Test
  fun `settings meta follows the settings value and is null without one`() = hostTest {
    val c = ConfiguratorId("c")
    LoadedPlugin.load(TestPlugin { createProjectRootSettingsWorker("rust", setOf("k"), c) })
    val ws = openWorkspace(host, "/ws")
    val root = change { markProjectRoot(this, ws, FileAddress(host, "/ws/p"), "rust", c) }
    fun meta() = getMeta(root).singleOrNull { it.key == "k" && it.configuratorId == c }
    waitFor { meta() != null }
    // The entry exists before any settings file does, holding a null value.
    assertNull(meta()!!.value)
    val file = change {
      // A host settings file for host "a" that sets k to 1.
      newShared(SharedSettingsFile::class) { location = SettingsFileLocation.Host(host); content = JsonObject(mapOf("k" to JsonPrimitive(1))) }
    }
    waitFor { meta()!!.value == JsonPrimitive(1) }
    change { file.content = JsonObject(mapOf("k" to JsonPrimitive(2))) }
    waitFor { meta()!!.value == JsonPrimitive(2) }
    change { delete(file) }
    // Deleting the file sets the value back to null, but the entry stays, so meta()!! does not
    // throw.
    waitFor { meta()!!.value == null }
  }

  @Test
  fun `a settings path resolves against its settings file`() = hostTest {
    openWorkspace(host, "/ws")
    // Three files, destructured in order: host "a", a project file under /ws/.s, and host "b".
    val (h, p, other) = change {
      listOf(SettingsFileLocation.Host(host), SettingsFileLocation.Project(FileAddress(host, "/ws/.s/settings.json")), SettingsFileLocation.Host(HostId("b")))
        .map { l -> newShared(SharedSettingsFile::class) { location = l } }
    }
    val top = File(topLevelSettingsFileProtocolPath()).parent
    // A host file resolves in the directory of the top-level settings path, giving <top>/x.json.
    assertEquals(FileAddress(host, "$top/x.json"), relatedPathForProjectOrHostSettingFileOrNull(h, "x.json"))
    // Resolved from the directory /ws/.s, "../src" steps up to /ws and gives /ws/src.
    assertEquals(FileAddress(host, "/ws/src"), relatedPathForProjectOrHostSettingFileOrNull(p, "../src"))
    // A host file that belongs to host "b" gives null.
    assertNull(relatedPathForProjectOrHostSettingFileOrNull(other, "x.json"))
  }
}

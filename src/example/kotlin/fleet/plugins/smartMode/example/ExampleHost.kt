// Plays the host for the plug-in: opens a workspace on a folder, connects a stand-in backend,
// does what a language plug-in would and loads SmartModeWorkspacePlugin.
package fleet.plugins.smartMode.example

import fleet.api.HostId
import fleet.api.RpcResult
import fleet.backend.StandInBackend
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.openWorkspace
import fleet.common.smartMode.SharedSmartModeStateEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.withKernel
import fleet.plugins.smartMode.protocol.BackendRequirements
import fleet.plugins.smartMode.workspace.BackendController
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.plugins.smartMode.workspace.SmartModeWorkspacePlugin
import fleet.plugins.smartMode.workspace.backendController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.system.exitProcess

/**
 * Backend controller that only prints. It logs the host and the number of plug-in references it
 * was given, then suspends in awaitShutdown; the stop line is printed only after awaitShutdown
 * returns.
 */
private object PrintingController : BackendController {
  override suspend fun CoroutineScope.runBackend(hostId: HostId, backendRequirements: BackendRequirements, awaitShutdown: suspend () -> Unit) {
    println("backend started on ${hostId.id} with ${backendRequirements.pluginReferences.size} plug-in references")
    awaitShutdown()
    println("backend stopped on ${hostId.id}")
  }
}

/** What a language plug-in contributes: the files that mark its roots and its backend. */
private class IntellijLanguagePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  /**
   * The key is the companion object, so every instance of this plug-in reports the same key.
   */
  override val key get() = IntellijLanguagePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    // Any directory holding pom.xml, build.gradle or build.gradle.kts becomes a project root
    // labelled "intellij". This happens once projectConfiguratorWorker picks up the entity.
    new(ProjectConfiguratorEntity::class) {
      label = "intellij"
      projectFilePatterns = listOf(Pattern("pom.xml"), Pattern("build.gradle"), Pattern("build.gradle.kts"))
      configuratorId = ConfiguratorId("intellij-build-files")
      // The qualified receiver is needed because, inside the builder, a bare pluginLayer names the
      // entity's own property rather than the ContributionScope's layer.
      pluginLayer = this@load.pluginLayer
    }
    // The label "intellij" matches the configurator's label and the StandInBackend's label, so the
    // roots found by these patterns drive PrintingController.
    backendController(pluginScope, "intellij", PrintingController)
  }
}

fun main(args: Array<String>) {
  // singleOrNull gives null for zero arguments and for more than one, so both cases reach the
  // usage message. absoluteFile makes a relative folder work too.
  val folder = args.singleOrNull()?.let { File(it).absoluteFile }
  if (folder == null || !folder.isDirectory) {
    System.err.println("Usage: give one existing folder to open as the workspace (got: ${args.joinToString(" ")})")
    exitProcess(1)
  }
  runBlocking {
    withKernel {
      val hostId = HostId("local")
      openWorkspace(hostId, folder.path)
      // Both collectors sit under one parent job, so the single cancel at the end stops both. The
      // inner launch is needed because collect does not return, and the second query would
      // otherwise never start.
      val watchers = launch {
        launch { each(SharedProjectRootEntity).collect { println("project root found: ${it.tag.label} ${it.fileAddress.path}") } }
        // The query yields null while no smart mode state entity exists, and `it?.let` prints
        // nothing for null.
        queryAsFlow { com.jetbrains.rhizomedb.singletonOrNull(SharedSmartModeStateEntity::class)?.let { it.state to it.projectRootTypes } }
          .collect { it?.let { (state, types) -> println("smart mode: $state, root types: $types") } }
      }
      // The backend is connected before either plug-in is loaded.
      val backend = StandInBackend(hostId, "intellij", "intellij", RpcResult.Success(Unit))
      backend.connect()
      val language = LoadedPlugin.load(IntellijLanguagePlugin(), "intellij-language")
      val smartMode = LoadedPlugin.load(SmartModeWorkspacePlugin(), "smart-mode")
      println("Press Enter to stop")
      // The blocking read runs on the IO dispatcher so it does not hold the runBlocking thread.
      // readlnOrNull returns null at end of input, so closing stdin also stops the host.
      withContext(Dispatchers.IO) { readlnOrNull() }
      language.unload()
      smartMode.unload()
      backend.disconnect()
      // The watchers are cancelled last, so they are still listening while the plug-ins unload and
      // the backend disconnects.
      watchers.cancel()
    }
  }
}

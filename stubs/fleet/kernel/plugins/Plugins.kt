// Stand-in for the host's plugin system (not the host's own): loads a plugin, runs its workers, unloads it.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.bundles.PluginName
import fleet.kernel.SharedChangeScope
import fleet.kernel.change
import fleet.kernel.kernelScope
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>
  fun ContributionScope.load(pluginScope: PluginScope)
}

@Target(AnnotationTarget.FUNCTION) annotation class ContributionPoint

class PluginDescriptor(val pluginName: PluginName, val meta: Map<String, String>)

interface PluginLayerEntity : Entity {
  var plugin: PluginDescriptor?
}

interface LoadedPluginEntity : Entity {
  var pluginName: PluginName
  var plugin: PluginDescriptor
  var error: String?
}

/** What a plugin's `load` runs in: entities it makes and workers it registers go when it is unloaded. */
interface ContributionScope : ChangeScope {
  val pluginLayer: PluginLayerEntity
}

class PluginScope internal constructor() {
  /** A change that still runs when the calling coroutine has been cancelled. */
  fun changeAsync(block: ChangeScope.() -> Unit) {
    kernelScope.launch { change(block) }
  }
}

private class Worker(val name: String, val graceful: CompletableDeferred<Unit>?, val body: suspend CoroutineScope.() -> Unit)

private class Contribution(override val pluginLayer: PluginLayerEntity) : ContributionScope, SharedChangeScope {
  val entities = mutableListOf<Entity>()
  val workers = mutableListOf<Worker>()

  override fun <K : Entity> new(type: KClass<K>, init: K.() -> Unit): K = super<ContributionScope>.new(type, init).also { entities += it }
}

private fun ChangeScope.contribution() =
  this as? Contribution ?: error("workers are registered while a plugin loads")

fun ChangeScope.worker(name: String, body: suspend () -> Unit) {
  contribution().workers += Worker(name, null) { body() }
}

fun ChangeScope.worker(body: suspend () -> Unit) = worker("worker", body)

/** [body] gets `workerCc`, which suspends while the plugin is loaded and returns once it is being unloaded. */
fun ChangeScope.workerWithGracefulShutdown(name: String, body: suspend CoroutineScope.(workerCc: suspend () -> Unit) -> Unit) {
  val unloading = CompletableDeferred<Unit>()
  contribution().workers += Worker(name, unloading) { body { unloading.await() } }
}

class LoadedPlugin private constructor(private val contribution: Contribution, private val jobs: List<Job>, val entity: LoadedPluginEntity) {
  companion object {
    private val logger = KLoggers.logger(LoadedPlugin::class)

    suspend fun load(plugin: Plugin<*>, name: String = plugin::class.simpleName!!, meta: Map<String, String> = emptyMap()): LoadedPlugin {
      val descriptor = PluginDescriptor(PluginName(name), meta)
      val (contribution, entity) = change {
        val contribution = Contribution(new(PluginLayerEntity::class) { this.plugin = descriptor })
        val error = runCatching { with(plugin) { contribution.load(PluginScope()) } }.exceptionOrNull()
        contribution to new(LoadedPluginEntity::class) {
          pluginName = descriptor.pluginName
          this.plugin = descriptor
          this.error = error?.toString()
        }
      }
      val jobs = contribution.workers.map { worker ->
        kernelScope.launch {
          runCatching { worker.body(this) }.exceptionOrNull()?.takeIf { it !is kotlinx.coroutines.CancellationException }?.let { logger.error(it) { "Worker ${worker.name} of $name failed" } }
        }
      }
      return LoadedPlugin(contribution, jobs, entity)
    }
  }

  /** Lets graceful workers finish, cancels the others, then deletes what the plugin contributed. */
  suspend fun unload() {
    val graceful = contribution.workers.zip(jobs).filter { it.first.graceful != null }
    graceful.forEach { it.first.graceful!!.complete(Unit) }
    graceful.map { it.second }.joinAll()
    jobs.forEach { it.cancelAndJoin() }
    change { (contribution.entities + contribution.pluginLayer + entity).forEach { delete(it) } }
  }
}

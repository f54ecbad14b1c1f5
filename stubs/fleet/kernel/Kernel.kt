// Stand-in for the host's kernel (not the host's own): transactions, shared entities and reactive reads.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

interface SharedChangeScope : ChangeScope
interface SharedEntity : Entity
interface DurableEntity : Entity {
  val uid: UID
}

object Durable {
  val id = DurableEntity::uid
}

private object SharedChange : SharedChangeScope

/** The scope the loaded plugins' workers run in; set by [withKernel]. */
lateinit var kernelScope: CoroutineScope
  internal set

/** Starts a fresh kernel, runs [block] and stops every coroutine the kernel started. */
suspend fun <T> withKernel(block: suspend CoroutineScope.() -> T): T = coroutineScope {
  Db.reset()
  val supervisor = SupervisorJob(coroutineContext.job)
  kernelScope = CoroutineScope(coroutineContext + supervisor + Dispatchers.Default)
  try {
    block()
  } finally {
    supervisor.cancelAndJoin()
  }
}

/** Runs [block] as one transaction, unless the calling coroutine is cancelled before it gets the store. */
suspend fun <T> change(block: ChangeScope.() -> T): T {
  val context = currentCoroutineContext()
  return Db.change {
    context.ensureActive()
    SharedChange.block()
  }
}

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = (this as? SharedChangeScope ?: SharedChange).block()

fun <K : Entity> ChangeScope.newShared(type: KClass<K>, init: K.() -> Unit): K = shared { new(type, init) }

/** Deleting [owner] deletes [dependent] too. */
fun ChangeScope.sharedCascadeDelete(dependent: Entity, owner: Entity) = Db.cascadeDelete(dependent, owner)

/** The value of [f] now and after every commit that changes it; no commit is skipped. */
fun <T> queryAsFlow(f: () -> T): Flow<T> = callbackFlow {
  val listener = { runCatching(f).onSuccess { trySend(it) }; null }
  Db.listen(listener)
  awaitClose { Db.unlisten(listener) }
}.buffer(Channel.UNLIMITED).distinctUntilChanged()

suspend fun waitFor(condition: () -> Boolean) {
  queryAsFlow(condition).first { it }
}

/** Runs [body], cancelled as soon as one of [entities] is deleted. */
suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) = coroutineScope {
  val watcher = launch {
    waitFor { entities.any { !it.exists() } }
    this@coroutineScope.coroutineContext.job.cancel()
  }
  body()
  watcher.cancel()
}

suspend fun <K : Entity> launchOnEachEntity(type: KClass<K>, body: suspend CoroutineScope.(K) -> Unit) = each(type).launchOnEach(body)

suspend inline fun <reified K : Entity> launchOnEachEntity(noinline body: suspend CoroutineScope.(K) -> Unit) = launchOnEachEntity(K::class, body)

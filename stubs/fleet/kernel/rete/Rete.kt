// Stand-in for the host's reactive query engine (not the host's own): queries are re-run after every commit.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Listener
import com.jetbrains.rhizomedb.byEntityType
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** A query: its matches are recomputed from the store after each commit. */
class Query<T>(internal val matches: () -> Collection<T>)

fun <T : Entity> each(type: KClass<T>): Query<T> = Query { byEntityType(type) }
fun <T : Entity> each(type: EntityType<T>): Query<T> = each(type.type)
inline fun <reified T : Entity> each(): Query<T> = each(T::class)

/** One match, the value of [expr]. */
fun <T> query(expr: () -> T): Query<T> = Query { listOf(expr()) }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { matches().filter(predicate) }
@JvmName("filterOf")
fun <T> filter(query: Query<T>, predicate: (T) -> Boolean): Query<T> = query.filter(predicate)
fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query { matches().filterNotNull() }

class Keyed<T, K>(val query: Query<T>, val key: (T) -> K)
data class Joined<L, R>(val left: L, val right: R)

infix fun <T, K> Query<T>.on(key: KProperty1<T, K>): Keyed<T, K> = Keyed(this, key::get)

/** Pairs the matches of both sides whose keys are equal. */
infix fun <L, R, K> Keyed<L, K>.join(other: Keyed<R, K>): Query<Joined<L, R>> = Query {
  val rights = other.query.matches()
  query.matches().flatMap { left -> rights.filter { other.key(it) == key(left) }.map { Joined(left, it) } }
}

/**
 * One coroutine per match, started as the commit that brings the match is made and cancelled by the
 * commit that takes it away.
 */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  var last: Set<T>? = null
  val listener: Listener = {
    runCatching { matches().toSet() }.getOrNull()?.takeIf { it != last }?.let { current ->
      last = current
      val react = {
        (jobs.keys - current).forEach { jobs.remove(it)!!.cancel() }
        if (isActive) (current - jobs.keys).forEach { match -> jobs[match] = launch(start = CoroutineStart.UNDISPATCHED) { body(match) } }
      }
      react
    }
  }
  Db.listen(listener)
  try {
    awaitCancellation()
  } finally {
    Db.unlisten(listener)
  }
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit) = query.launchOnEach(body)

/** Calls [block] for each match as it appears. */
suspend fun <T> Query<T>.collect(block: suspend (T) -> Unit) {
  var seen = emptySet<T>()
  queryAsFlow { matches().toSet() }.collect { current ->
    (current - seen).forEach { block(it) }
    seen = current
  }
}

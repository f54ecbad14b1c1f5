// Stand-in for the host's resource helpers (not the host's own).
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sets something up, hands it to `cc`, and tears it down once `cc` returns. */
class Resource<T>(internal val body: suspend CoroutineScope.(cc: suspend (T) -> Unit) -> Unit)

fun <T> resource(body: suspend CoroutineScope.(cc: suspend (T) -> Unit) -> Unit): Resource<T> = Resource(body)

/** A started resource: [job] runs it until [release]. */
class Handle<T> internal constructor(val job: Job, internal val value: CompletableDeferred<T>, private val released: CompletableDeferred<Unit>) {
  suspend fun release() {
    released.complete(Unit)
    job.join()
  }
}

private fun <T> Resource<T>.launchIn(scope: CoroutineScope): Handle<T> {
  val value = CompletableDeferred<T>()
  val released = CompletableDeferred<Unit>()
  val job = scope.launch {
    body { v ->
      value.complete(v)
      released.await()
    }
  }
  return Handle(job, value, released)
}

suspend fun <T> Resource<T>.async(): Handle<T> = launchIn(CoroutineScope(currentCoroutineContext()))

suspend fun <T, R> Handle<T>.use(block: suspend CoroutineScope.(T) -> R): R =
  try {
    coroutineScope { block(value.await()) }
  } finally {
    withContext(NonCancellable) { release() }
  }

suspend fun <R> Job.use(block: suspend CoroutineScope.(Job) -> R): R =
  try {
    coroutineScope { block(this@use) }
  } finally {
    withContext(NonCancellable) { cancelAndJoin() }
  }

/** A scope that releases the resources started in it when it ends. */
class HandleScope internal constructor(scope: CoroutineScope) : CoroutineScope by scope {
  private val handles = mutableListOf<Handle<*>>()

  fun <T> start(resource: Resource<T>): Handle<T> = resource.launchIn(this).also { synchronized(handles) { handles += it } }

  internal suspend fun releaseAll() = synchronized(handles) { handles.toList() }.forEach { it.release() }
}

suspend fun handleScope(block: suspend (HandleScope) -> Unit) = coroutineScope {
  val scope = HandleScope(this)
  try {
    block(scope)
  } finally {
    withContext(NonCancellable) { scope.releaseAll() }
  }
}

// Stand-in for the host's tracing (not the host's own): records each span's name as it starts and logs its duration.
package fleet.tracing

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CopyOnWriteArrayList

val recordedSpans: MutableList<String> = CopyOnWriteArrayList()

private val logger = KLoggers.logger("tracing")

suspend fun <T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T {
  recordedSpans += name
  val start = System.nanoTime()
  return coroutineScope(block).also { logger.info { "span \"$name\" took ${(System.nanoTime() - start) / 1_000_000} ms" } }
}

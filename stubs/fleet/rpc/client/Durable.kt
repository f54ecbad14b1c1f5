// Stand-in for the host's rpc client (not the host's own): one process, so a durable call just runs.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

/*
 * Adapts a continuation taking Unit into a coroutine-scope block that receives a Job; the scope
 * and job are both ignored.
 */
package fleet.plugins.smartMode.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class InvokeCcWithJob(private val cc: suspend (Unit) -> Unit) : suspend CoroutineScope.(Job) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, job: Job) {
    cc(Unit)
  }
}

// Stand-in for the host's exception reporting (not the host's own): records each report and logs it.
package fleet.workspace.notifications

import fleet.util.logging.KLoggers
import java.util.concurrent.CopyOnWriteArrayList

class WorkspaceExceptionReporter {
  companion object {
    val reported: MutableList<Throwable> = CopyOnWriteArrayList()
    private val logger = KLoggers.logger(WorkspaceExceptionReporter::class)
  }

  fun report(event: Throwable) {
    reported += event
    logger.error(event) { "Exception reported in the workspace" }
  }
}

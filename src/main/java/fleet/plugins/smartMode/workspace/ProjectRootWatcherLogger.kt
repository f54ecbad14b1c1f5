/*
 * Supplies the logger for the project root watcher entity class, looked up on each call.
 */
package fleet.plugins.smartMode.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object ProjectRootWatcherLogger : () -> KLogger {
  override fun invoke(): KLogger =
    KLoggers.logger(ProjectRootWatcherEntity::class)
}

package fleet.plugins.smartMode.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

/**
 * Creates the logger used for backend-plugin diagnostics.
 */
internal val backendPluginLogger: () -> KLogger = {
  KLoggers.logger(loggerNameFromSource {})
}

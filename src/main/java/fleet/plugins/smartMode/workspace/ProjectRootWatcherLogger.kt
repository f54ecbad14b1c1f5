package fleet.plugins.smartMode.workspace

/**
 * Logs under the ProjectRootWatcherEntity class, so messages share its logger name.
 */
internal object ProjectRootWatcherLogger : () -> fleet.util.logging.KLogger {
  override fun invoke(): fleet.util.logging.KLogger =
    fleet.util.logging.KLoggers.logger(ProjectRootWatcherEntity::class)
}

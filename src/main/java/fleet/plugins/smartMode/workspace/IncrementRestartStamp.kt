/*
 * Function value that increments a restart stamp; null stays null.
 */
package fleet.plugins.smartMode.workspace

internal val incrementRestartStamp: (RestartStamp?) -> RestartStamp? = { restartStamp ->
  restartStamp?.inc()
}

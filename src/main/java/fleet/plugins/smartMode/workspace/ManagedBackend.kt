package fleet.plugins.smartMode.workspace

/**
 * Pairs a backend's current [BackendState] with its [RestartStamp].
 */
internal data class ManagedBackend(
  val state: BackendState,
  val restartStamp: RestartStamp,
)

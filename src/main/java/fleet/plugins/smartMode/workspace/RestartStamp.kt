package fleet.plugins.smartMode.workspace

/**
 * Marks a requested backend; a new stamp for a host restarts its backend.
 */
data class RestartStamp(val value: Long) {
  fun inc() = RestartStamp(value + 1)
}

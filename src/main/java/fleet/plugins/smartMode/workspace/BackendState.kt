/*
 * Models a backend's lifecycle as a sealed set of states that a `when` can match exhaustively.
 */
package fleet.plugins.smartMode.workspace

import fleet.util.async.Handle

/**
 * Lifecycle state of a [ManagedBackend].
 */
internal sealed interface BackendState {
  /**
   * Being a data class, two Running values are equal exactly when their handles are equal.
   */
  data class Running(val handle: Handle<Unit>) : BackendState
  @Suppress("unused") data object Failed : BackendState
}

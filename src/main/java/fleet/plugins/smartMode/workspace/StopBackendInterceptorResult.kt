/*
 * Enum with two outcomes, CONTINUE and CANCEL, and no extra data.
 */
package fleet.plugins.smartMode.workspace

enum class StopBackendInterceptorResult { CONTINUE, CANCEL }

/*
 * Pluggable hook run for a host's backend stop or restart.
 */
package fleet.plugins.smartMode.workspace

import fleet.api.HostId

interface StopBackendInterceptor {

  suspend fun run(host: HostId, rootTagLabel: String, restart: Boolean): StopBackendInterceptorResult
}

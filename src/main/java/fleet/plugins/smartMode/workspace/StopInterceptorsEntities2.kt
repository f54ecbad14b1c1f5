/*
 * Holds a private property reference to StopBackendInterceptorEntity's backendRootTagLabel.
 */
package fleet.plugins.smartMode.workspace

private val stopInterceptorsEntities2 = StopBackendInterceptorEntity::backendRootTagLabel

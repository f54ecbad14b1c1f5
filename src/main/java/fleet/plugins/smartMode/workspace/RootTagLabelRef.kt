/*
 * Property reference to BackendControllerEntity.rootTagLabel, usable as a getter function.
 */
package fleet.plugins.smartMode.workspace

internal val rootTagLabelRef = BackendControllerEntity::rootTagLabel

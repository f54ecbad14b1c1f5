/*
 * Holds a property reference to BackendControllerEntity's nullable String rootTagLabel.
 */
package fleet.plugins.smartMode.workspace

import kotlin.reflect.KProperty1

private val rootTagLabelProperty: KProperty1<BackendControllerEntity, String?> = BackendControllerEntity::rootTagLabel

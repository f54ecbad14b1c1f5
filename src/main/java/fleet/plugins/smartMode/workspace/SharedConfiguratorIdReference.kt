/*
 * Exposes the configuratorId property of shared configurator entities as a property reference.
 */
package fleet.plugins.smartMode.workspace

import fleet.common.fs.SharedConfiguratorEntity

internal val sharedConfiguratorIdReference = SharedConfiguratorEntity::configuratorId

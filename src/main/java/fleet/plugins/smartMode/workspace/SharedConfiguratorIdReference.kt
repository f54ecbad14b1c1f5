package fleet.plugins.smartMode.workspace

/**
 * Unbound reference; applied to an entity, it yields that entity's configuratorId.
 */
internal val sharedConfiguratorIdReference = fleet.common.fs.SharedConfiguratorEntity::configuratorId

package fleet.plugins.smartMode.workspace

internal class SharedConfiguratorInit(
  private val id: fleet.common.fs.ConfiguratorId,
  private val pluginEntity: fleet.kernel.plugins.PluginLayerEntity?,
) : (fleet.common.fs.SharedConfiguratorEntity) -> kotlin.Unit {
  override fun invoke(newShared: fleet.common.fs.SharedConfiguratorEntity) {
    newShared.configuratorId = id
    // The plugin name stays null when no plugin layer entity or plugin is present.
    newShared.pluginName = pluginEntity?.plugin?.pluginName
  }
}

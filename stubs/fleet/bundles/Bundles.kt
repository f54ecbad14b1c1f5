// Stand-in for the host's plugin bundle types (not the host's own).
package fleet.bundles

data class PluginName(val name: String)

data class ResolvedPluginsConfig(val plugins: Set<PluginName>)

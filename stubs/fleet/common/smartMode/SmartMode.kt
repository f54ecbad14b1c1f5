// Stand-in for the host's published smart mode state (not the host's own).
package fleet.common.smartMode

import fleet.kernel.SharedEntity

enum class SmartModeState { OFF, IDLE, STARTING, RUNNING, STOPPING }

interface SharedSmartModeStateEntity : SharedEntity {
  var state: SmartModeState?
  var projectRootTypes: Set<String>
}

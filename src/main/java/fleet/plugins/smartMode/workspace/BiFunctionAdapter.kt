/*
 * Wraps a two-argument Kotlin function as a java.util.function.BiFunction, forwarding both
 * arguments unchanged.
 */
package fleet.plugins.smartMode.workspace

import java.util.function.BiFunction

internal class BiFunctionAdapter(private val function: (Any?, Any?) -> Any?) : BiFunction<Any?, Any?, Any?> {
  override fun apply(t: Any?, u: Any?): Any? {
    return function(t, u)
  }
}

// Stand-in for the host's logging (not the host's own): lines go to standard error; debug with -Dlog.debug=true.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("log.debug") == "true"

  private fun log(level: String, message: String, t: Throwable? = null) {
    System.err.println("$level [$name] $message")
    t?.printStackTrace()
  }

  fun debug(message: String) { if (isDebugEnabled) log("DEBUG", message) }
  fun debug(message: () -> String) { if (isDebugEnabled) log("DEBUG", message()) }
  fun info(message: () -> String) = log("INFO", message())
  fun warn(message: () -> String) = log("WARN", message())
  fun error(t: Throwable, message: () -> String) = log("ERROR", message(), t)
}

object KLoggers {
  fun logger(name: String) = KLogger(name)
  fun logger(type: KClass<*>) = KLogger(type.java.name)
}

/** The name of the file or class whose source holds [lambda]. */
fun loggerNameFromSource(lambda: () -> Unit): String = lambda.javaClass.name.substringBefore('$')

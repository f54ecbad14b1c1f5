// Stand-in for the host's small utilities (not the host's own).
package fleet.util

import kotlinx.collections.immutable.PersistentMap
import java.util.concurrent.atomic.AtomicReference

typealias AtomicRef<T> = AtomicReference<T>

data class UID(val id: String) {
  companion object {
    fun random() = UID(java.util.UUID.randomUUID().toString())
  }
}

fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { it.uppercaseChar() }

/** Compares dotted version numbers part by part, numerically where both parts are numbers; null is lowest. */
fun compareVersionNumbers(a: String?, b: String?): Int {
  if (a == null || b == null) return compareValues(a, b)
  val left = a.split('.', '-', '_')
  val right = b.split('.', '-', '_')
  for (i in 0 until maxOf(left.size, right.size)) {
    val l = left.getOrNull(i) ?: return -1
    val r = right.getOrNull(i) ?: return 1
    val l1 = l.toLongOrNull()
    val r1 = r.toLongOrNull()
    val c = if (l1 != null && r1 != null) l1.compareTo(r1) else l.compareTo(r)
    if (c != 0) return c
  }
  return 0
}

fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val iterator = iterator()
  if (!iterator.hasNext()) return null
  return iterator.next().also { require(!iterator.hasNext()) { "More than one element in $this" } }
}

fun <K, V> PersistentMap<K, V>.update(key: K, f: (V?) -> V): PersistentMap<K, V> = put(key, f(get(key)))

inline fun <T> withoutCausality(block: () -> T): T = block()

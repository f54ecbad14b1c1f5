// Stand-in for the host's entity database (not the host's own): one in-memory store for the process.
package com.jetbrains.rhizomedb

import fleet.kernel.DurableEntity
import fleet.util.UID
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface Entity
interface LegacyEntity : Entity

@Target(AnnotationTarget.PROPERTY) annotation class Unique
@Target(AnnotationTarget.PROPERTY) annotation class Indexed

/** A companion object that stands for its entity type, as in `each(SharedProjectRootEntity)`. */
abstract class EntityType<E : Entity>(val type: KClass<E>)

/** The receiver of `change { }`. */
interface ChangeScope {
  fun <K : Entity> new(type: KClass<K>, init: K.() -> Unit = {}): K = Db.create(type, init)
  fun delete(entity: Entity) = Db.delete(entity)
  fun <E : Entity, V> add(entity: E, attr: KProperty1<E, Set<V>>, value: V) = Db.write(entity, attr.name, attr.get(entity) + value)
  fun <E : Entity, V> remove(entity: E, attr: KProperty1<E, Set<V>>, value: V) = Db.write(entity, attr.name, attr.get(entity) - value)
}

/** Called under the store's lock after each commit; what it returns runs once the commit's listeners are done. */
typealias Listener = () -> (() -> Unit)?

/** Values of one entity, keyed by property name. */
interface Stored {
  val eid: Int
  val values: MutableMap<String, Any?>
}

object Db {
  internal val lock = Any()
  private var lastEid = 0
  private val live = LinkedHashSet<Entity>()
  private val cascades = mutableListOf<Pair<Entity, Entity>>()
  private val listeners = LinkedHashSet<Listener>()
  private val reactions = ArrayDeque<() -> Unit>()
  private var reacting = false
  private val factories = HashMap<KClass<*>, com.jetbrains.rhizomedb.impl.EntityFactory?>()

  fun reset() = synchronized(lock) { live.clear(); cascades.clear(); listeners.clear() }

  /** Runs [block] as one transaction, then re-runs every registered query. */
  fun <T> change(block: () -> T): T = synchronized(lock) { block().also { notify(listeners.toList()) } }

  /** Registers a query listener and runs it once, both under the lock, so no commit is missed. */
  fun listen(listener: Listener) = synchronized(lock) { listeners += listener; notify(listOf(listener)) }
  fun unlisten(listener: Listener) = synchronized(lock) { listeners -= listener }

  /**
   * Each listener looks at the store as this commit left it and may return a reaction. Reactions run
   * in commit order, after the listeners; those of commits made by a reaction queue up behind.
   */
  private fun notify(toNotify: List<Listener>) {
    toNotify.forEach { listener -> listener()?.let { reactions.addLast(it) } }
    if (reacting) return
    reacting = true
    try {
      while (reactions.isNotEmpty()) reactions.removeFirst()()
    } finally {
      reacting = false
    }
  }

  internal fun <K : Entity> create(type: KClass<K>, init: K.() -> Unit): K = synchronized(lock) {
    val eid = ++lastEid
    val factory = factories.getOrPut(type) { registrar(type) }
    @Suppress("UNCHECKED_CAST")
    val entity = (factory?.create(eid, false) ?: Proxy.newProxyInstance(type.java.classLoader, arrayOf(type.java), ProxyEntity(eid, type))) as K
    if (entity is DurableEntity) stored(entity).values["uid"] = UID.random()
    live += entity
    entity.init()
    entity
  }

  private fun registrar(type: KClass<*>) = runCatching { Class.forName(type.java.name + "GeneratedRegistrar") }.getOrNull()?.let {
    val registrar = it.getField("INSTANCE").get(null) as com.jetbrains.rhizomedb.impl.SchemaRegistrar
    with(registrar) { com.jetbrains.rhizomedb.impl.SchemaBuilder().registerSchema() }
  }

  internal fun delete(entity: Entity): Unit = synchronized(lock) {
    if (live.remove(entity)) cascades.filter { it.second == entity }.forEach { delete(it.first) }
  }

  /** Deleting [owner] deletes [dependent]. */
  fun cascadeDelete(dependent: Entity, owner: Entity) = synchronized(lock) { cascades += dependent to owner }

  fun exists(entity: Entity) = synchronized(lock) { entity in live }
  fun read(entity: Entity, name: String): Any? = synchronized(lock) { stored(entity).values[name] }
  fun write(entity: Entity, name: String, value: Any?) = synchronized(lock) { stored(entity).values[name] = value }
  fun <K : Any> all(type: KClass<K>): List<K> = synchronized(lock) { live.filterIsInstance(type.java) }

  fun <E : Any> matching(prop: KProperty1<E, *>, value: Any?): Set<E> = synchronized(lock) {
    @Suppress("UNCHECKED_CAST")
    val owner = ((prop as CallableReference).owner as KClass<E>).java
    live.filter { owner.isInstance(it) }.filterTo(LinkedHashSet()) {
      val v = stored(it).values[prop.name]
      v == value || (v is Collection<*> && value in v)
    } as Set<E>
  }

  private fun stored(entity: Entity): Stored = entity as? Stored ?: Proxy.getInvocationHandler(entity) as Stored
}

/** The property that a getter or setter named [accessor] stands for: `getRootTagLabel` is `rootTagLabel`. */
internal fun propertyName(accessor: String) = accessor.drop(3).replaceFirstChar { it.lowercase() }

/** Builds an entity interface that has no generated registrar: properties read and write the store. */
private class ProxyEntity(override val eid: Int, val type: KClass<*>) : InvocationHandler, Stored {
  override val values = HashMap<String, Any?>()

  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    val name = method.name
    val arity = args?.size ?: 0
    return when {
      name == "equals" && arity == 1 -> proxy === args!![0]
      name == "hashCode" && arity == 0 -> eid
      name == "toString" && arity == 0 -> "${type.simpleName}#$eid"
      method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
      name.startsWith("get") && arity == 0 -> Db.read(proxy as Entity, propertyName(name)) ?: default(method.returnType)
      name.startsWith("set") && arity == 1 -> Db.write(proxy as Entity, propertyName(name), args!![0])
      // Any other call is a remote call: the entity's provider (the other program) answers it.
      else -> Db.read(proxy as Entity, "provider")!!.let { provider ->
        try {
          provider.javaClass.getMethod(name, *method.parameterTypes).invoke(provider, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
    }
  }

  private fun default(type: Class<*>): Any? = when (type) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Long.TYPE -> 0L
    else -> null
  }
}

fun <K : Any> byEntityType(type: KClass<K>): List<K> = Db.all(type)
fun <K : Any> singletonOrNull(type: KClass<K>): K? = Db.all(type).singleOrNull()
fun <E : Entity, V> lookup(prop: KProperty1<E, V>, value: V): Set<E> = Db.matching(prop, value)
fun <E : Entity, V> lookupOne(prop: KProperty1<E, V>, value: V): E? = Db.matching(prop, value).firstOrNull()
fun <E : Entity> entities(attr: KProperty1<E, *>, value: Any?): Set<E> = Db.matching(attr, value)
fun Entity.exists(): Boolean = Db.exists(this)
fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }
operator fun <E : Entity, V> E.get(attr: KProperty1<in E, V>): V = attr.get(this)

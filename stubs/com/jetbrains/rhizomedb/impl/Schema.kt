// Stand-in for the host's schema runtime that generated entity code calls (not the host's own).
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Stored
import com.jetbrains.rhizomedb.propertyName
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

open class BaseEntity(override val eid: Int, val type: KClass<*>, initialized: Boolean) : Entity, Stored {
  override val values = HashMap<String, Any?>()
  override fun toString() = "${type.simpleName}#$eid"
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

data class Schema(val indexed: Boolean, val history: Boolean, val dbId: Boolean, val unique: Boolean, val cascadeDelete: Boolean,
                  val component: Boolean, val subentities: Boolean, val override: Boolean)

fun RTSchemaConstructor(indexed: Boolean, history: Boolean, dbId: Boolean, unique: Boolean, cascadeDelete: Boolean,
                        component: Boolean, subentities: Boolean, override: Boolean) =
  Schema(indexed, history, dbId, unique, cascadeDelete, component, subentities, override)

/** Attribute ids stand for property names; the store keeps values by name. */
private val attributeNames = mutableListOf<String>()

private fun attributeId(name: String): Long = synchronized(attributeNames) {
  attributeNames.indexOf(name).takeIf { it >= 0 } ?: attributeNames.apply { add(name) }.lastIndex
}.toLong()

/** The attributes known to one registration: those of its superclasses and those it declares. */
class SchemaBuilder {
  internal val known = HashMap<String, Schema?>()
}

fun RTsuperclass(builder: SchemaBuilder, type: KClass<*>) {
  type.java.declaredMethods.filter { it.name.startsWith("get") && it.parameterCount == 0 }
    .forEach { builder.known.putIfAbsent(propertyName(it.name), null) }
}

@JvmName("RTsuperclassExt")
fun SchemaBuilder.RTsuperclass(type: KClass<*>) = RTsuperclass(this, type)

fun RTfindAttribute(builder: SchemaBuilder, prop: KProperty<*>): Long? =
  if (prop.name in builder.known) attributeId(prop.name) else null

@JvmName("RTfindAttributeExt")
fun SchemaBuilder.RTfindAttribute(prop: KProperty<*>): Long? = RTfindAttribute(this, prop)

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attr: Long, prop: KProperty<*>) {
  check(attributeNames[attr.toInt()] == prop.name) { "${prop.name} is not attribute $attr" }
}

@JvmName("RTaddPropertyToAttributeExt")
fun SchemaBuilder.RTaddPropertyToAttribute(attr: Long, prop: KProperty<*>) = RTaddPropertyToAttribute(this, attr, prop)

fun SchemaBuilder.RTdeclareAttribute(prop: KProperty<*>, ident: String, schema: Schema) {
  known[prop.name] = schema
}

fun RTget(entity: Entity, attr: Long): Any? = Db.read(entity, attributeNames[attr.toInt()])
fun RTset(entity: Entity, attr: Long, value: Any?) = Db.write(entity, attributeNames[attr.toInt()], value)

// Stand-in for the Nimbus plugin bridge's plugin types (the maker's SDK, not on a public registry): a plugin
// names itself and lists the methods a web page may call; a binding calls its method with the page's arguments.
package com.salesforce.nimbus

import kotlin.reflect.KFunction

interface BindablePlugin {
    val pluginName: String
    val boundMethods: List<PluginMethodBinding<Any>>
}

interface PluginMethodBinding<out T> {
    val name: String

    fun call(vararg args: Any?): T
}

/** Binds a method reference of up to two parameters (the bridge hands over deserialized arguments). */
class SerializablePluginMethodBinding(private val function: KFunction<*>) : PluginMethodBinding<Any> {
    override val name: String = function.name

    @Suppress("UNCHECKED_CAST")
    override fun call(vararg args: Any?): Any = when (args.size) {
        0 -> (function as () -> Any?)()
        1 -> (function as (Any?) -> Any?)(args[0])
        2 -> (function as (Any?, Any?) -> Any?)(args[0], args[1])
        else -> throw IllegalArgumentException("$name takes at most two arguments")
    } ?: Unit
}

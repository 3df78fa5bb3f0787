// Stand-in for Fabric API's Event: listeners in order, one invoker that calls them all.
package net.fabricmc.fabric.api.event

class Event<T>(invokerOf: (List<T>) -> T) {
    val listeners = ArrayList<T>()
    private val invoker = invokerOf(listeners)
    fun register(listener: T) { listeners += listener }
    fun invoker() = invoker
}

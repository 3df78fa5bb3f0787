// Stand-in for Fabric API's ClientTickEvents: END_CLIENT_TICK, called at the end of each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310

object ClientTickEvents {
    fun interface EndTick { fun onEndTick(client: class_310) }

    val END_CLIENT_TICK = Event<EndTick> { ls -> EndTick { c -> ls.forEach { it.onEndTick(c) } } }
}

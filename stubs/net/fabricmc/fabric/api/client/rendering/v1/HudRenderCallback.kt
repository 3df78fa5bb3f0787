// Stand-in for Fabric API's HudRenderCallback: called each frame to draw over the HUD.
package net.fabricmc.fabric.api.client.rendering.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_332
import net.minecraft.class_9779

fun interface HudRenderCallback {
    fun onHudRender(dc: class_332, tc: class_9779)

    companion object {
        val EVENT = Event<HudRenderCallback> { ls -> HudRenderCallback { dc, tc -> ls.forEach { it.onHudRender(dc, tc) } } }
    }
}

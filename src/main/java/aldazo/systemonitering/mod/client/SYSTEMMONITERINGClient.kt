/*
 * Sets up the client: registers key bindings, hooks the monitor HUD into HUD rendering and starts
 * it, then polls the toggle key at the end of every client tick.
 */
package aldazo.systemonitering.mod.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback

@Environment(EnvType.CLIENT)
object SYSTEMMONITERINGClient : ClientModInitializer {
    override fun onInitializeClient() {
        // Touch the key bindings so they are registered during client init
        KeyBindings.TOGGLE_HUD
        HudRenderCallback.EVENT.register(SystemMonitorHud)
        SystemMonitorHud.start()
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick {
            // Loops while the check returns true, toggling once for each true result.
            while (KeyBindings.TOGGLE_HUD.method_1436())
                SystemMonitorHud.toggle()
        })
    }
}

// Stand-in for Fabric API's KeyBindingHelper: adds a key binding to the game's list.
package net.fabricmc.fabric.api.client.keybinding.v1

import net.minecraft.class_304

object KeyBindingHelper {
    /**
     * Adds duplicates unchecked; Fabric API throws on a binding registered twice.
     */
    fun registerKeyBinding(binding: class_304): class_304 { class_304.ALL += binding; return binding }
}

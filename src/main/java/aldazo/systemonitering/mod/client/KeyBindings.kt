/*
 * Registers the client key bindings when this object is first accessed, taking the HUD toggle's
 * category from a placeholder binding registered just before it.
 */
package aldazo.systemonitering.mod.client

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_304
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW

@Environment(EnvType.CLIENT)
object KeyBindings {
    // Unbound placeholder binding, registered so its category can be reused below
    private val DUMMY: class_304 = KeyBindingHelper.registerKeyBinding(
        class_304("key.system-monitering._init", class_3675.class_307.field_1668, -1, class_304.class_11900.field_62556)
    )
    /**
     * Object properties initialize in declaration order, so DUMMY is registered before its
     * category is read.
     */
    private val CATEGORY: class_304.class_11900 = DUMMY.method_1423()

    /**
     * Defaults to the H key and shares the placeholder's category.
     */
    val TOGGLE_HUD: class_304 = KeyBindingHelper.registerKeyBinding(
        class_304("key.system-monitering.toggle_hud", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, CATEGORY)
    )
}

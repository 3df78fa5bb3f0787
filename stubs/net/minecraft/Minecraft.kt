// Stand-in for the Minecraft client (intermediary names): only what the mod reaches; whoever plays the host sets it up.
package net.minecraft

// The client: one instance, its parts set by the host
class class_310 {
    var server: class_1132? = null
    var field_1687: class_638? = null
    var field_1724: class_746? = null
    val field_1705 = class_329()
    val field_1772 = class_327()
    val window = class_1041(640, 360)

    fun method_1576() = server
    fun method_22683() = window

    companion object { private val INSTANCE = class_310(); @JvmStatic fun method_1551() = INSTANCE }
}

// Integrated server: tick count and the average time its ticks took
class class_1132 {
    private var ticks = 0; private var nanos = 0L
    /**
     * Times an empty body, so the average stays near zero.
     */
    fun tick() { val t = System.nanoTime(); ticks++; nanos += System.nanoTime() - t }
    fun method_3780() = ticks
    fun method_54832() = if (ticks == 0) 0f else nanos / ticks / 1e6f
}

// Client world, client player and its network handler
class class_638 { var time = 0L; fun method_8510() = time }
class class_746(val field_3944: class_634?)
class class_634

// In-game HUD and its debug (F3) HUD
class class_329 { val debug = class_340(); fun method_53531() = debug }
class class_340 { var shown = false; fun method_53536() = shown }

// Window: scaled width / height
class class_1041(val width: Int, val height: Int) { fun method_4486() = width; fun method_4502() = height }

class class_327
class class_9779

// Draw context: no renderer, keeps what was drawn so the host can show the frame
class class_332 {
    class Text(val text: String, val x: Int, val y: Int, val color: Int)
    val fills = ArrayList<IntArray>(); val texts = ArrayList<Text>()
    fun method_25294(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) { fills += intArrayOf(x1, y1, x2, y2, color) }
    /**
     * Only records the text; renderer, color and shadow are ignored.
     */
    fun method_51433(renderer: class_327, text: String, x: Int, y: Int, color: Int, shadow: Boolean) { texts += Text(text, x, y, color) }
}

// Input: key types
class class_3675 { enum class class_307 { field_1668 } }

// Key binding: pending presses, counted by the host's key events and consumed by method_1436
class class_304(val id: String, type: class_3675.class_307, val code: Int, private val category: class_11900) {
    private var presses = 0
    fun method_1423() = category
    fun method_1436() = if (presses > 0) { presses--; true } else false

    class class_11900 { companion object { val field_62556 = class_11900() } }

    companion object {
        // The game's list of key bindings
        val ALL = ArrayList<class_304>()
        @JvmStatic fun method_1420(code: Int) = ALL.filter { it.code == code }.forEach { it.presses++ }
    }
}

// Plays the host's part for the mod, as Fabric Loader and the Minecraft client would; not in the mod jar.
import com.google.gson.JsonParser
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.*
import org.lwjgl.glfw.GLFW

// The entrypoints of a kind that fabric.mod.json names: as the kotlin adapter does, each object's instance
fun entrypoints(kind: String): List<Any> {
    // The manifest is read from the context class loader's classpath, and !! throws if it is
    // missing.
    val json = Thread.currentThread().contextClassLoader.getResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }
    return json.asJsonObject.getAsJsonObject("entrypoints").getAsJsonArray(kind)
        .map { Class.forName(it.asJsonObject["value"].asString).getField("INSTANCE").get(null) }
}

fun load() {
    // Every main entrypoint runs before any client one.
    entrypoints("main").forEach { (it as ModInitializer).onInitialize() }
    entrypoints("client").forEach { (it as ClientModInitializer).onInitializeClient() }
}

// singleplayer: an integrated server; multiplayer: a world and a player with a network handler; menu: no world
fun enter(mode: String) {
    val mc = class_310.method_1551()
    // Each mode sets all three fields, so switching modes never keeps an earlier server, world or
    // player.
    mc.server = if (mode == "singleplayer") class_1132() else null
    mc.field_1687 = if (mode == "menu") null else class_638()
    mc.field_1724 = if (mode == "menu") null else class_746(class_634())
}

// Client ticks, one every ms milliseconds
fun run(ticks: Int, ms: Long = 50) = repeat(ticks) {
    val mc = class_310.method_1551()
    // The server and world time advance before the end-of-tick listeners see the client.
    mc.server?.tick(); mc.field_1687?.let { it.time++ }
    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc)
    // The sleep is real, so time-based readings see the wall-clock rate: 50 ms gives 20 ticks a
    // second.
    Thread.sleep(ms)
}

fun frame() = class_332().also { HudRenderCallback.EVENT.invoker().onHudRender(it, class_9779()) }

// The texts a frame drew, in rows by their y and columns by their x (6 px a character)
fun show(dc: class_332) {
    println("── frame: ${dc.texts.size} texts ──")
    dc.texts.groupBy { it.y }.toSortedMap().values.forEach { row ->
        val line = StringBuilder()
        // Pads to column x / 6, so text at x = 90 starts at column 15; overlapping texts just
        // follow on.
        row.sortedBy { it.x }.forEach { while (line.length < it.x / 6) line.append(' '); line.append(it.text).append(' ') }
        println(line.trimEnd())
    }
}

fun main(args: Array<String>) {
    load(); enter(args.firstOrNull() ?: "singleplayer")
    run(100); show(frame())
    // One H press is counted, and the single tick lets a listener consume it before the frame.
    class_304.method_1420(GLFW.GLFW_KEY_H); run(1); show(frame())
}

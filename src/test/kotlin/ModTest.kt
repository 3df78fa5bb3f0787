/*
 * These tests drive the mod through the example host. They load its entrypoints, press keys, run
 * client ticks and read back what each HUD frame drew. rows() turns a frame into a map from each
 * drawn text to the texts beside it, and until() ticks one at a time until a check on that map
 * passes. The client is one shared instance, so each test calls enter() first to set its world,
 * player and server.
 */
import aldazo.systemonitering.mod.SYSTEMMONITERING
import aldazo.systemonitering.mod.client.KeyBindings
import aldazo.systemonitering.mod.client.SYSTEMMONITERINGClient
import aldazo.systemonitering.mod.client.SystemMonitorHud
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_746
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW

// The mod's jobs, loaded and driven by the example host as Fabric Loader and the client would
class ModTest {
    /**
     * The mod is loaded once for the class because a second load would register its key bindings
     * and listeners again, and the first test expects exactly one of each.
     */
    companion object { @JvmStatic @BeforeAll fun loadMod() = load() }

    private val mc = class_310.method_1551()

    // Each label drawn, with the value and bar drawn beside it
    private fun rows(): Map<String, List<String>> {
        val t = frame().texts
        // For example, a label at x=10, y=40 maps to the texts at x=100 then x=180 on y=40, which
        // are its value and its bar. A label with nothing at those offsets maps to an empty list,
        // and a text drawn twice keeps only its last row.
        return t.associate { l -> l.text to t.filter { it.y == l.y && (it.x == l.x + 90 || it.x == l.x + 170) }.sortedBy { it.x }.map { it.text } }
    }

    // Client ticks until a frame shows what is wanted
    private fun until(ms: Long = 50, ok: (Map<String, List<String>>) -> Boolean): Map<String, List<String>> {
        val end = System.currentTimeMillis() + 6000
        // fail throws, so the loop ends either by returning a map that passed ok or by failing
        // with the last map as the message. The deadline is checked after each tick, so at least
        // one tick always runs.
        while (true) { run(1, ms); val r = rows(); if (ok(r)) return r; if (System.currentTimeMillis() > end) fail<Unit>("$r") }
    }

    @Test fun `loading runs the entrypoints fabric_mod_json names, registers H with a name and puts the HUD on its events`() {
        assertEquals(listOf(SYSTEMMONITERING), entrypoints("main"))
        assertEquals(listOf(SYSTEMMONITERINGClient), entrypoints("client"))
        val key = class_304.ALL.single { it.id == "key.system-monitering.toggle_hud" }
        assertSame(KeyBindings.TOGGLE_HUD, key); assertEquals(GLFW.GLFW_KEY_H, key.code)
        assertSame(class_304.ALL.single { it.id == "key.system-monitering._init" }.method_1423(), key.method_1423())
        val names = javaClass.getResource("/assets/system-monitering/lang/en_us.json")!!.readText()
        // Every registered binding id must appear in en_us.json as a quoted key followed by a
        // colon.
        class_304.ALL.forEach { assertTrue("\"${it.id}\":" in names, it.id) }
        assertEquals(listOf(SystemMonitorHud), HudRenderCallback.EVENT.listeners)
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners.size)
    }

    @Test fun `the HUD draws nothing once H hides it or while the F3 screen shows, and H shows it again`() {
        enter("menu")
        // A press only counts as pending until a tick consumes it, so each press is followed by
        // one tick with no sleep.
        class_304.method_1420(GLFW.GLFW_KEY_H); run(1, 0)
        frame().let { assertTrue(it.texts.isEmpty() && it.fills.isEmpty()) }
        class_304.method_1420(GLFW.GLFW_KEY_H); run(1, 0)
        assertTrue(frame().texts.isNotEmpty())
        mc.field_1705.debug.shown = true
        // The flag is restored in finally because later tests share the same client.
        try { assertTrue(frame().texts.isEmpty()) } finally { mc.field_1705.debug.shown = false }
    }

    @Test fun `once polled, a frame shows every section and CPU, RAM and JVM as percentages with bars to match`() {
        enter("menu")
        // This waits until Total's value is no longer "--%".
        val r = until { it["Total"]!![0] != "--%" }
        listOf("CPU", "GPU", "MEMORY", "SERVER", "NETWORK", "DISK", "PROCESS").forEach { assertTrue("── $it ──" in r, it) }
        listOf("Total", "RAM", "JVM").forEach {
            val (v, bar) = r[it]!!; val pct = v.removeSuffix("%").toInt()
            // The count of '#' is pct*16/100 truncated, so 50% gives 8 and 99% gives 15.
            assertTrue(bar.matches(Regex("#*-*")) && bar.length == 16, bar); assertEquals(pct * 16 / 100, bar.count { c -> c == '#' })
        }
        listOf("Upload", "Download", "Read", "Write").forEach { assertTrue(r[it]!![0].matches(Regex("\\d+(\\.\\d)? [KM]B/s")), it) }
        assertEquals(ProcessHandle.current().pid().toString(), r["PID"]!![0])
    }

    @Test fun `SERVER shows TPS and MSPT from the integrated server, from world time without one, else Offline`() {
        // No integrated server, a world ticking 10 a second: TPS and MSPT estimated from world time
        enter("multiplayer")
        // A tick every 100 ms advances world time about 10 a second, and the ranges allow for
        // sleep jitter.
        until(100) { (it["TPS"]?.get(0)?.toDoubleOrNull() ?: 0.0) in 8.0..12.0 && it["MSPT"]!![0].removeSuffix(" ms").toDouble() in 80.0..125.0 }
        // This is a player without a network handler.
        mc.field_1724 = class_746(null)
        until { it["Status"] == listOf("Offline") }
        // The integrated server ticking 40 a second: TPS held at 20, MSPT its own average
        enter("singleplayer")
        // With a tick every 25 ms, TPS must read 20.0 with a full 10-character bar, and MSPT must
        // equal the server's own average to one decimal.
        until(25) { it["TPS"] == listOf("20.0", "##########") && it["MSPT"] == listOf("%.1f ms".format(mc.method_1576()!!.method_54832())) }
        enter("menu")
        until { it["Status"] == listOf("Offline") && "TPS" !in it }
    }
}

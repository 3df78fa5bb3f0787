/*
 * Draws a full-screen system-monitor overlay on the client HUD. A background daemon thread samples
 * hardware through OSHI and reads game tick rates. start() waits two seconds and probes the CPU,
 * the first GPU and the network and disk baselines on that thread. It then schedules poll() every
 * 1.5 s for OSHI counters and nvidia-smi, and tick() every 1 s for TPS, MSPT and JVM heap. Those
 * tasks write into Cell objects and the serverOnline flag, which onHudRender reads on the render
 * thread each frame, skipping rows whose cell text is empty.
 */
package aldazo.systemonitering.mod.client

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_9779

import oshi.SystemInfo
import oshi.hardware.CentralProcessor
import oshi.hardware.HardwareAbstractionLayer

@Environment(EnvType.CLIENT)
object SystemMonitorHud : HudRenderCallback {

    var visible = true

    private const val BG = 0xD0_102030.toInt()
    private const val HEADER = 0xFF_FFAA00.toInt()
    private const val WHITE = 0xFF_FFFFFF.toInt()
    private const val GREEN = 0xFF_55FF55.toInt()
    private const val YELLOW = 0xFF_FFFF55.toInt()
    private const val RED = 0xFF_FF5555.toInt()
    private const val GRAY = 0xFF_888888.toInt()

    /**
     * Set only after start()'s probe completes without throwing; poll() returns early until then,
     * so OSHI baselines exist before any delta is taken.
     */
    private val ready = AtomicBoolean(false)
    private val pidStr = ProcessHandle.current().pid().toString()

    // ── Display cells ──
    private val cCpu = Cell("--%", GRAY);    private val bCpu = Cell("", GRAY)
    /**
     * Each c-prefixed cell holds a value and its color, and each b-prefixed cell holds only a hash
     * bar. cellRow draws the bar in the paired value cell's color, so a bar cell's own color is
     * never read.
     */
    private val cCpuVen = Cell("", GRAY);    private val cFreq = Cell("", GRAY)
    /**
     * Placeholder until start() fills the GPU fields; it becomes N/A when no card is listed or the
     * probe throws.
     */
    private val cGpu = Cell("Detecting...", WHITE)
    private val cGpuVen = Cell("", WHITE)
    private val cGpuUtil = Cell("", GRAY);   private val bGpuUtil = Cell("", GRAY)
    private val cGpuMem = Cell("", WHITE);   private val cGpuDrv = Cell("", WHITE)
    private val cRam = Cell("--%", GRAY);    private val bRam = Cell("", GRAY)
    private val cMem = Cell("", WHITE)
    private val cJvm = Cell("--%", GRAY);    private val bJvm = Cell("", GRAY)
    private val cTps = Cell("--", GRAY);     private val bTps = Cell("", GRAY)
    private val cMsp = Cell("-- ms", GRAY)
    private val cUp = Cell("0 KB/s", GREEN); private val cDown = Cell("0 KB/s", GREEN)
    private val cRd = Cell("0 KB/s", WHITE); private val cWr = Cell("0 KB/s", WHITE)
    private val cThr = Cell("0", GRAY)

    // ── Tick server metrics ──
    private val serverOnline = AtomicBoolean(false)
    /**
     * Previous wall-clock time and server tick counter for the integrated-server TPS estimate; a
     * zero lastTickAt means no sample yet, so the next tick only records a baseline.
     */
    private var lastTickAt = 0L; private var lastTickCount = 0L

    // ── Poll state ──
    private var hal: HardwareAbstractionLayer? = null
    private var proc: CentralProcessor? = null
    private var prevCpuTicks: LongArray? = null
    private var prevCoreTicks: Array<LongArray>? = null
    /**
     * Cumulative byte totals summed over all interfaces and disks at the previous poll; poll()
     * subtracts them to get per-interval deltas.
     */
    private var prevNetSent = 0L; private var prevNetRecv = 0L
    private var prevDiskRead = 0L; private var prevDiskWrite = 0L

    /**
     * Set only when the first GPU's vendor or name mentions nvidia or geforce; null disables GPU
     * utilization polling.
     */
    private var nvidiaSmi: String? = null
    /**
     * Consecutive nvidia-smi failures; reset to 0 on a valid reading, and at 3 the tool is dropped
     * for good.
     */
    private var smiFails = 0

    /**
     * One thread runs the setup task, poll and tick, so they never run at the same time and need
     * no locking among themselves.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "sysmon-poll").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    fun start() {
        // Set before SystemInfo is created so OSHI's WMI queries use this short timeout.
        System.setProperty("oshi.util.wmi.timeout", "1")
        // Setup runs 2 s later on the poll thread, keeping OSHI's hardware enumeration off the
        // caller.
        exec.schedule({
            try {
                val si = SystemInfo()
                // These first snapshots are the baseline for poll()'s first CPU load reading.
                hal = si.hardware; proc = hal!!.processor; prevCpuTicks = proc!!.systemCpuLoadTicks
                prevCoreTicks = proc!!.processorCpuLoadTicks

                val idv = proc!!.processorIdentifier.vendor.trim()
                // Matching ignores case, so for example GenuineIntel shows as Intel; other
                // non-empty vendors are cut to 26 characters.
                cCpuVen.text.set(when {
                    idv.contains("intel", true) -> "Intel"
                    idv.contains("amd", true) -> "AMD"
                    idv.isNotEmpty() -> idv.take(26)
                    else -> "Unknown"
                })

                // Only the first graphics card is read; an exception here falls back to N/A
                // without aborting the rest of setup.
                try {
                    val g = hal!!.graphicsCards
                    if (g.isNotEmpty()) {
                        val f = g[0]
                        cGpu.text.set(f.name.trim().take(28).ifEmpty { "Unknown" })
                        cGpuVen.text.set(f.vendor.trim().take(26).ifEmpty { "Unknown" })
                        val id = "${f.vendor} ${f.name}".lowercase()
                        if ("nvidia" in id || "geforce" in id) nvidiaSmi = findNvidiaSmi()
                        // vRam is in bytes, so shifting right by 20 gives whole MiB: 8589934592
                        // becomes 8192, which fmtMem shows as 8.0 GB. A value of zero shows
                        // Shared.
                        val vr = f.vRam shr 20
                        cGpuMem.text.set(if (vr > 0) fmtMem(vr) else "Shared")
                        cGpuDrv.text.set(f.versionInfo?.trim()?.ifEmpty { "Unknown" }?.take(26) ?: "Unknown")
                    } else { cGpu.text.set("N/A"); cGpuVen.text.set(""); cGpuMem.text.set(""); cGpuDrv.text.set("") }
                } catch (_: Exception) { cGpu.text.set("N/A"); cGpuVen.text.set(""); cGpuMem.text.set(""); cGpuDrv.text.set("") }

                // Baselines make the first poll report traffic since setup rather than the
                // counters' full totals.
                val nets = hal!!.networkIFs; prevNetSent = nets.sumOf { it.bytesSent }; prevNetRecv = nets.sumOf { it.bytesRecv }
                val disks = hal!!.diskStores; prevDiskRead = disks.sumOf { it.readBytes }; prevDiskWrite = disks.sumOf { it.writeBytes }

                // Reached only if nothing above threw; otherwise poll() stays inert, though the
                // schedules below are still registered.
                ready.set(true)
            } catch (_: Exception) {}

            // Registered outside the try, so tick() runs even when the OSHI probe fails.
            exec.scheduleAtFixedRate({ poll() }, 1500, 1500, TimeUnit.MILLISECONDS)
            exec.scheduleAtFixedRate({ tick() }, 1000, 1000, TimeUnit.MILLISECONDS)
        }, 2000, TimeUnit.MILLISECONDS)
    }

    // ── Tick: server TPS/MSPT + JVM ────────────────────────────────────────────

    private var lastWorldAt = 0L; private var lastWorldTime = 0L

    /**
     * With an integrated server, tick() reads MSPT directly and derives TPS from the server tick
     * counter. Otherwise it estimates TPS from world-time advance when a world, a player and
     * player.field_3944 exist. It then updates JVM heap usage; any exception silently ends that
     * run.
     */
    private fun tick() {
        try {
            val mc = class_310.method_1551()
            val s = mc.method_1576()
            if (s != null) {
                serverOnline.set(true)
                // Singleplayer: MSPT read from the integrated server
                val mspt = s.method_54832()
                cMsp.text.set("${fmt1(mspt)} ms")
                // Below 30 ms is green, below 50 yellow, otherwise red.
                cMsp.color.set(if (mspt < 30f) GREEN else if (mspt < 50f) YELLOW else RED)

                // TPS derived from actual wall-clock time (not assumed 50ms/tick)
                val n = System.currentTimeMillis(); val tc = s.method_3780().toLong()
                if (lastTickAt != 0L) {
                    // For example, 20 ticks over 1.02 s gives 19.6 TPS; coerceIn caps the result
                    // at 20.
                    val dt = (n - lastTickAt) / 1000.0
                    if (dt > 0) {
                        val tps = ((tc - lastTickCount) / dt).coerceIn(0.0, 20.0)
                        cTps.text.set(fmt1(tps)); cTps.color.set(if (tps >= 19) GREEN else if (tps >= 15) YELLOW else RED)
                        // tps×5 maps 0–20 onto 0–100 for a 10-wide bar: 19.6 → 98 → 9 hashes.
                        bTps.text.set(hashBar((tps * 5).toInt(), 10))
                    }
                }
                lastTickAt = n; lastTickCount = tc
            } else {
                // Clearing the baseline means a later return to an integrated server first
                // records, rather than computes, TPS.
                lastTickAt = 0L; lastTickCount = 0L
                val w = mc.field_1687
                val player = mc.field_1724
                if (w != null && player != null) {
                    if (player.field_3944 != null) {
                        serverOnline.set(true)
                        val n = System.currentTimeMillis()
                        val wt = w.method_8510() // world time advances 1 per tick on server
                        if (lastWorldAt != 0L) {
                            val dms = n - lastWorldAt // wall-clock ms since last tick
                            val dtk = wt - lastWorldTime // world time ticks elapsed
                            // Samples with no elapsed time, gaps over 5 s, or no world-time
                            // advance are ignored, leaving the previous values on screen.
                            if (dms in 1..5000 && dtk > 0) {
                                // For example, 40 world ticks over 2000 ms gives 20.0 TPS.
                                val tps = (dtk * 1000.0 / dms).coerceIn(0.0, 20.0)
                                cTps.text.set(fmt1(tps))
                                cTps.color.set(if (tps >= 19) GREEN else if (tps >= 15) YELLOW else RED)
                                bTps.text.set(hashBar((tps * 5).toInt(), 10))
                                // Derived as 1000 / TPS, so 20 TPS gives 50.0 ms; the 0.1 floor
                                // keeps the division finite.
                                val estMspt = 1000.0 / tps.coerceAtLeast(0.1)
                                cMsp.text.set("${fmt1(estMspt)} ms")
                                cMsp.color.set(if (estMspt < 30) GREEN else if (estMspt < 50) YELLOW else RED)
                            }
                        }
                        // Updated even when the sample was rejected, so each comparison covers
                        // only the latest interval.
                        lastWorldAt = n; lastWorldTime = wt
                    } else serverOnline.set(false)
                } else serverOnline.set(false)
            }
            val rt = Runtime.getRuntime()
            // Used and maximum heap in MiB, with the maximum floored at 1 to avoid dividing by
            // zero; 1536 of 4096 MiB gives 37%.
            val usedMb = (rt.totalMemory() - rt.freeMemory()) shr 20
            val maxMb = (rt.maxMemory() shr 20).coerceAtLeast(1)
            val jvmPct = (usedMb * 100 / maxMb).toInt().coerceIn(0, 100)
            cJvm.text.set("$jvmPct%")
            cJvm.color.set(pctColor(jvmPct))
            bJvm.text.set(hashBar(jvmPct))
        } catch (_: Exception) {}
    }

    // ── Poll: OSHI in background ───────────────────────────────────────────────

    private fun poll() {
        if (!ready.get()) return
        val h = hal ?: return; val p = proc ?: return
        try {
            val ct = p.systemCpuLoadTicks
            // OSHI returns load as a 0–1 fraction of the tick delta since the previous poll; it is
            // scaled to a whole percent.
            val cpu = (p.getSystemCpuLoadBetweenTicks(prevCpuTicks) * 100).toInt().coerceIn(0, 100)
            prevCpuTicks = ct; val cp = p.processorCpuLoadTicks; p.getProcessorCpuLoadBetweenTicks(prevCoreTicks); prevCoreTicks = cp
            cCpu.text.set("$cpu%"); cCpu.color.set(pctColor(cpu)); bCpu.text.set(hashBar(cpu))
            // currentFreq holds per-core hertz and the highest is shown, e.g. 3600000000 → 3600
            // MHz. An empty array or 0 hides the Freq row.
            val frq = p.currentFreq.maxOrNull()?.let { (it / 1_000_000).toInt() } ?: 0
            cFreq.text.set(if (frq > 0) "$frq MHz" else "")

            val m = h.memory; val u = m.total - m.available; val t = m.total
            // Used RAM is total minus available, so 10 of 16 GiB gives 62%. A zero total throws,
            // and the outer catch skips the rest of this poll.
            val ramPct = (u * 100 / t).toInt().coerceIn(0, 100)
            cRam.text.set("$ramPct%"); cRam.color.set(pctColor(ramPct)); bRam.text.set(hashBar(ramPct))
            cMem.text.set("${fmtMem(u shr 20)} / ${fmtMem(t shr 20)}")

            val ns = h.networkIFs; val sn = ns.sumOf { it.bytesSent }; val rn = ns.sumOf { it.bytesRecv }
            // Bytes since the last poll (1.5 s) times 2/3 give bytes per second, and shr 10 gives
            // KB/s: 3 MiB per interval → 2048 KB/s → 2.0 MB/s.
            cUp.text.set(fmtSpeed(((sn - prevNetSent) * 2 / 3) shr 10))
            cDown.text.set(fmtSpeed(((rn - prevNetRecv) * 2 / 3) shr 10))
            prevNetSent = sn; prevNetRecv = rn

            val d = h.diskStores; val rdn = d.sumOf { it.readBytes }; val wtn = d.sumOf { it.writeBytes }
            // Dividing by 1536 (1.5 × 1024) performs the same per-second KB conversion as the
            // network rows.
            cRd.text.set(fmtSpeed((rdn - prevDiskRead) / 1536)); cWr.text.set(fmtSpeed((wtn - prevDiskWrite) / 1536))
            prevDiskRead = rdn; prevDiskWrite = wtn
            cThr.text.set(Thread.activeCount().toString())

            nvidiaSmi?.let {
                try {
                    // Launches nvidia-smi on every poll, blocks until it exits, and keeps only the
                    // first output line's first comma field, e.g. "42" → 42%.
                    val line = ProcessBuilder(it, "--query-gpu=utilization.gpu", "--format=csv=noheader,nounits")
                        .start().let { pr ->
                            pr.inputStream.bufferedReader().readLine()?.trim().also { pr.waitFor() }
                        }
                    val v = line?.split(",")?.firstOrNull()?.trim()?.toIntOrNull()
                    if (v != null && v in 0..100) { cGpuUtil.text.set("$v%"); cGpuUtil.color.set(pctColor(v)); bGpuUtil.text.set(hashBar(v)); smiFails = 0 }
                    else throw IllegalStateException("bad nvidia-smi output")
                } catch (_: Exception) {
                    // Three failures in a row clear nvidiaSmi, which stops further launches and
                    // empties the text so the Usage row disappears.
                    smiFails++
                    if (smiFails >= 3) { nvidiaSmi = null; cGpuUtil.text.set("") }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns the first existing path from the list, otherwise the bare command name, which
     * ProcessBuilder resolves through PATH.
     */
    private fun findNvidiaSmi(): String {
        for (p in arrayOf("C:\\Windows\\System32\\nvidia-smi.exe",
            "C:\\Program Files\\NVIDIA Corporation\\NVSMI\\nvidia-smi.exe"))
            if (File(p).isFile) return p
        return "nvidia-smi"
    }

    fun toggle() { visible = !visible }

    // ── Formatting ─────────────────────────────────────────────────────────────

    private fun fmt1(v: Number): String = "%.1f".format(v.toDouble())

    /**
     * At width 16, 62% gives 9 hashes and 7 dashes; out-of-range percentages clamp to an all-dash
     * or all-hash bar.
     */
    private fun hashBar(pct: Int, width: Int = 16): String {
        val f = (pct * width / 100).coerceIn(0, width)
        return "#".repeat(f) + "-".repeat(width - f)
    }

    /**
     * Input is MiB: 1536 → 1.5 GB, 512 → 512 MB.
     */
    private fun fmtMem(mb: Long): String =
        if (mb >= 1024) "${fmt1(mb / 1024.0)} GB" else "$mb MB"

    /**
     * Negative deltas, such as after a counter drops, fall through to 0 KB/s.
     */
    private fun fmtSpeed(kbps: Long): String = when {
        kbps >= 1024 -> "${fmt1(kbps / 1024.0)} MB/s"
        kbps >= 1 -> "$kbps KB/s"
        else -> "0 KB/s"
    }

    /**
     * Used for every percentage cell: under 50 green, 50–79 yellow, 80 and up red.
     */
    private fun pctColor(v: Int): Int = when {
        v < 50 -> GREEN
        v < 80 -> YELLOW
        else -> RED
    }

    // ── HUD render ─────────────────────────────────────────────────────────────

    override fun onHudRender(dc: class_332, tc: class_9779) {
        if (!visible) return
        val c = class_310.method_1551() ?: return
        if (c.field_1705.method_53531().method_53536()) return
        val tr = c.field_1772
        val sw = c.method_22683().method_4486(); val sh = c.method_22683().method_4502()
        // BG fills the whole scaled screen behind both columns; the right column starts 20 px past
        // mid-screen.
        dc.method_25294(0, 0, sw, sh, BG)
        // ly and ry advance independently: each row adds 11, and each section adds 3 plus 13 for
        // its title.
        val xL = 20; val xR = sw / 2 + 20; var ly = 12; var ry = 12

        // LEFT: SYSTEM (CPU + GPU + Memory + Server)
        title(dc, tr, xL, ly, "CPU"); ly += 13
        ly = cellRow(dc, tr, xL, ly, "Total", cCpu, bCpu)
        if (cFreq.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "Freq", cFreq)
        if (cCpuVen.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "Vendor", cCpuVen)

        ly += 3; title(dc, tr, xL, ly, "GPU"); ly += 13
        ly = cellRow(dc, tr, xL, ly, "Model", cGpu)
        if (cGpuUtil.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "Usage", cGpuUtil, bGpuUtil)
        if (cGpuVen.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "Vendor", cGpuVen)
        if (cGpuMem.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "VRAM", cGpuMem)
        if (cGpuDrv.text.get().isNotEmpty()) ly = cellRow(dc, tr, xL, ly, "Driver", cGpuDrv)

        ly += 3; title(dc, tr, xL, ly, "MEMORY"); ly += 13
        ly = cellRow(dc, tr, xL, ly, "RAM", cRam, bRam)
        ly = cellRow(dc, tr, xL, ly, "Used", cMem)
        ly = cellRow(dc, tr, xL, ly, "JVM", cJvm, bJvm)

        ly += 3; title(dc, tr, xL, ly, "SERVER"); ly += 13
        // Reads the flag tick() maintains; without a server, only an Offline row is drawn.
        if (serverOnline.get()) {
            ly = cellRow(dc, tr, xL, ly, "TPS", cTps, bTps)
            ly = cellRow(dc, tr, xL, ly, "MSPT", cMsp)
        } else {
            ly = plainRow(dc, tr, xL, ly, "Status", "Offline", GRAY)
        }

        // RIGHT: INFO (Network + Disk + Process)
        title(dc, tr, xR, ry, "NETWORK"); ry += 13
        ry = cellRow(dc, tr, xR, ry, "Upload", cUp)
        ry = cellRow(dc, tr, xR, ry, "Download", cDown)

        ry += 3; title(dc, tr, xR, ry, "DISK"); ry += 13
        ry = cellRow(dc, tr, xR, ry, "Read", cRd)
        ry = cellRow(dc, tr, xR, ry, "Write", cWr)

        ry += 3; title(dc, tr, xR, ry, "PROCESS"); ry += 13
        ry = plainRow(dc, tr, xR, ry, "PID", pidStr, GRAY)
        cellRow(dc, tr, xR, ry, "Threads", cThr)
    }

    private fun title(dc: class_332, tr: class_327, x: Int, y: Int, s: String) {
        dc.method_51433(tr, "── $s ──", x, y, HEADER, false)
    }

    /**
     * Draws the label at x, the value at x+90 and an optional bar at x+170 in the value's color,
     * then returns the next row's y.
     */
    private fun cellRow(dc: class_332, tr: class_327, x: Int, y: Int, label: String, cell: Cell, bar: Cell? = null): Int {
        dc.method_51433(tr, label, x, y, GRAY, false)
        dc.method_51433(tr, cell.text.get(), x + 90, y, cell.color.get(), false)
        if (bar != null && bar.text.get().isNotEmpty())
            dc.method_51433(tr, bar.text.get(), x + 170, y, cell.color.get(), false)
        return y + 11
    }

    private fun plainRow(dc: class_332, tr: class_327, x: Int, y: Int, label: String, value: String, color: Int): Int {
        dc.method_51433(tr, label, x, y, GRAY, false)
        dc.method_51433(tr, value, x + 90, y, color, false)
        return y + 11
    }

    // ── Cell ───────────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT) private class Cell(defaultText: String, defaultColor: Int) {
        /**
         * The poll thread writes these and the render thread reads them without locks. Text and
         * color are set separately, so one frame may pair new text with the previous color.
         */
        val text = AtomicReference(defaultText)
        val color = AtomicInteger(defaultColor)
    }
}

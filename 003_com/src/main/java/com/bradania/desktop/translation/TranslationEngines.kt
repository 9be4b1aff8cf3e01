package com.bradania.desktop.translation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.management.ManagementFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks the translation engine (Vulkan, then CPU, then the legacy build), remembers the ones that
 * have stopped this machine, and keeps a notice of a run that stopped mid-step, persisted across runs.
 */
object TranslationEngines {
    private const val TAG = "BradaniaEngine"

    /** An engine that was set aside, during which step, when, and why. Persisted so the record
     *  survives a run that takes the VM down with it. */
    data class Stopped(val engine: Engine, val step: String, val at: String, val why: Stop)

    /** Whether the running CPU can run the engine library. Detected once and cached; unknown counts
     *  as no. */
    private val detectedAvx2: Boolean by lazy { ((if (DesktopPlatform.os == DesktopPlatform.Os.LINUX) linuxCpuFlags() ?: hotSpotAvx2() else hotSpotAvx2() ?: windowsAvx2()) ?: false).also { answer: Boolean ->
        Log.i(TAG, "AVX2: $answer")
    } }

    /** Override of the CPU check, so the recovery and bind paths can branch without probing the
     *  host CPU. */
    @Volatile
    internal var cpuCheckOverride: Boolean? = null

    /** Whether the running CPU supports the engine library's vector instruction set; the override
     *  wins over detection. */
    val cpuSupportsAvx2: Boolean get() = cpuCheckOverride ?: detectedAvx2

    /** Asks the HotSpot VM which AVX level it uses; null when the option cannot be read. */
    private fun hotSpotAvx2(): Boolean? = try {
        val bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
        // UseAVX of 2 or more means the VM itself uses AVX2. A value of 1 or 0 answers false, not
        // null.
        bean.getVMOption("UseAVX").value.toInt() >= 2
    } catch (_: Throwable) { null }

    /** Windows answers straight: IsProcessorFeaturePresent(PF_AVX2_INSTRUCTIONS_AVAILABLE=40) from
     *  kernel32. Null off Windows or when the call fails. */
    private const val PF_AVX2_INSTRUCTIONS_AVAILABLE = 40

    private fun windowsAvx2(): Boolean? {
        // Returns null off Windows, so the null falls through to the final false.
        if (DesktopPlatform.os != DesktopPlatform.Os.WINDOWS) return null
        return try {
            val kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global())
            val linker = Linker.nativeLinker()
            val presentAddr = kernel32.find("IsProcessorFeaturePresent").orElseThrow()
            val isFeaturePresent = linker.downcallHandle(
                presentAddr,
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
            )
            (isFeaturePresent.invokeWithArguments(PF_AVX2_INSTRUCTIONS_AVAILABLE) as Int) != 0
        } catch (_: Throwable) { null }
    }

    /** /proc/cpuinfo names the CPU's actual flags: every flags line must hold the engine library's flag set
     *  for the CPU to run the build. Null when the file cannot be read or no flags line is found. */
    private fun linuxCpuFlags(): Boolean? = (try { File("/proc/cpuinfo").readText() } catch (_: Throwable) { null })?.let { cpuinfoHasEngineFlags(it) }

    /** The CPU flags the engine library needs. */
    internal val ENGINE_CPU_FLAGS = setOf("avx2", "fma", "f16c", "bmi2")
    private val WHITESPACE = Regex("\\s+")

    /** Verdict over a /proc/cpuinfo's flags lines: true when every one holds [ENGINE_CPU_FLAGS],
     *  null when there is no flags line. */
    internal fun cpuinfoHasEngineFlags(cpuinfo: String): Boolean? {
        // Keeps only lines whose key before ':' is exactly "flags". Splitting on whitespace turns
        // "flags : avx2 fma" into the set {avx2, fma}.
        val lines = cpuinfo.lineSequence().filter { it.substringBefore(':').trim() == "flags" }.map { line -> WHITESPACE.split(line.substringAfter(':').trim()).toSet() }.toList()
        // Every flags line (one per logical CPU) must hold all four flags, so one lacking core
        // makes the verdict false.
        return if (lines.isEmpty()) null else lines.all { it.containsAll(ENGINE_CPU_FLAGS) }
    }

    /** Least physical memory the local engine needs: 7 GiB. */
    const val MINIMUM_MEMORY_BYTES = 7L * 1024 * 1024 * 1024

    /** Whether the machine has at least [MINIMUM_MEMORY_BYTES] of physical memory. */
    fun hasEnoughMemory(): Boolean = TranslationModelStore.physicalMemoryBytes() >= MINIMUM_MEMORY_BYTES

    private val directory get() = File(DesktopPlatform.dataDir, "translation")
    private val runningFile get() = File(directory, "engine-running.json")
    private val stateFile get() = File(directory, "engine-state.json")

    /** Reads the persisted state and folds in a run that never ended: an engine named in [running]
     *  is recorded as crashed and returned as the second value. Pure over the two files. */
    internal fun readStops(state: File, running: File): Pair<LinkedHashMap<Engine, Stopped>, Stopped?> {
        val out = linkedMapOf<Engine, Stopped>()
        try {
            val list = JSONObject(state.readText()).optJSONArray("stopped")
            if (list != null) {
                for (i in 0 until list.length()) {
                    val row = list.getJSONObject(i)
                    // Rows naming an unknown engine are dropped. A later row for the same engine
                    // replaces an earlier one.
                    val engine = Engine.of(row.optString("engine")) ?: continue
                    out[engine] = Stopped(engine, row.optString("step"), row.optString("at"), Stop.of(row.optString("why")))
                }
            }
        } catch (_: Throwable) {}
        val crashed = try { JSONObject(running.readText()) } catch (_: Throwable) { null }
            ?.let { Engine.of(it.optString("engine"))?.let { engine ->
                Stopped(engine, it.optString("step"), it.optString("at"), Stop.CRASHED)
            } }
        if (crashed == null) return out to null
        // A crash replaces any older record of the same engine, so its step and time are the
        // latest.
        out[crashed.engine] = crashed
        return out to crashed
    }

    private val stops by lazy {
        readStops(stateFile, runningFile).let { (out, crashed) ->
            if (crashed != null) {
                // Set before save(out), so the persisted "notice" field names the crashed engine.
                notice = crashed
                Log.w(TAG, "the last run ended inside ${crashed.engine.wire}/${crashed.step}; ${crashed.engine.wire} is set aside")
                // The marker is deleted only after the crash is folded into the map, and the map
                // is then saved, so the set-aside engine survives even if this run ends before any
                // other save.
                runningFile.delete()
                save(out)
            }
            out
        }
    }

    /** The engine that did not survive the last run. Cleared by [retry]. */
    var notice by mutableStateOf<Stopped?>(null)
        private set

    /** A snapshot of what stands set aside, and why. */
    @get:Synchronized
    val stopped: Map<Engine, Stopped> get() = HashMap(stops)

    /** Sets an engine aside and persists it; a chosen engine that is set aside is unchosen. */
    @Synchronized
    fun setAside(engine: Engine, step: String, why: Stop) {
        // The timestamp is an ISO-8601 instant string, matching the "at" written into the running
        // marker.
        stops[engine] = Stopped(engine, step, java.time.Instant.now().toString(), why)
        save(stops)
        // Unchoosing forces the next choose() to pick again, skipping this engine.
        if (chosen == engine) chosen = null
    }

    /** Clears the notice and, with [all], every set-aside engine; the next [choose] picks again. */
    @Synchronized
    fun retry(all: Boolean) {
        notice = null
        // Without all, only the notice is cleared; the engines stay set aside.
        if (all) stops.clear()
        save(stops)
        chosen = null
    }

    /** An engine forced from outside, by system property or environment variable. */
    val forced: Engine?
        get() = (System.getProperty("bradania.llamaEngine") ?: System.getenv("BRADANIA_LLAMA_ENGINE"))?.let { Engine.of(it) }

    @Volatile
    var chosen: Engine? = null
        private set
    @Volatile
    var devices: List<LlamaNative.DeviceInfo> = emptyList()
        private set

    /** Picks the engine and binds it. Synchronized and idempotent while the bound library is the
     *  chosen engine's. The engine log is started when an engine binds. */
    @Synchronized
    fun choose(): Engine? {
        // Returns early only while the bound library is still this engine's. If another path
        // rebinds the native library, the next call picks again.
        chosen?.let { if (LlamaNative.current?.library == it.library) return it }
        // Without the vector flags no engine, not even the legacy build, is tried; the caller gets
        // null.
        if (!cpuSupportsAvx2) return null
        val stopped = stops
        val forced = this.forced
        for (engine in listOf(Engine.VULKAN, Engine.CPU)) {
            // A forced engine narrows the loop to itself. A forced engine that is set aside or has
            // no library file ends with no engine.
            if (forced != null && engine != forced) continue
            if (engine in stopped) continue
            if (LlamaNative.file(engine.library) == null) continue
            val ok = guarded(engine, "devices") {
                if (!LlamaNative.use(engine.library)) return@guarded false
                devices = (0 until LlamaNative.deviceCount()).mapNotNull { LlamaNative.deviceInfo(it) }
                // The Vulkan engine counts only when a GPU device is listed. A CPU-only device
                // list sends the loop on to the CPU engine.
                engine == Engine.CPU || devices.any { it.isGpu }
            }
            if (ok) {
                chosen = engine
                startLog()
                Log.i(TAG, "engine ${engine.wire}: ${devices.joinToString { "${it.name} (${it.type}, ${it.memoryTotal shr 20} MB)" }}")
                return engine
            }
        }
        // A forced Vulkan or CPU engine never falls through to the legacy build. Only an unforced
        // run or a forced legacy run reaches it.
        if (forced != null && forced != Engine.LEGACY) return null
        if (Engine.LEGACY !in stopped && LlamaNative.use(LlamaNative.Library.LEGACY)) {
            chosen = Engine.LEGACY
            startLog()
            return chosen
        }
        return null
    }

    /* A Vulkan engine that binds a device can still lack room to hold the model: one fallback
     * to the CPU engine, for this session only. No-op on a forced engine or when the chosen
     * engine is not Vulkan. */
    @Synchronized
    fun fallBack(): Boolean {
        if (chosen != Engine.VULKAN || forced != null) return false
        // The CPU engine is bound here directly, without a guarded step, and is skipped when it is
        // already set aside.
        if (Engine.CPU in stops || LlamaNative.file(Engine.CPU.library) == null || !LlamaNative.use(Engine.CPU.library)) return false
        Log.w(TAG, "the Vulkan engine could not hold the model; falling back to the CPU engine")
        chosen = Engine.CPU
        devices = try { (0 until LlamaNative.deviceCount()).mapNotNull { LlamaNative.deviceInfo(it) } } catch (e: Throwable) { emptyList() }
        // The log was opened against the Vulkan library, so it is pointed again at the file for
        // the newly bound CPU library.
        if (logging) try { LlamaNative.logToFile(logFile) } catch (e: Throwable) {}
        return true
    }

    /** The CPU engine gets no GPU layers, whatever was requested. */
    fun gpuLayers(requested: Int): Int = if (chosen == Engine.CPU) 0 else requested

    /** The engine's log file. */
    private val logFile get() = File(directory, "llama.log")

    /** The log is started once per run and rolled over to one older generation past the limit. */
    private var logging = false
    private const val LOG_LIMIT_BYTES = 2L * 1024 * 1024

    @Synchronized
    private fun startLog() {
        if (logging) return
        // Set before the attempt, so a failed start is not retried in the same run.
        logging = true
        try {
            directory.mkdirs()
            val file = logFile
            // Rolls over once at startup only. A log past 2 MiB becomes llama.log.1, replacing any
            // older generation, so at most two files remain.
            if (file.length() > LOG_LIMIT_BYTES) {
                val old = File(directory, "llama.log.1")
                old.delete()
                file.renameTo(old)
            }
            val session = buildString {
                appendLine(
                    "== ${java.time.Instant.now()} engine ${chosen?.wire} (${LlamaNative.current?.file?.name}), " +
                        "api ${LlamaNative.current?.api}, AVX2 $cpuSupportsAvx2, memory ${TranslationModelStore.physicalMemoryBytes() shr 20} MB",
                )
                // A failing system-info call leaves an indented blank line instead of losing the
                // session header.
                appendLine("   ${try { LlamaNative.systemInfo() } catch (_: Throwable) { "" }}")
                for (device in devices) appendLine("   device ${device.index}: type ${device.type} ${device.name} \u2014 ${device.description}, ${device.memoryFree shr 20} / ${device.memoryTotal shr 20} MB free")
            }
            file.appendText(session)
            LlamaNative.logToFile(file)
        } catch (e: Throwable) {
            Log.w(TAG, "no engine log: ${e.message}")
        }
    }

    /** Why an engine was set aside: the run crashed, or it produced garbled output. [CRASHED] is
     *  also the default for an unknown or missing wire value. */
    enum class Stop(val wire: String) {
        CRASHED("crashed"), GARBLED("garbled");
        /**
         * Any wire value other than "garbled", including empty, reads back as CRASHED.
         */
        companion object { fun of(wire: String?) = entries.firstOrNull { it.wire == wire } ?: CRASHED }
    }

    private fun save(stops: Map<Engine, Stopped>) {
        try {
            directory.mkdirs()
            val list = JSONArray()
            stops.values.forEach { list.put(JSONObject()
                .put("engine", it.engine.wire)
                .put("step", it.step)
                .put("at", it.at)
                .put("why", it.why.wire)) }
            // The whole state is rewritten on every save. Failures are only logged, so in-memory
            // state can run ahead of disk.
            stateFile.writeText(JSONObject()
                .put("stopped", list)
                .put("notice", notice?.engine?.wire.orEmpty())
                .toString(2))
        } catch (e: Throwable) {
            Log.w(TAG, "engine state not saved: ${e.message}")
        }
    }

    /** Runs a native step with a marker on disk naming the engine and the step, so a run that never
     *  returns is found at the next start and the engine is set aside. The marker is deleted once
     *  the step returns or throws. */
    fun <T> guarded(engine: Engine, step: String, block: () -> T): T {
        // Touching the lazy state first folds in any marker from the previous run before this step
        // writes its own marker, which would otherwise be read as a crash.
        stops
        try {
            directory.mkdirs()
            runningFile.writeText(JSONObject()
                .put("engine", engine.wire)
                .put("step", step)
                .put("at", java.time.Instant.now().toString())
                .put("pid", ProcessHandle.current().pid())
                .toString())
        } catch (e: Throwable) {}
        try {
            // The finally block removes the marker on return or throw. Only a run that dies inside
            // the block leaves it behind.
            return block()
        } finally {
            runningFile.delete()
        }
    }

    enum class Engine(val library: LlamaNative.Library, val wire: String) {
        VULKAN(LlamaNative.Library.VULKAN, "vulkan"),
        CPU(LlamaNative.Library.CPU, "cpu"),
        LEGACY(LlamaNative.Library.LEGACY, "legacy");
        companion object { fun of(wire: String?) = entries.firstOrNull { it.wire == wire } }
    }
}

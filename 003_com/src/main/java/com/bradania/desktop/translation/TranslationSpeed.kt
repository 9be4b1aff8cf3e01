package com.bradania.desktop.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.translation.LlamaTranslator
import com.bradania.mendeley.translation.TranslationSpeedCheck
import java.io.File
import kotlinx.coroutines.launch

/** Runs the speed check and puts the answer where [TranslationTiers] will find it.
 *
 *  The run loads the real engine, so it goes through [alone] to have the translator to itself. */
internal object TranslationSpeed {

    /** Idle, measuring, or the outcome of the last run, for the settings page. */
    sealed interface State {
        data object Idle : State
        data object Measuring : State
        data class Done(val measurement: TranslationSpeedCheck.Measurement) : State
        data class Failed(val why: String) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    /** Where background measurements run. */
    private val background = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    /** Runs the given work with the translator to itself. Replaceable within the module. */
    internal var alone: (() -> TranslationSpeedCheck.Measurement?) -> TranslationSpeedCheck.Measurement? =
        { work -> com.bradania.desktop.plugin.PluginHost.translate.aloneWithModel(work) }

    /** Called after a background measurement so listeners re-read the tiers. Replaceable within the
     *  module. */
    internal var tierChanged: () -> Unit = { com.bradania.desktop.plugin.PluginHost.modelChanged() }

    /** Maps a measurement to a tier: garbled output is unsupported, otherwise the speed decides. */
    internal fun tierOf(measurement: TranslationSpeedCheck.Measurement): TranslationTier =
        when {
            // A measurement at 40 tokens per second with a chrF of 30 still lands here; speed is
            // only looked at from a chrF of 35 upward.
            measurement.chrF < 35.0 -> TranslationTier.UNSUPPORTED
            measurement.tokensPerSecond >= 25.0 -> TranslationTier.FULL
            // For example, 12 tokens per second gives ON_SCREEN and 7.9 gives UNSUPPORTED.
            measurement.tokensPerSecond >= 8.0 -> TranslationTier.ON_SCREEN
            else -> TranslationTier.UNSUPPORTED
        }

    /** Where measurements are stored. */
    private val file get() = File(DesktopPlatform.dataDir, "translation/speed.json")

    /** The stored measurement of [model] for the highest-ranked engine that is not stopped, or `null`
     *  when none of them has one. */
    internal fun stored(model: String = TranslationModelStore.selectedModel().id): TranslationSpeedCheck.Measurement? {
        val mine = TranslationSpeedCheck.storedAll(file).filter { it.model == model }
        // Despite its name, this holds the engines that are stopped; the filter below drops them.
        val live = TranslationEngines.stopped.keys
        // Engines in rank order, skipping the stopped ones.
        return TranslationEngines.Engine.entries
            .filter { it !in live }
            .firstNotNullOfOrNull { engine -> mine.firstOrNull { it.engine == engine.wire } }
    }

    /** Re-reads the tiers from what is stored and already decided — no measurement. The order is
     *  machine capability, then engine health, then model presence, and only then the timing. */
    fun refresh() {
        // Each branch is tried in order, so a machine without AVX2 reads as CPU even when it also
        // lacks memory or a model.
        val (tier, reason) = when {
            !TranslationEngines.cpuSupportsAvx2 ->
                TranslationTier.UNSUPPORTED to TranslationTiers.Reason.CPU
            !TranslationEngines.hasEnoughMemory() ->
                TranslationTier.UNSUPPORTED to TranslationTiers.Reason.MEMORY
            TranslationEngines.notice != null ->
                TranslationTier.UNSUPPORTED to TranslationTiers.Reason.ENGINE_STOPPED
            TranslationModelStore.file() == null ->
                TranslationTier.UNMEASURED to TranslationTiers.Reason.NO_MODEL
            else -> {
                val w = stored()
                when {
                    w == null -> TranslationTier.UNMEASURED to TranslationTiers.Reason.NOT_MEASURED
                    // The same chrF bar as tierOf, checked first so the reason reads GARBLED
                    // rather than TOO_SLOW.
                    w.chrF < 35.0 ->
                        // The output is too wrong to trust, whatever the speed.
                        TranslationTier.UNSUPPORTED to TranslationTiers.Reason.GARBLED
                    else -> {
                        val t = tierOf(w)
                        t to if (t == TranslationTier.UNSUPPORTED) TranslationTiers.Reason.TOO_SLOW
                            else TranslationTiers.Reason.MEASURED
                    }
                }
            }
        }
        TranslationTiers.current = tier
        TranslationTiers.reason = reason
    }

    /** Measures synchronously, or returns `null` when another measurement is already running. */
    internal fun measure(): TranslationSpeedCheck.Measurement? {
        // Only the caller that flips state from Idle or Done to Measuring goes on; a second caller
        // returns null at once and never loads the engine.
        if (!claim()) return null
        return measureClaimed(null)
    }

    /** `true` unless the system property `bradania.translation.autoMeasure` is `off`. */
    val automatic: Boolean get() = System.getProperty("bradania.translation.autoMeasure") != "off"

    /** Wins the right to measure; `false` while another measurement runs. */
    private fun claim(): Boolean {
        // The check and the set must happen under one lock, or two callers could both see a state
        // other than Measuring and both start loading the engine.
        synchronized(this) {
            if (state == State.Measuring) return false
            state = State.Measuring
            return true
        }
    }

    /** Runs a measurement the caller has already claimed and records the outcome in [state] and the
     *  tiers. */
    internal fun measureClaimed(retryAll: Boolean?): TranslationSpeedCheck.Measurement? = try {
        val measurement = alone {
            // retryAll is null from measure(), so a synchronous run never retries set-aside
            // engines.
            retryAll?.let {
                // Give set-aside engines another chance before measuring.
                TranslationEngines.retry(it)
                refresh()
            }
            measureOnce()
        }
        // A null result leaves state as measureOnce set it, such as Failed("no model"); only a
        // state still at Measuring is reset.
        if (measurement == null) {
            // A state left at Measuring would read as a running measurement to the settings page.
            if (state == State.Measuring) state = State.Idle
            refresh()
            null
        } else refresh().let {
            state = State.Done(measurement)
            measurement
        }
    } catch (t: Throwable) {
        android.util.Log.w(TAG, "speed check failed: ${t::class.simpleName}: ${t.message}")
        state = State.Failed(t.message ?: t.javaClass.simpleName)
        refresh()
        null
    }

    private const val TAG = "BradaniaSpeed"

    /** Measures the chosen engine, measuring again on another engine when Vulkan's output comes back
     *  garbled. */
    private fun measureOnce(): TranslationSpeedCheck.Measurement? {
        if (!TranslationEngines.cpuSupportsAvx2 || !TranslationEngines.hasEnoughMemory()) {
            state = State.Idle
            return null
        }
        val model = TranslationModelStore.file() ?: run {
            state = State.Failed("no model")
            return null
        }
        // At most two runs: the second happens only after Vulkan has been set aside, so choose()
        // should pick another engine.
        repeat(2) {
            val engine = TranslationEngines.choose() ?: run {
                state = State.Failed("no engine")
                return null
            }
            val measurement = LlamaTranslator.open(model.path).use { translator ->
                TranslationSpeedCheck.run(
                    translator,
                    engineName = { (TranslationEngines.chosen ?: engine).wire },
                    modelId = { TranslationModelStore.selectedModel().id },
                    appVersion = "2.1.2",
                )
            }
            android.util.Log.i(
                TAG,
                "measured ${measurement.engine}: %.1f tok/s, first token %.2fs, chrF %.1f"
                    .format(measurement.tokensPerSecond, measurement.firstTokenSeconds, measurement.chrF),
            )
            // Every run is stored, garbled ones included, so stored() can return it later.
            TranslationSpeedCheck.store(file, measurement)
            if (measurement.chrF >= 35.0) return measurement
            if (TranslationEngines.Engine.of(measurement.engine) != TranslationEngines.Engine.VULKAN) {
                // Not the GPU, so measuring again measures the same thing.
                return measurement
            }
            // Setting Vulkan aside is what makes the next choose() differ; without it the second
            // run would repeat the first.
            TranslationEngines.setAside(TranslationEngines.Engine.VULKAN, "measure", TranslationEngines.Stop.GARBLED)
        }
        // Both runs came back garbled on Vulkan; fall back to what is stored.
        return stored()
    }

    /** Starts a measurement in the background unless one is already running. */
    fun startMeasuring(retryAll: Boolean = false) {
        if (!claim()) return
        // The claim is taken before launch, so a second startMeasuring call made before this
        // coroutine starts still sees Measuring.
        background.launch {
            measureClaimed(retryAll)
            // Listeners are told once the measurement is stored.
            try {
                // A failing listener is swallowed so it cannot cancel the scope's other work; the
                // SupervisorJob keeps siblings alive as well.
                tierChanged()
            } catch (_: Throwable) {
            }
        }
    }

    /** The one notice a run owes the user, by priority — or `null` when they need none of them. */
    fun noticeKey(): String? = when {
        // An engine notice wins over a running measurement, and CPU and memory limits win over a
        // failed run.
        TranslationEngines.notice != null -> "settings.translation.engine.stopped"
        state is State.Measuring -> "settings.translation.speed.measuring"
        TranslationTiers.reason == TranslationTiers.Reason.CPU ->
            "settings.translation.unsupported.cpu"
        TranslationTiers.reason == TranslationTiers.Reason.MEMORY ->
            "settings.translation.unsupported.memory"
        state is State.Failed -> "settings.translation.speed.failed"
        else -> null
    }
}

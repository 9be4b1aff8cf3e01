package com.bradania.desktop.ai

import com.bradania.desktop.translation.LlamaNative
import com.bradania.desktop.translation.TranslationEngines
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.AITextGeneration
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.TextGenerator

/**
 * Status and generator of the on-device AI, seen from the desktop host.
 */
object DesktopOnDeviceAI {

    /**
     * One snapshot of everything [status] reads, so the same answer can be shown and acted on
     * without reading the machine a second time.
     */
    data class Facts(
        val memoryOk: Boolean,
        val engine: Boolean,
        val tier: TranslationTier,
        val installed: Boolean,
        /** Own API key active (engine preference + key set). */
        val ownKey: Boolean = false,
    )

    /** Engine probes; replaceable so the branches can be walked on any machine. */
    var facts: () -> Facts = {
        Facts(
            memoryOk = TranslationModelStore.eligible(TranslationModelStore.DEFAULT),
            engine = TranslationEngines.cpuSupportsAvx2 &&
                LlamaNative.Library.entries.any { LlamaNative.file(it) != null },
            tier = TranslationTiers.current,
            installed = TranslationModelStore.file() != null,
            // Preference + own key in settings.
            ownKey = OwnKey.live?.activeEngine() == AIEngine.OWN_KEY,
        )
    }

    /** Drawn straight out of the probes above. */
    fun status(facts: Facts = this.facts()): OnDeviceAI.Status =
        OnDeviceAI.status(runsHere(facts), facts.installed, facts.ownKey)

    /**
     * Reads the probes afresh on each call, so the answer can change once a model or library
     * appears.
     */
    fun isOffered(): Boolean = status() != OnDeviceAI.Status.UNAVAILABLE

    /**
     * All three must hold: enough memory, an AVX2 CPU with at least one llama library file
     * present, and a tier other than UNSUPPORTED. An installed model alone is not enough.
     */
    fun runsHere(facts: Facts = this.facts()): Boolean =
        facts.memoryOk && facts.engine && facts.tier != TranslationTier.UNSUPPORTED

    /** Current text generator; the plug-in one is created by the given factory. */
    fun generator(): TextGenerator = AITextGeneration.current { PluginTextGenerator() }
}

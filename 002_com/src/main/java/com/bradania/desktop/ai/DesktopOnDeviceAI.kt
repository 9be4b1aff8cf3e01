package com.bradania.desktop.ai

import com.bradania.desktop.translation.LlamaNative
import com.bradania.desktop.translation.TranslationEngines
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.desktop.translation.TranslationTier
import com.bradania.desktop.translation.TranslationTiers
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.AITextGeneration
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.mendeley.ai.TextGenerator
/**
 * On-device AI on desktop: generation runs on this machine through the
 * installed model and the bundled native engine, with [PluginTextGenerator]
 * as the transport.
 */
object DesktopOnDeviceAI {
    /**
     * The machine + install facts that decide on-device AI's availability.
     */
    data class Facts(
        val memoryOk: Boolean,
        val engine: Boolean,
        val tier: TranslationTier,
        val installed: Boolean,
        val ownKey: Boolean = false,
    )

    /**
     * Resolves the current [Facts]. Defaults to a live probe of this machine;
     * replaceable so every state can be driven without touching the host.
     */
    var facts: () -> Facts = {
        val eligible = TranslationModelStore.eligible(TranslationModelStore.DEFAULT)
        // The engine needs AVX2 and at least one native library present.
        val engine = TranslationEngines.cpuSupportsAvx2 &&
            LlamaNative.Library.entries.any { LlamaNative.file(it) != null }
        Facts(eligible, engine, TranslationTiers.current, TranslationModelStore.aiFile() != null,
            ownKey = OwnKey.live?.activeEngine() == AIEngine.OWN_KEY)
    }

    /**
     * The on-device AI status for the given facts, by default the live ones.
     */
    fun status(facts: Facts = DesktopOnDeviceAI.facts()): OnDeviceAI.Status =
        OnDeviceAI.status(runsHere(facts), facts.installed, facts.ownKey)

    /** Whether on-device AI is offered at all on this machine. */
    fun isOffered(): Boolean = status() != OnDeviceAI.Status.UNAVAILABLE

    /**
     * Whether the model can actually generate *here*: enough memory, a usable
     * native engine (AVX2 included) and a supported hardware tier.
     */
    fun runsHere(facts: Facts = DesktopOnDeviceAI.facts()): Boolean =
        facts.memoryOk && facts.engine && facts.tier != TranslationTier.UNSUPPORTED

    /**
     * The generator the digest and analyses render through: the current one
     * from [AITextGeneration], with [PluginTextGenerator] as the fallback.
     */
    fun generator(): TextGenerator =
        AITextGeneration.current { PluginTextGenerator() }
}

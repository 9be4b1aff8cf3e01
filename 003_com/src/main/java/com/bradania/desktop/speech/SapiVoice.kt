package com.bradania.desktop.speech

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.reading.DesktopVoice
import com.bradania.mendeley.reading.ReadAloudVoice

/**
 * A read-aloud voice backed by SAPI ([SapiEngine]).
 *
 * Availability starts from whether the engine is already known to be broken and then follows the
 * engine's warm-up result; it drops when the engine reports the voice lost.
 */
class SapiVoice(private val engine: SapiEngine) : ReadAloudVoice, DesktopVoice {

    constructor() : this(SapiEngine.shared)

    /**
     * Starts unavailable when the engine is already broken, so the UI never offers a voice that
     * cannot speak before warm-up answers.
     */
    private var availableState by mutableStateOf(!engine.isBroken)

    override val available: Boolean get() = availableState

    init {
        // Availability follows the engine's warm-up result.
        engine.warmUp { ok -> availableState = ok }
    }

    override var onFinish: ((token: Int, completed: Boolean) -> Unit)? = null

    override fun speak(text: String, language: String?, rate: Float, token: Int) {
        // Both the plain text and the markup go to the engine; the markup is null for unsupported
        // languages.
        engine.speak(this, text, SapiText.markup(text, language), SapiText.rate(rate), token)
    }

    override fun stop() = engine.stop(this)

    override fun release() {
        // The engine may be shared, so releasing a voice only silences it.
        engine.stop(this)
    }

    // Callbacks from the engine.
    internal fun finished(token: Int, completed: Boolean) {
        // The token lets the listener ignore finishes from utterances it has since replaced.
        onFinish?.invoke(token, completed)
    }

    /**
     * Availability only drops here; a later warm-up result can set it again.
     */
    internal fun lost() { availableState = false }
}

package com.bradania.mendeley.ai

/**
 * Resolves which TextGenerator generation calls use: the own-key engine when
 * it is declared and ready, the bundled engine otherwise.
 */
object AITextGeneration {
    /** [local] is only called when no own-key endpoint is ready. */
    fun current(settings: OwnKeySettings? = OwnKey.live, local: () -> TextGenerator): TextGenerator {
        if (settings != null) {
            // A declared endpoint that is not ready yields null here, so generation silently uses
            // the bundled engine instead.
            val endpoint = settings.readyEndpoint()
            if (endpoint != null) return OwnKeyTextGenerator(endpoint, settings)
        }
        return local()
    }
}

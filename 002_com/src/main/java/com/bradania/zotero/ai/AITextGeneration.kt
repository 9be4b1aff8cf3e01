/*
 * Picks the TextGenerator for an AI request. It uses an OwnKeyTextGenerator over the settings'
 * ready endpoint when there is one, and otherwise whatever the local factory builds. runsOnOwnKey
 * applies the same readiness test, so for the same settings it agrees with current.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.TextGenerator

/**
 * Chooses the text generator for AI requests: the user's own key when one is
 * configured and ready, otherwise the caller-supplied local generator (Zotero flavour, over its
 * own [OwnKeySettings]).
 */
object AITextGeneration {
    /**
     * @param settings own-key settings; defaults to the live store.
     * @param local builds the local generator (invoked only when no own-key
     *   endpoint is ready).
     */
    fun current(
        settings: OwnKeySettings? = OwnKey.live,
        local: () -> TextGenerator,
    ): TextGenerator {
        if (settings != null) {
            // A null endpoint means own-key settings exist but are not ready, so the local
            // generator is used.
            val endpoint = settings.readyEndpoint()
            // The generator gets the same settings object that was checked here, and OwnKeyGate
            // checks readiness and consent on those settings again for every request.
            if (endpoint != null) return OwnKeyTextGenerator(endpoint, settings)
        }
        // Reached when settings is null or has no ready endpoint.
        return local()
    }

    /** Whether requests made right now go out under the user's own key. */
    fun runsOnOwnKey(settings: OwnKeySettings? = OwnKey.live): Boolean = settings?.readyEndpoint() != null
}

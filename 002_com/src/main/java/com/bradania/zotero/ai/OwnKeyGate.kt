/*
 * Sends one system-and-user completion to the user's own endpoint, after checking that settings
 * exist, an endpoint is ready and consent covers that endpoint. It returns the text together with
 * the endpoint it came from. Provider refusals and mainland-rule withholding both become a
 * DECLINED Failure and are recorded in DiagnosticLog, while other client failures pass through
 * unchanged. OwnKeyTextGenerator and OwnKeyTranslation both call complete and map these failures
 * into their own error types.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.MainlandAIRules
import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.OwnKeyEndpoint
import com.bradania.zotero.observability.DiagnosticLog

/**
 * The one call gate in front of every Own-key feature (Zotero flavour, over its own
 * [OwnKeySettings]).
 *
 * A call goes out only when the settings yield a ready endpoint and consent for that endpoint
 * has been given. In the mainland build the operator's rules can also withhold the answer.
 */
object OwnKeyGate {

    /**
     * The exception message is the reason's name, for example NOT_READY.
     */
    class Failure(val reason: Reason) : Exception(reason.name) {
        enum class Reason {
            /** No settings, no ready endpoint, or no consent for it. */
            NOT_READY,

            /** The provider refused the request, or the operator's rules withheld the text. */
            DECLINED,
        }
    }

    data class Answer(val text: String, val endpoint: OwnKeyEndpoint)

    /**
     * @param settings the settings to check before calling, by default the live [OwnKey.live];
     *   `null` fails with [Failure.Reason.NOT_READY].
     */
    suspend fun complete(
        system: String,
        user: String,
        maxTokens: Int = 8192,
        settings: OwnKeySettings? = OwnKey.live,
        client: OwnKeyClient = OwnKeyClient(),
    ): Answer {
        // Each check throws before the request goes out, so no call is made without settings,
        // a ready endpoint and consent for that same endpoint.
        val ready = settings ?: throw Failure(Failure.Reason.NOT_READY)
        val endpoint = ready.readyEndpoint() ?: throw Failure(Failure.Reason.NOT_READY)
        /**
         * Consent is checked for the exact endpoint that will be called, so consent given for a
         * different endpoint does not count.
         */
        if (!ready.hasConsent(endpoint)) throw Failure(Failure.Reason.NOT_READY)

        /**
         * maxTokens is passed through unchanged. The default is 8192, and OwnKeyTextGenerator asks
         * for 4096.
         */
        val text = try {
            client.complete(endpoint, system, user, maxTokens)
        } catch (refused: OwnKeyClient.Failure) {
            // Only a refusal becomes DECLINED; every other client failure keeps its kind.
            if (refused.kind != OwnKeyClient.Failure.Kind.REFUSED) throw refused
            // Only the host and model are logged, never the prompt or the answer.
            DiagnosticLog.record(
                "ai-own-key",
                "declined by the provider · ${endpoint.host} · ${endpoint.model}",
            )
            throw Failure(Failure.Reason.DECLINED)
        }

        // The rules run on the provider's answer after it arrives.
        if (ready.isMainland && MainlandAIRules.withholds(text, ready.mainlandConfig())) {
            DiagnosticLog.record(
                "ai-own-key",
                "withheld by the operator's terms · ${endpoint.host} · ${endpoint.model}",
            )
            throw Failure(Failure.Reason.DECLINED)
        }
        return Answer(text, endpoint)
    }
}

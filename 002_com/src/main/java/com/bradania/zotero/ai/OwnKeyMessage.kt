/*
 * Classifies an error as an Own-key message kind by walking its cause chain and mapping the first
 * recognised Own-key failure. Client failures map kind for kind, with IMAGES_UNSUPPORTED folded
 * into REJECTED. A gate DECLINED, a translation Declined and a generator REFUSED all become
 * REFUSED. of always yields a kind, falling back to NETWORK, while behind yields null when nothing
 * is found or the kind found is REJECTED.
 */
package com.bradania.zotero.ai

import com.bradania.mendeley.ai.OwnKeyClient
import com.bradania.mendeley.ai.TextGenerationException
import com.bradania.mendeley.translation.TranslationOffloadProvider

/**
 * The message kind for an Own-key failure. [NETWORK] is also the fallback when no Own-key
 * failure is found on the cause chain.
 */
enum class OwnKeyMessage {
    UNAUTHORIZED,

    RATE_LIMITED,

    /** The provider refused, or the gate declined the request. */
    REFUSED,

    REJECTED,

    UNAVAILABLE,

    EMPTY,

    NETWORK,
    ;

    companion object {
        /**
         * The kind of the first Own-key failure on the cause chain, or [NETWORK] when there is
         * none.
         */
        fun of(error: Throwable): OwnKeyMessage = causes(error).firstNotNullOfOrNull(::own) ?: NETWORK

        /**
         * The kind of the first Own-key failure on the cause chain, or `null` when there is none
         * or it is [REJECTED].
         */
        fun behind(error: Throwable): OwnKeyMessage? = causes(error)
            .firstNotNullOfOrNull(::own)
            ?.takeUnless { it == REJECTED }

        // The error and its causes, stopping at a self-cause and after at most 8 entries.
        private fun causes(error: Throwable): Sequence<Throwable> =
            generateSequence(error) { it.cause?.takeIf { c -> c !== it } }.take(8)

        /**
         * A gate failure of NOT_READY maps to null, so the cause chain is searched further and,
         * with nothing else found, falls back to NETWORK.
         */
        private fun own(error: Throwable): OwnKeyMessage? = when (error) {
            is OwnKeyClient.Failure -> when (error.kind) {
                // This when has no else branch, so it must cover every client Kind; a new Kind
                // must be mapped here before the code compiles.
                OwnKeyClient.Failure.Kind.UNAUTHORIZED -> UNAUTHORIZED
                OwnKeyClient.Failure.Kind.RATE_LIMITED -> RATE_LIMITED
                OwnKeyClient.Failure.Kind.REFUSED -> REFUSED
                OwnKeyClient.Failure.Kind.REJECTED -> REJECTED
                // Unsupported images share REJECTED's message, so behind also returns null for
                // them.
                OwnKeyClient.Failure.Kind.IMAGES_UNSUPPORTED -> REJECTED
                OwnKeyClient.Failure.Kind.UNAVAILABLE -> UNAVAILABLE
                OwnKeyClient.Failure.Kind.EMPTY -> EMPTY
                OwnKeyClient.Failure.Kind.NETWORK -> NETWORK
            }
            is OwnKeyGate.Failure -> REFUSED.takeIf { error.reason == OwnKeyGate.Failure.Reason.DECLINED }
            is TranslationOffloadProvider.Declined -> REFUSED
            is TextGenerationException -> REFUSED.takeIf { error.reason == TextGenerationException.Reason.REFUSED }
            else -> null
        }
    }
}

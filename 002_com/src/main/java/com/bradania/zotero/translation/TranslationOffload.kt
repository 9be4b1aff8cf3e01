package com.bradania.zotero.translation

import com.bradania.mendeley.translation.TranslationOffloadProvider

/**
 * Process-wide holder for the translation offload provider, the pairing check,
 * and an optional own-key provider.
 */
object TranslationOffload {
    /**
     * An offload provider that can be active on its own; [current] prefers it
     * while it is active.
     */
    interface OwnKey : TranslationOffloadProvider {
        val isActive: Boolean

        /** The provider's display name. */
        val providerName: String?

        /** The current stamp ID. */
        val stampID: String?

        /** Whether [paper] still needs approval. */
        fun needsApproval(paper: String): Boolean

        /** Records an approval for [paper]. */
        fun approve(paper: String)

        /** Estimated token count for [texts]. */
        fun estimateTokens(texts: List<String>): Int
    }

    /** The own key while it is active, otherwise [provider]. */
    val current: TranslationOffloadProvider?
        get() {
            // The own key wins only while isActive is true. A set but inactive own key falls back
            // to provider.
            ownKey?.let { direct -> if (direct.isActive) return direct }
            return provider
        }

    /**
     * These fields are read by current and may be replaced from other threads. current reads them
     * one at a time, so it can mix values from two updates. isPaired reports no pairing until
     * something replaces it.
     */
    @Volatile
    var ownKey: OwnKey? = null

    /** Whether a relay pairing exists. */
    @Volatile
    var isPaired: () -> Boolean = { false }

    @Volatile
    var provider: TranslationOffloadProvider? = null
}

package com.bradania.mendeley.translation

/**
 * Holds the translation offload provider and an optional own key; an active own key
 * takes precedence over the provider.
 */
object TranslationOffload {
    /** A connected offloader key. */
    interface OwnKey : TranslationOffloadProvider {
        val isActive: Boolean
        val stampID: String?
        /** Display name of the connected offloader, if known. */
        val providerName: String?
        fun needsApproval(paper: String): Boolean
        fun approve(paper: String)
        fun estimateTokens(texts: List<String>): Int
        /** Requests the key may have in flight at once; one unless the key says more. */
        val parallelism: Int get() = 1
    }

    @Volatile var provider: TranslationOffloadProvider? = null
    @Volatile var ownKey: OwnKey? = null

    val current: TranslationOffloadProvider?
        get() {
            // Reads the volatile field once, so the active check and the returned key are the same
            // object even if another thread swaps it.
            val key = ownKey
            // An own key that is set but inactive falls through to the provider, which may itself
            // be null.
            if (key != null && key.isActive) return key
            return provider
        }
}

package com.bradania.mendeley.translation

/**
 * Memo of sentence link maps per exchange, including null results; it is cleared
 * once it holds more than 2048 entries.
 */
object SentenceLinkMemo {
    private data class Key(
        val source: String,
        val translation: String,
        val sourceLanguage: String?,
        val targetLanguage: String,
    )

    /**
     * Null values are stored on purpose, so containment rather than a null get marks a hit.
     */
    private val maps = HashMap<Key, SentenceLinkMap?>()

    /**
     * The protected span suppliers are invoked only on a miss, so a hit costs
     * no scan.
     */
    fun map(
        source: String,
        translation: String,
        sourceLanguage: String?,
        targetLanguage: String,
        protectedSource: () -> List<IntRange> = { emptyList() },
        protectedTarget: () -> List<IntRange> = { emptyList() },
    ): SentenceLinkMap? {
        val key = Key(source, translation, sourceLanguage, targetLanguage)
        // The lock is released while building, so two threads missing on the same key may both
        // build; the later store wins.
        synchronized(maps) { if (key in maps) return maps[key] }
        val built = SentenceLinkMap.make(
            source, translation, sourceLanguage, targetLanguage,
            protectedSource(), protectedTarget(),
        )
        synchronized(maps) {
            // The whole map is cleared at once rather than evicting entries, so memory stays
            // bounded without any ordering.
            if (maps.size > 2048) maps.clear()
            maps[key] = built
        }
        return built
    }
}

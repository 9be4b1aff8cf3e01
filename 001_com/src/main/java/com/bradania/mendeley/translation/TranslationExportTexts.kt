package com.bradania.mendeley.translation

/** Exported translation texts, keyed by unit id. */
data class TranslationExportTexts(
    val entries: Map<String, String> = emptyMap(),
    val cutUnits: Set<String> = emptySet(),
    /** Which maker produced each entry. */
    val makers: Map<String, TranslationExportMaker> = emptyMap(),
) {
    /**
     * Only entries count here, so texts with cut units or makers but no entries still read as
     * empty.
     */
    val isEmpty: Boolean get() = entries.isEmpty()

    /** How many of [units] still have no translation. */
    internal fun untranslatedCount(units: List<ReadingTranslationUnit>): Int =
        units.count { it.id !in entries }

    /**
     * Distinct makers present in [makers], most frequent first; ties are broken by
     * [TranslationExportMaker.order].
     */
    val makersByShare: List<TranslationExportMaker>
        get() = makers.values
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<TranslationExportMaker, Int>> { it.value }
                    .thenBy { it.key.order },
            )
            .map { it.key }
}

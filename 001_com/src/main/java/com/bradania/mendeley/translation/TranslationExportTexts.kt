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

    companion object {
        /**
         * The texts to export: the [live] states first, then the files saved for [contentSha1].
         * The first entry put for an id wins, so a text not yet saved outranks its file copy.
         * Live entries count under the active model, the first of [modelIds].
         */
        fun gather(
            live: List<ReadingTranslationState>,
            store: ParagraphTranslationStore?,
            contentSha1: String,
            language: String,
            modelIds: List<String>,
            units: List<ReadingTranslationUnit>,
        ): TranslationExportTexts {
            val into = TranslationExportSource.Collector()
            val active = modelIds.firstOrNull() ?: TranslationExportMaker.SYSTEM_MODEL_ID
            for (state in live) TranslationExportSource.takeLive(state.snapshotForStore(), active, units, language, into)
            if (store != null) TranslationExportSource.takeFiles(store, contentSha1, language, units, modelIds, into)
            return into.build()
        }
    }
}

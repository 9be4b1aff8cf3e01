package com.bradania.mendeley.translation

/**
 * Where export reads its translations from.
 *
 * Two sources feed a [Collector]:
 *
 * - **Live**: the snapshot the screen holds, split into the entries made
 *   by the active model and those made by the system layer.
 * - **File**: the saved translations for every given file model id plus
 *   the system layer, read from the [ParagraphTranslationStore].
 *
 * Only entries that still match the current units are taken.
 */
object TranslationExportSource {
    /**
     * The stored entries that are still current: non-empty, saved for the
     * unit's present source text, and not rejected by [TranslationChecks].
     */
    fun currentEntries(
        stored: ParagraphTranslationStore.Contents,
        units: List<ReadingTranslationUnit>,
        language: String,
    ): Map<String, String> {
        // If two units share an id, the later unit's text is the one matched against stored
        // entries.
        val unitTextById = units.associate { it.id to it.text }
        return buildMap {
            for ((id, translation) in stored.entries) {
                // Entries for ids no longer among the units are dropped.
                val text = unitTextById[id] ?: continue
                // An entry saved for a different source text is stale: its hash no longer matches
                // the unit's present text.
                if (translation.isEmpty() ||
                    stored.sources[id] != ParagraphTranslationStore.sourceHash(text)
                ) continue
                // Any rejection reason skips the entry, so a rejected translation never reaches
                // export.
                if (TranslationChecks.rejection(text, translation) != null) continue
                put(id, translation)
            }
        }
    }

    /**
     * Gathers entries from the sources; the first entry put for an id wins.
     */
    class Collector {
        /**
         * Insertion order is kept, so the built entries follow the order of the first put for each
         * id.
         */
        private val entries = LinkedHashMap<String, String>()
        private val cut = HashSet<String>()
        private val makers = HashMap<String, TranslationExportMaker>()

        val isEmpty: Boolean get() = entries.isEmpty()

        fun has(id: String): Boolean = id in entries

        fun put(
            id: String,
            text: String,
            cutShort: Boolean,
            maker: TranslationExportMaker,
        ) {
            // First put wins, so the caller's source order sets priority: earlier sources shadow
            // later ones for the same id.
            if (id in entries) return
            entries[id] = text
            // The stop flag and the maker belong to the text that won the dedup
            if (cutShort) cut.add(id)
            makers[id] = maker
        }

        fun build(): TranslationExportTexts = TranslationExportTexts(
            entries = entries.toMap(),
            cutUnits = cut.toSet(),
            makers = makers.toMap(),
        )
    }

    /**
     * Feeds every current Live entry into [into]: under [modelId] unless the
     * system layer made it, [TranslationExportMaker.SYSTEM_MODEL_ID] otherwise.
     */
    fun takeLive(
        snapshot: ReadingTranslationState.Stored,
        modelId: String,
        units: List<ReadingTranslationUnit>,
        language: String,
        into: Collector,
    ) {
        // Ids listed as system-made are taken out here, so each live entry is fed exactly once,
        // under a single file model id.
        val mainIds = snapshot.texts.keys - snapshot.systemMade
        // Main entries go in before system ones, so on a shared id the active model's text wins.
        take(takeLiveContents(snapshot, mainIds), modelId, units, language, into)
        take(
            takeLiveContents(snapshot, snapshot.systemMade),
            TranslationExportMaker.SYSTEM_MODEL_ID,
            units,
            language,
            into,
        )
    }

    /**
     * Feeds every file that could hold an entry for [contentSha1]/[language]
     * into [into]: [modelIds] plus the [TranslationExportMaker.SYSTEM_MODEL_ID] layer.
     */
    fun takeFiles(
        store: ParagraphTranslationStore,
        contentSha1: String,
        language: String,
        units: List<ReadingTranslationUnit>,
        modelIds: List<String>,
        into: Collector,
    ) {
        // Without a content hash there is no file key to load, so nothing is taken.
        if (contentSha1.isEmpty()) return
        // The system layer is appended last and duplicates are removed, so model files outrank it
        // and no file is read twice.
        for (modelId in (modelIds + TranslationExportMaker.SYSTEM_MODEL_ID).distinct()) {
            val stored = store.load(ParagraphTranslationStore.Key(contentSha1, modelId, language))
            // System files are taken whole; model files first lose texts made for other masks.
            val main = if (modelId == TranslationExportMaker.SYSTEM_MODEL_ID) stored else ReadingTranslationUnits.droppingTextsMadeForOtherMasks(stored, units)
            take(main, modelId, units, language, into)
        }
    }

    /**
     * True when a saved translation exists for [contentSha1]/[language] under one
     * of [modelIds] (or the system layer).
     */
    fun hasFileEntries(
        store: ParagraphTranslationStore,
        contentSha1: String,
        language: String,
        modelIds: List<String>,
    ): Boolean =
        contentSha1.isNotEmpty() &&
            (modelIds + TranslationExportMaker.SYSTEM_MODEL_ID).distinct().any {
                store.holdsEntries(ParagraphTranslationStore.Key(contentSha1, it, language))
            }

    /** The on-device model files Export must see: [active] plus the Qwen3 models. */
    fun modelIds(active: String): List<String> =
        (listOf(active) + listOf(TranslationModelCatalog.QWEN3_4B, TranslationModelCatalog.QWEN3_8B).map { it.id }).distinct()

    /** The display names of the Qwen3 models, by model id. */
    val modelNames: Map<String, String>
        get() = listOf(TranslationModelCatalog.QWEN3_4B, TranslationModelCatalog.QWEN3_8B)
            .associate { it.id to it.displayName }

    /**
     * The export filename stem: `<title>-translation-<language>` with characters
     * that are awkward or illegal in filenames mapped to spaces, whitespace runs
     * collapsed to one space, trailing dots dropped, length capped at 80, and
     * "paper" when nothing is left.
     */
    fun fileStem(title: String, language: String): String {
        // For example, a title of "A/B: notes." with language "de" becomes "A B
        // notes-translation-de".
        val stem = title
            .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .trimEnd('.')
            .take(80)
            .trim()
            .ifEmpty { "paper" }
        // The suffix is added after the 80-character cap, so the whole stem can run longer than
        // 80.
        return "$stem-translation-$language"
    }

    private fun takeLiveContents(
        snapshot: ReadingTranslationState.Stored,
        ids: Set<String>,
    ): ParagraphTranslationStore.Contents = ParagraphTranslationStore.Contents(
        entries = snapshot.texts.filterKeys { it in ids },
        sources = snapshot.sources
            .filterKeys { it in ids }
            .mapValues { ParagraphTranslationStore.sourceHash(it.value) },
        origins = snapshot.origins.filterKeys { it in ids },
        stops = snapshot.stops.filterKeys { it in ids },
    )

    fun take(
        stored: ParagraphTranslationStore.Contents,
        fileModelId: String,
        units: List<ReadingTranslationUnit>,
        language: String,
        into: Collector,
    ) {
        for ((id, text) in currentEntries(stored, units, language)) {
            // Any stop record at all marks the entry as cut short, whatever its value.
            into.put(id, text, cutShort = stored.stops[id] != null, maker = TranslationExportMaker.of(fileModelId, stored.origins[id]?.model))
        }
    }
}

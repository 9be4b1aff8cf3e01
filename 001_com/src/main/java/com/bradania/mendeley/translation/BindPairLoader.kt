package com.bradania.mendeley.translation

/**
 * Loads the contents for [key] and, when given, for [systemKey]. A missing
 * system key, or no contents under it, gives
 * [ParagraphTranslationStore.Contents.EMPTY].
 */
internal suspend fun loadContentsPair(
    store: ParagraphTranslationStore,
    key: ParagraphTranslationStore.Key,
    systemKey: ParagraphTranslationStore.Key?,
): Pair<ParagraphTranslationStore.Contents, ParagraphTranslationStore.Contents> =
    store.load(key) to
        (systemKey?.let { store.load(it) } ?: ParagraphTranslationStore.Contents.EMPTY)

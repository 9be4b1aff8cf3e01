package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.translation.SelectionTranslationState
import com.bradania.zotero.translation.TranslatedSelection
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import kotlinx.coroutines.CoroutineScope

/**
 * Desktop's per-paper selection translation, in the shared shape.
 *
 * Each paper's gate toggle is mapped to the shared selection answer; the pipeline itself
 * lives in [SelectionTranslationState].
 */
class SelectionTranslation(
    scope: CoroutineScope,
    /** Performs the actual translation of the selected text. */
    translate: suspend (String, TranslationTargetLanguage, () -> Boolean, (String) -> Unit) -> TranslatedSelection =
        ::translateSelectionText,
    /** The paper's gate toggle. */
    gate: (OpenPaper) -> ReadingTranslationGate.Toggle = ReadingTranslationGate::toggle,
    ready: () -> Boolean = {
        ReadingTranslationGate.missing() == null
    },
    language: () -> TranslationTargetLanguage = { TranslationTarget.translating },
) : SelectionTranslationState<OpenPaper>(scope, translate, { paper -> gate(paper).selectionAnswer }, ready, language)

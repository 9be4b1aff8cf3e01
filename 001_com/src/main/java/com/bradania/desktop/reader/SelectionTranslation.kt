package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.translation.SelectionTranslationState
import com.bradania.mendeley.translation.TranslatedSelection
import com.bradania.mendeley.translation.TranslationTarget
import com.bradania.mendeley.translation.TranslationTargetLanguage
import kotlinx.coroutines.CoroutineScope

/** Selection translation state for the desktop reader's open papers. */
class SelectionTranslation(
    scope: CoroutineScope,
    translate: suspend (
        text: String,
        target: TranslationTargetLanguage,
        isActive: () -> Boolean,
        onStage: (String) -> Unit,
    ) -> TranslatedSelection = ::translateSelectionText,
    gate: (OpenPaper) -> ReadingTranslationGate.Toggle? = ReadingTranslationGate::ask,
    ready: () -> Boolean = { ReadingTranslationGate.missing() == null },
    language: () -> TranslationTargetLanguage = { TranslationTarget.translating },
) : SelectionTranslationState<OpenPaper>(
    scope = scope,
    translate = translate,
    gate = { paper -> getSelectionAnswer(gate(paper)) },
    ready = ready,
    language = language,
)

package com.bradania.desktop.reader

import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.translation.ParagraphTranslationStore
import com.bradania.mendeley.translation.TranslationExportSource

/** Whether the paper's store holds file entries for the language under the active model's ids. */
fun offeredFileEntries(store: ParagraphTranslationStore, sha1: String, language: String): Boolean =
    TranslationExportSource.hasFileEntries(
        store, sha1, language, TranslationExportSource.modelIds(TranslationModelStore.activeAIModel().id),
    )

package com.bradania.zotero.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.Locale

@Composable
internal fun rememberOwnKeySetupModel(
    settings: OwnKeySettings,
    language: Locale,
    clipboard: () -> String
): OwnKeySetupModel {
    val scope = rememberCoroutineScope()
    // Keyed on settings and language only; a new clipboard lambda alone reuses the old model.
    val model = remember(settings, language) {
        OwnKeySetupModel(settings, scope, clipboard = clipboard, language = language)
    }
    // Disposing the model, which happens when settings or language change or the caller leaves
    // composition, commits any unsaved drafts so edits are not lost.
    DisposableEffect(model) {
        onDispose { model.commitDrafts() }
    }
    return model
}

package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Commits every drafted key field of [form] when the Settings tab is disposed,
 * so a draft typed into a field that never lost focus is not dropped.
 */
internal class FormDraftCommit(private val form: OwnKeyForm) : DisposableEffectResult {
    override fun dispose() {
        // Disposal is the last chance to keep a draft whose field still holds focus.
        form.commitDrafts()
    }
}

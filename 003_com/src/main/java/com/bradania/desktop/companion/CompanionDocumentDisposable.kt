package com.bradania.desktop.companion

import androidx.compose.runtime.DisposableEffectResult

/**
 * The [DisposableEffectResult] of the companion pane's document effect: releases [document] when
 * the effect leaves the composition.
 */
private class CompanionDocumentDisposable(private val document: CompanionDocument) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition, so every document the effect opened is released
     * exactly once.
     */
    override fun dispose() {
        CompanionDocuments.release(document)
    }
}

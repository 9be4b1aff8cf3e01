/*
 * Calls disappeared on the given tally when the effect is disposed, and does nothing when the
 * tally is null.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.observability.Analytics

internal class OpenFailureBannerDisposable(private val tally: Analytics.OpenGuideTally?) : DisposableEffectResult {
    override fun dispose() { tally?.disappeared() }
}

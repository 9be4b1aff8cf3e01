package com.bradania.desktop.ui

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId

/**
 * Offers the cross-library search hint, using the hint center's default
 * for the remaining argument.
 */
internal suspend fun showCrossSearchHint() {
    // Suspends until the hint center finishes offering, so callers wait on it rather than firing
    // and forgetting.
    HintCenter.offer(HintId.CROSS_SEARCH)
}

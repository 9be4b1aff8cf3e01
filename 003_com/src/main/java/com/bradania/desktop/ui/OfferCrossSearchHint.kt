package com.bradania.desktop.ui

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

/** Offers the cross-search hint to the hint center. */
internal suspend fun offerCrossSearchHint() {
    // Suspends until the hint center has taken the offer, so callers need a coroutine.
    HintCenter.offer(HintId.CROSS_SEARCH)
}

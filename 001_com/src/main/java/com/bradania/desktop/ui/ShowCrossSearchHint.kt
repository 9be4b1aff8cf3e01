package com.bradania.desktop.ui

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

/** Offers the cross-collection search hint. */
internal fun showCrossSearchHint() = HintCenter.offer(HintId.CROSS_SEARCH)

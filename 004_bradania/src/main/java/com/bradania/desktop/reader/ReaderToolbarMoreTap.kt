package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.help.HintId

/**
 * Waits for a press on the toolbar "more" menu, seen in the initial pass so it is
 * noticed before children consume it, and reports the feature as used to the hints.
 */
private suspend fun AwaitPointerEventScope.awaitToolbarMoreTap() {
    // With requireUnconsumed false, a press still counts after another handler has consumed it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The use is reported on the press itself, without waiting for a release.
    HintCenter.featureUsed(HintId.TOOLBAR_MORE)
}

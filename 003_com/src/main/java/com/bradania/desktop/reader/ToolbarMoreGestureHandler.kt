/*
 * A stateless pointer handler that tells HintCenter the toolbar-more feature was used, once at the
 * first press of every gesture.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.help.HintId

private object ToolbarMoreGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false counts the press before child
            // handlers run, even if they consume it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            HintCenter.featureUsed(HintId.TOOLBAR_MORE)
        }
    }
}

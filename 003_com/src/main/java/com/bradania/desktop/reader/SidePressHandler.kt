package com.bradania.desktop.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs [current] on every press, seen in the initial pass and even if a child
 * has already consumed the down event.
 */
private class SidePressHandler(
    private val current: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass sees the press before children do, and requireUnconsumed = false
            // keeps a child that consumes the down from hiding it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

            // The State is read at press time, so the newest lambda runs without restarting
            // pointer input.
            current.value()
        }
    }
}

/**
 * While [enabled], every press inside this element also runs [onPress], before and regardless of
 * what the children do with it. The newest [onPress] is used without restarting the input.
 */
@Composable
internal fun Modifier.onSidePress(enabled: Boolean, onPress: () -> Unit): Modifier {
    val current = rememberUpdatedState(onPress)
    return if (enabled) pointerInput(Unit, SidePressHandler(current)) else this
}

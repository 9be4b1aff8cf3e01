package com.bradania.desktop

import androidx.compose.runtime.MutableState

import com.bradania.desktop.ai.DesktopPaperCardAuto

/**
 * Keeps paper companion activation foreground-only: the PaperCard detector is
 * in front only while the window is focused and visible, and ticks on focus.
 */
suspend fun updateFocusState(
    focused: Boolean,
    windowVisible: MutableState<Boolean>,
) {
    // Both conditions are needed: a focused but hidden window does not count as in front.
    DesktopPaperCardAuto.inFront = focused && windowVisible.value
    // Ticks only on gaining focus, after the in-front flag is set.
    if (focused) DesktopPaperCardAuto.tick()
}

package com.bradania.desktop

import androidx.compose.runtime.MutableState
import com.bradania.desktop.ai.DesktopPaperCardAuto

/**
 * Marks the auto paper-card as in front only when the window is both focused and
 * visible, and runs a tick whenever the window is focused.
 */
suspend fun updatePaperCardFocus(focused: Boolean, windowVisible: MutableState<Boolean>) {
    // Losing focus or visibility clears the in-front flag, but a tick runs only on focus.
    DesktopPaperCardAuto.inFront = focused && windowVisible.value
    if (focused) DesktopPaperCardAuto.tick()
}

package com.bradania.desktop

import androidx.compose.runtime.MutableState
import com.bradania.desktop.ai.DesktopPaperCardAuto

/**
 * Marks the paper-card runner in front only while the window is focused and
 * visible; ticks it on focus.
 */
internal fun updatePaperCardFocus(focused: Boolean, windowVisible: MutableState<Boolean>) {
    // Focus alone is not enough; a hidden but focused window still leaves the runner out of front.
    DesktopPaperCardAuto.inFront = focused && windowVisible.value
    if (focused) DesktopPaperCardAuto.tick()
}

package com.bradania.desktop

import androidx.compose.runtime.MutableState
import com.bradania.desktop.ai.DesktopPaperCardAuto

/** Tells the Paper Card runner whether the window is in front, and ticks it on focus. */
internal fun updatePaperCardFront(
    isFocused: Boolean,
    windowVisible: MutableState<Boolean>,
) {
    // In front only while the window is both focused and visible.
    DesktopPaperCardAuto.inFront = isFocused && windowVisible.value
    // Focus alone triggers a tick, even when setInFront above was passed false because the window
    // is hidden.
    if (isFocused) {
        DesktopPaperCardAuto.tick()
    }
}

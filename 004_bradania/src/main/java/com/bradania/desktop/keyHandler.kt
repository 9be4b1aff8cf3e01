package com.bradania.desktop

import androidx.compose.ui.input.key.KeyEvent
import com.bradania.desktop.keys.WindowKeys

/** Keyboard shortcuts, ignored while there is a core problem. */
internal fun keyHandler(
    coreProblem: String?,
    windowKeys: WindowKeys,
): (KeyEvent) -> Boolean = { event: KeyEvent ->
    coreProblem == null && windowKeys.onKey(event)
}

package com.bradania.desktop

import androidx.compose.ui.input.key.KeyEvent

import com.bradania.desktop.keys.WindowKeys

/**
 * Window shortcuts handle keys only while the core has no problem; with a broken core no key is
 * consumed here.
 */
internal class KeyFilter(
    private val coreProblem: String?,
    private val windowKeys: WindowKeys,
) : (KeyEvent) -> Boolean {
    /**
     * The core check comes first, so with a problem set the window keys never see the event and
     * false is returned.
     */
    override fun invoke(event: KeyEvent): Boolean = coreProblem == null && windowKeys.onKey(event)
}

/*
 * Wraps a SwiftText as an (Int) -> Boolean so code-point tests can be passed as plain functions.
 */
package com.bradania.mendeley.reading

import com.bradania.zotero.reading.SwiftText

/** Whitespace test bound to [swiftText]'s [SwiftText.isWhitespaceOrNewline]. */
private class WhitespaceProbe(private val swiftText: SwiftText) : (Int) -> Boolean {
    /**
     * Returns the SwiftText check's answer unchanged.
     */
    override fun invoke(code: Int): Boolean = swiftText.isWhitespaceOrNewline(code)
}

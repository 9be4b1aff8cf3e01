/*
 * Exposes a SwiftText's isWhitespaceOrNewline as a predicate on Int values.
 */
package com.bradania.zotero.reading

internal class ProseLengthWhitespaceCheck(
    private val receiver: SwiftText,
) : (Int) -> Boolean {
    override fun invoke(value: Int): Boolean = receiver.isWhitespaceOrNewline(value)
}

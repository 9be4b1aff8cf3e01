/*
 * Holds one translation unit with its block IDs, plain and masked text, math masks, raised marks
 * and an optional line and text range.
 */
package com.bradania.mendeley.translation

import kotlin.ranges.IntRange

data class ReadingTranslationUnit(
    val id: String,
    val blockIDs: List<String>,
    val text: String,
    val maskedText: String = text,
    val mathMasks: List<TranslationInlineMath.Mask> = emptyList(),
    val raisedMarks: List<String> = emptyList(),
    val item: Item? = null,
) {
    data class Item(
        val lines: IntRange,
        val textRange: IntRange,
    )

    val rowID: String get() = ReadingTranslationUnits.rowID(id)
    /**
     * maskedText defaults to text, so only a non-empty mask list marks a unit as masked.
     */
    val isMasked: Boolean get() = mathMasks.isNotEmpty()
}

/*
 * Holds one translation unit: its source block IDs, its text and, when inline math is masked, the
 * masked text and masks.
 */
package com.bradania.mendeley.translation

internal data class ReadingTranslationUnit(
    val id: String,
    val blockIDs: List<String>,
    val text: String,
    val maskedText: String = text,
    val mathMasks: List<TranslationInlineMath.Mask> = emptyList(),
) {
    val rowID get() = ReadingTranslationUnits.rowID(id)

    val isMasked get() = mathMasks.isNotEmpty()
}

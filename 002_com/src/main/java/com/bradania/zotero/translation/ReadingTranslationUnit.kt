package com.bradania.zotero.translation

/**
 * One translation unit: the blocks it covers and its text.
 *
 * `maskedText` equals `text` unless the unit carries inline math masks; [mathMasks] holds what
 * each placeholder stands for.
 */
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

  /**
   * Derived from id on each read, so it changes whenever id changes.
   */
  val rowID: String get() = ReadingTranslationUnits.rowID(id)

  /** Whether any inline math was masked in this unit. */
  val isMasked: Boolean get() = mathMasks.isNotEmpty()
}

package com.bradania.zotero.translation

/**
 * Numeric readings of masked and translated text that gate how the paint sets
 * a block.
 */
internal object TranslationPaintMath {
  /**
   * Reads [maskedText] with its markers removed. Scripts are set as typography
   * only when the neutral text leaves no math exposed.
   */
  fun reading(maskedText: String): PaintReading {
    // Markers are removed before the notation reading, so the neutral text and its signature never
    // count the markers themselves as math.
    val notation = TranslationPaintNotation.read(TranslationMathFidelity.withoutMarkers(maskedText))
    val masked = notation.neutral
    val signature = TranslationMathFidelity.signature(masked)
    // Exposed math: more signs than prose arrows, a minus, or a lone Greek letter.
    val sized = signature.counts.values.sum() > signature.proseArrows ||
      signature.minuses > 0 ||
      carriesLoneGreek(masked)
    // Any one exposed sign makes the paragraph sized, and then its scripts are not set as
    // typography.
    return PaintReading(!sized, notation)
  }

  /**
   * Whether [text] holds a Greek letter that [TranslationMathFidelity.isFusedGreek]
   * does not count as fused.
   */
  fun carriesLoneGreek(text: String): Boolean =
    text.codePoints().toArray().let { symbols ->
      symbols.indices.any { TranslationMathFidelity.isGreekToTheFusedRule(symbols[it]) && !TranslationMathFidelity.isFusedGreek(symbols, it) }
    }

  /**
   * Does [translation] contain the trimmed text of every mask?
   */
  fun carriesFormulas(masks: List<TranslationInlineMath.Mask>, translation: String): Boolean =
    masks.all { it.text.trim() in translation }

  /**
   * What the paint needs to know about a block's source paragraph: whether its
   * scripts may be set as typography, and the notation reading that judges
   * whether a translation keeps its quantities.
   */
  class PaintReading internal constructor(
    /** True when the source paragraph's neutral text leaves no math exposed. */
    val setsScriptsAsTypography: Boolean,
    private val notation: TranslationPaintNotation.Reading,
  ) {
    /**
     * Only the reading of the source paragraph is consulted here; the translation itself is never
     * measured for exposed math.
     */
    fun keepsQuantities(translation: String): Boolean = notation.keptBy(translation)
  }
}

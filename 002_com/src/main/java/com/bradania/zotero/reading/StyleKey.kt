package com.bradania.zotero.reading

/**
 * Identifies one typographic style: face, size and weight.
 *
 * Keys built through [Companion.of] have their size rounded to the nearest half point, so runs whose
 * sizes differ only slightly share one key.
 */
data class StyleKey(
    val face: String,
    val size: Float,
    val weight: FaceWeight,
) {
    companion object {
        /** Rounds [size] to the nearest half. */
        fun rounded(size: Float): Float = Math.round(size * 2f) / 2f

        /**
         * The primary constructor skips rounding, so only keys built here merge sizes that differ
         * slightly.
         */
        fun of(face: String, size: Float, weight: FaceWeight): StyleKey =
            StyleKey(face, rounded(size), weight)

        fun of(line: DocumentStructureEstimator.Line): StyleKey =
            of(line.fontName, line.fontSize, faceWeight(line.fontName, line.isBold))
    }
}

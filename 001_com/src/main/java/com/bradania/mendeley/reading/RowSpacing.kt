package com.bradania.mendeley.reading

/** The gap between rows for each text size; [reals] holds the pairs flattened in ascending size order. */
class RowSpacing(val gapBySize: Map<Float, Double>) {
    companion object {
        val NONE = RowSpacing(emptyMap())
    }

    /**
     * Sizes ascend, so a map of 12 to 1.5 and 9 to 1.2 gives 9.0, 1.2, 12.0, 1.5.
     */
    val reals: DoubleArray = gapBySize.entries.sortedBy { it.key }
        .flatMap { listOf(it.key.toDouble(), it.value) }.toDoubleArray()
}

package com.bradania.zotero.reading

/**
 * Per-row vertical-spacing data for one page: each row size mapped to its inter-row gap. Paragraph/separation
 * thresholds are then only `size * t` lookups.
 */
class RowSpacing(val gapBySize: Map<Float, Double>) {
    /** Flat `[size₀, gap₀, size₁, gap₁, …]` sorted by size. */
    val reals: DoubleArray = gapBySize.entries.sortedBy { it.key }
        .flatMap { listOf(it.key.toDouble(), it.value) }
        .toDoubleArray()

    /**
     * Shared instance with no sizes, so reals is empty and every size lookup finds no gap; reuse
     * it instead of allocating empty spacings.
     */
    companion object {
        val NONE: RowSpacing = RowSpacing(emptyMap())
    }
}

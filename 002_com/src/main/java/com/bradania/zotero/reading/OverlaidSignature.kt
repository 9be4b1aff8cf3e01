package com.bradania.zotero.reading

internal class OverlaidSignature(val scalars: IntArray) {

    // FNV-1a hash of every run of GRAM consecutive scalars
    val grams: Set<Long> = if (scalars.size < GRAM) {
        emptySet()
    } else {
        // The capacity equals the number of windows, for example 10 scalars give 3 windows of 8.
        HashSet<Long>(scalars.size - GRAM + 1).also { set ->
            for (start in 0..scalars.size - GRAM) {
                var hash = -0x340d631b7bdddcdbL // the FNV-1a offset basis, as a Long
                for (offset in 0 until GRAM) {
                    // Each round mixes in one whole scalar, not one byte, and the multiply wraps
                    // on overflow.
                    hash = (hash xor scalars[start + offset].toLong()) * 0x100000001b3L
                }
                set.add(hash)
            }
        }
    }

    val count: Int get() = scalars.size

    fun isEmpty(): Boolean = scalars.isEmpty()

    private companion object {
        const val GRAM = 8
    }
}

package com.bradania.mendeley.annotations

/** A text range given by its start [location] and [length]. */
data class AnchorTextRange(val location: Int, val length: Int) {
    /**
     * Exclusive end: location 4 with length 3 gives 7, one past the last index.
     */
    val end: Int get() = location + length
}

package com.bradania.desktop.reading

/**
 * Counts the whole wheel notches a scroll delta represents, carrying the fractional remainder
 * forward to the next delta.
 */
class WheelNotches {
    private var rest = 0f

    fun take(delta: Float): Int {
        // Zero and NaN or infinite deltas return 0 without touching the carry, so a bad event
        // cannot poison it.
        if (delta == 0f || !delta.isFinite()) return 0
        // A reversed step belongs to the other movement, so it clears the carry rather than
        // having to cancel it out.
        if (rest != 0f && (rest > 0f) != (delta > 0f)) rest = 0f
        rest += delta
        // toInt truncates toward zero, so the carry keeps the sign of the movement: 1.7 then 0.5
        // yields 1 then 1, leaving 0.2.
        val whole = rest.toInt()
        rest -= whole
        return whole
    }
}

package com.bradania.mendeley.reading

/**
 * A run of raised or lowered characters in a line's text, whether it is a superscript, and whether it
 * is glued to the text before or after it. [start, start+length) are indices within the line's text.
 */
data class ScriptRun(
    val start: Int,
    val length: Int,
    val superscript: Boolean,
    val gluedBefore: Boolean = false,
    val gluedAfter: Boolean = false,
) {
    /**
     * Exclusive end: a run starting at 4 with length 2 ends at 6.
     */
    val end: Int get() = start + length
}

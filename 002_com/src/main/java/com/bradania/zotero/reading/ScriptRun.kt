package com.bradania.zotero.reading

/**
 * A sub/superscript run with its character range, plus two flags marking whether it is glued to the text before or
 * after it.
 *
 * @property start start index of the sup/sub character range.
 * @property length length of the sup/sub character range.
 * @property superscript `true` for a raised (superscript) run, `false` for a lowered (subscript) run.
 * @property gluedBefore whether the run is glued to the text before it.
 * @property gluedAfter whether the run is glued to the text after it.
 */
data class ScriptRun(
    val start: Int,
    val length: Int,
    val superscript: Boolean,
    val gluedBefore: Boolean = false,
    val gluedAfter: Boolean = false,
) {
    /**
     * Exclusive end of the run's character range, e.g. start 4 and length 2 give 6, covering
     * indices 4 and 5 only; a zero length gives end equal to start.
     */
    val end get() = start + length
}

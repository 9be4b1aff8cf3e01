/*
 * Sub- and superscript runs located by offset and UTF-16 length in a block's joined text;
 * FootnoteMarker reads their kind, offset and length.
 */
package com.bradania.mendeley.reading

/** Sub/superscript runs as the block text carries them. */
object InlineScriptRules {

    /** A script run in the offsets of a block's joined text. */
    data class BlockRun(
        val blockTextOffset: Int,
        val utf16Length: Int,
        val kind: Kind,
        val gluedBefore: Boolean = false,
        val gluedAfter: Boolean = false,
    )

    enum class Kind(val wire: String) {
        SUPERSCRIPT("sup"),
        SUBSCRIPT("sub"),
        FRAGMENT("fragment"),
    }
}

/*
 * Each style's regex matches a line-start marker such as "[12] " and captures its label; UNMARKED
 * has none.
 */
package com.bradania.desktop.cite

internal enum class ListStyle(val marker: Regex?) {
    BRACKET(Regex("""^\[(\d{1,3})]\s""")),
    ALPHA(Regex("""^\[([A-Za-z][A-Za-z+\-]{0,8}\d{2}[a-z]?)]\s""")),
    PAREN(Regex("""^\((\d{1,3})\)\s""")),
    BARE(Regex("""^(\d{1,3})\.\s""")),
    UNMARKED(null),
}

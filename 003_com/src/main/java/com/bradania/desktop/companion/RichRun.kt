/*
 * One span of text with formatting flags that default to false and a kind that defaults to TEXT.
 */
package com.bradania.desktop.companion

data class RichRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val kind: Kind = Kind.TEXT,
) {
    enum class Kind { TEXT, NOTE_REFERENCE, IMAGE }
}

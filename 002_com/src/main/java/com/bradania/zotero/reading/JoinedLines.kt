package com.bradania.zotero.reading

/**
 * Lines joined into one text: [lineTexts] are the per-line slices as joined, starting at
 * [offsets] in [text]. [keptEndHyphen] says the last line's end hyphen was kept in the text.
 * Nothing here checks that offsets and lineTexts have the same size.
 */
class JoinedLines(
    val text: String,
    val lineTexts: List<String>,
    val offsets: List<Int>,
    val keptEndHyphen: Boolean = false,
)

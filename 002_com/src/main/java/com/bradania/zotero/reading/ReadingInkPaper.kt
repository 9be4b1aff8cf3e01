package com.bradania.zotero.reading

/**
 * Per-block metadata for ink placement: block kinds, the last page each block's lines
 * reach, and all block source texts.
 */
class ReadingInkPaper(
    private val kinds: Map<String, String>,
    private val lastPages: Map<String, Int>,
    /** All block source texts. */
    val texts: List<String>,
) {
    /** Block kind, or null if the block has none. */
    fun kind(blockId: String): String? = kinds[blockId]

    /** Last page (1-based) a block's lines reach, or null if the block has no lines. */
    fun lastPage(blockId: String): Int? = lastPages[blockId]

    /**
     * Page indices are 0-based, so the last page is the largest pageIndex plus one: lines on
     * indices 0 and 3 give 4. Blocks with no lines or no kind get no entry, so lookups return
     * null. Texts follow the map's iteration order.
     */
    companion object {
        /** Builds the paper from source blocks keyed by block id. */
        fun of(sources: Map<String, SourceBlock>): ReadingInkPaper =
            ReadingInkPaper(
                kinds = sources.mapNotNull { (id, source) ->
                    source.kind?.let { id to it }
                }.toMap(),
                lastPages = sources.mapNotNull { (id, source) ->
                    source.lines.maxOfOrNull { it.pageIndex + 1 }?.let { id to it }
                }.toMap(),
                texts = sources.values.map { it.text },
            )
    }
}

package com.bradania.zotero.reading.citation

/**
 * A citation mention in the AST: its page, the quad's edges in page-local coordinates, the block it points at,
 * its label and its kind.
 */
data class CitationMention(
    val page: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Target block id in the AST. */
    val targetBlockId: String,
    /** Human-readable label of the mention. */
    val label: String,
    val kind: Kind,
) {
    /**
     * The wire strings must match the block kind strings the parser compares against.
     */
    enum class Kind(val wire: String) {
        CAPTION("caption"),
        REFERENCE("reference"),
        ;

        companion object {
            /**
             * Unknown, empty or null input gives null, so callers can fall back to another way of
             * picking the kind.
             */
            fun fromWire(raw: String?): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }
}

package com.bradania.zotero.reading.citation

/**
 * One mark on a body page that points at something else in the same book: a caption
 * ("צילום מסך 226"), a bibliography entry ("[36]"), or a footnote.
 */
data class CitationMention(
    /** Page number; 1 when the quad names none. */
    val page: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val targetBlockId: String,
    /** The mention's label text. */
    val label: String,
    /** What kind of target this mention points at. */
    val kind: Kind,
) {
    /**
     * The kind of target a mention points at, with its wire value.
     */
    enum class Kind(val wire: String) {
        /** A figure or table caption. */
        CAPTION("caption"),
        /** A bibliography entry. */
        REFERENCE("reference"),
        /** A footnote. */
        FOOTNOTE("footnote");

        /**
         * Wire values match the AST block kinds caption and reference, but footnote has no block
         * kind of its own.
         */
        companion object {
            /** Null for an unknown wire value. */
            fun fromWire(raw: String?): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }
}

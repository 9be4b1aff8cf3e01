package com.bradania.zotero.annotations

/**
 * The annotation kinds the app surfaces. [VISIBLE] is every kind the app can draw.
 * [HIGHLIGHT]/[UNDERLINE] are the text-markup kinds; [STICKY_NOTE]/[TEXT]/[IMAGE] the
 * point-anchored ones.
 */
object AnnotationKind {
    /**
     * Kinds are compared by exact string equality, so stored rows must use these lowercase
     * spellings to be recognised.
     */
    const val HIGHLIGHT = "highlight"
    const val UNDERLINE = "underline"
    const val STICKY_NOTE = "sticky_note"

    /** A standalone page-anchored text box. */
    const val TEXT = "text"

    /** A region selected off the page. */
    const val IMAGE = "image"

    /** Highlight family default stored as 0xAARRGGBB: the yellow family. */
    val DEFAULT_ARGB: Int = HighlightFamily.YELLOW.argb

    /** Underline default stored as 0xAARRGGBB. */
    const val DEFAULT_UNDERLINE_ARGB: Int = 0xFF3679E0.toInt()

    /** Default stored ARGB for [kind]: [DEFAULT_UNDERLINE_ARGB] for an underline, else [DEFAULT_ARGB]. */
    fun defaultArgb(kind: String): Int =
        if (kind == UNDERLINE) DEFAULT_UNDERLINE_ARGB else DEFAULT_ARGB

    /** Whether [kind] is a text-markup kind (highlight or underline). */
    fun isTextMarkup(kind: String): Boolean = kind == HIGHLIGHT || kind == UNDERLINE

    /** Whether [kind] is a point-anchored kind (sticky note, text box or image). */
    fun isPointAnchored(kind: String): Boolean =
        kind == STICKY_NOTE || kind == TEXT || kind == IMAGE

    /** Point-anchored kinds whose body renders in the annotation's text colour. */
    val BODY_IN_TEXT: Set<String> = setOf(STICKY_NOTE, TEXT)

    /** Every kind the app can draw. */
    val VISIBLE: Set<String> = setOf(HIGHLIGHT, UNDERLINE, STICKY_NOTE, TEXT, IMAGE)
}

package com.bradania.zotero.pdf

/**
 * What kind of PDF a document is; [wire] is its string form.
 */
enum class OwnPdfShape(val wire: String) {
    /**
     * The wire strings are the stored form, so renaming one changes its serialized value.
     */
    PAPER("paper"),

    SLIDES("slides"),

    HANDOUT("handout"),

    SCANNED("scanned"),
}

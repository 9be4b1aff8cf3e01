/*
 * Pairs a generated PaperCard with its paper's identifiers, display metadata and file path, and
 * builds a Zotero link to a page of the paper. isZoteroItem decides from the sample flag and the
 * documentId prefix whether a link applies. zoteroPageLink also requires a non-empty fileId.
 */
package com.bradania.zotero.ai

/**
 * A [PaperCard] together with what the app knows about its paper: the Zotero
 * identifiers, the title and authors it is shown with, and the [file] pointer to
 * the paper on disk. [authors] stays a list; shortening to "et al." is left to the display.
 */
data class CardedPaper(
    val fileId: String,
    val documentId: String? = null,
    val groupId: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val isSample: Boolean = false,
    val card: PaperCard,
    val file: String,
) {
    /**
     * True for a paper that stands in the Zotero library: not the sample, and not one opened
     * from a local file (`local:` ids) or as a companion document (`companion:` ids).
     */
    val isZoteroItem: Boolean
        get() = !isSample && documentId != null &&
            !documentId.startsWith("local:") && !documentId.startsWith("companion:")

    /**
     * A `zotero://open-pdf` link that opens the paper's attachment at [page] (counted from
     * zero), or null for a paper Zotero doesn't hold.
     */
    fun zoteroPageLink(page: Int): String? {
        if (!isZoteroItem || fileId.isEmpty()) return null
        // A non-empty groupId selects that group's library path, and a null or empty one selects
        // the user's own library. For example, groupId "42" gives groups/42.
        val library = groupId?.takeIf { it.isNotEmpty() }?.let { "groups/$it" } ?: "library"
        // The zero-based page is made one-based for the link, so page 0 gives page=1.
        return "zotero://open-pdf/$library/items/$fileId?page=${page + 1}"
    }
}

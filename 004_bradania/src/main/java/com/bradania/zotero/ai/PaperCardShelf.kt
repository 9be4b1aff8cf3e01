package com.bradania.zotero.ai

import java.io.File

/** Where the cards live: our library for books that will not travel, the sidecar for the ones that will. */
class PaperCardShelf(
    private val local: PaperCardLocalStore?,
    private val sidecarHasCard: (File) -> Boolean = { PaperCardSidecar.hasCardBeside(it) },
    private val sidecarCard: (File) -> PaperCardSidecar.SidecarCard? = { PaperCardSidecar.readBeside(it) },
    private val anyInFolder: (File) -> Boolean = { PaperCardSidecar.anyCardIn(it) },
) {
    // A paper that does not keep a card has none; travelling papers are checked beside their PDF,
    // others in the local store.
    fun has(paper: PaperCardSidecar.Paper): Boolean =
        if (!paper.keepsCard) false
        else if (paper.travels) paper.pdf?.let { sidecarHasCard(it) } ?: false
        else local?.has(paper.cardKey) ?: false

    // Null when the paper keeps no card, a travelling paper has no PDF, or no local store exists.
    fun card(paper: PaperCardSidecar.Paper): PaperCardSidecar.SidecarCard? =
        if (!paper.keepsCard) null
        else if (paper.travels) paper.pdf?.let { sidecarCard(it) }
        else local?.card(paper.cardKey)

    /** True when the local store or the PDF folder holds any card. */
    fun hasAny(pdfFolder: File?): Boolean =
        local?.hasAny() == true || pdfFolder?.let { anyInFolder(it) } == true
}

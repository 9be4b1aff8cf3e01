/*
 * Finds a likely duplicate of a document by delegating to the catalog duplicate finder and
 * converting its result into local match types. An identifier match records whether the DOI or the
 * arXiv id matched, and a near-title match keeps the finder's score.
 */
package com.bradania.desktop.library

import com.bradania.zotero.library.LibraryCatalogDuplicateFinder
import com.bradania.zotero.zotero.ZoteroClient

// Maps the catalog duplicate finder's matches onto the desktop's own match types.
object LibraryDuplicates {
    enum class Kind { DOI, ARXIV }

    sealed interface Match {
        val document: ZoteroClient.RemoteDocument
        data class Identifier(override val document: ZoteroClient.RemoteDocument, val kind: Kind) : Match
        data class TitleNear(override val document: ZoteroClient.RemoteDocument, val score: Double) : Match
    }

    /**
     * Passes the created document's id as the exclusion so the finder can skip the document
     * itself.
     */
    fun find(documents: List<ZoteroClient.RemoteDocument>, created: ZoteroClient.RemoteDocument): Match? =
        find(documents, created.id, created.title, created.doi, created.arxiv)

    fun find(
        documents: List<ZoteroClient.RemoteDocument>,
        excludingId: String?,
        title: String,
        doi: String?,
        arxiv: String?,
    ): Match? = LibraryCatalogDuplicateFinder.find(documents, title, doi, arxiv, excludingId)?.let { match ->
        when (match) {
            is LibraryCatalogDuplicateFinder.Match.Identifier -> Match.Identifier(
                match.document,
                if (match.kind == LibraryCatalogDuplicateFinder.Match.Kind.DOI) Kind.DOI else Kind.ARXIV,
            )
            is LibraryCatalogDuplicateFinder.Match.TitleNear -> Match.TitleNear(match.document, match.score)
        }
    }
}

package com.bradania.mendeley.library

import com.bradania.mendeley.mendeley.MendeleyClient

import java.util.concurrent.CancellationException

/**
 * What one catalogue fetch brings back: the documents plus what the deltaSync
 * tombstones said has left the organisation since the last sync.
 *
 * The two pages are fetched independently, so they can tell different stories
 * about the same UUID. When they do, the tombstone wins and the document is
 * dropped. see [applied].
 */
internal class CatalogDocumentsFetch(
    val documents: List<MendeleyClient.RemoteDocument>,
    val deletedIds: Set<String>,
    /**
     * True when [documents] is the whole catalogue, so the caller may rebuild
     * rather than merge.
     */
    val isFull: Boolean,
) {
    /**
     * Folds this fetch into [current], given the UUIDs still waiting in the
     * trash.
     */
    fun applied(
        current: List<MendeleyClient.RemoteDocument>,
        trashIds: Set<String>,
    ): List<MendeleyClient.RemoteDocument> = if (isFull) {
        // A full fetch replaces the catalogue outright, so [current] and any tombstones are
        // ignored; only ids still waiting in the trash are held back.
        documents.filterNot { it.id in trashIds }
    } else {
        // Tombstones and trashed ids are removed after the fetched page is merged in.
        mergeCatalogDelta(existing = current, delta = documents, dropIds = deletedIds + trashIds)
    }

    companion object {
        /**
         * Builds the fetch for the step a plan describes: a full catalogue, or
         * a delta since [sinceIso] that falls back to the full catalogue when
         * its tombstones can't be read.
         */
        suspend fun fetch(
            sinceIso: String?,
            all: suspend () -> List<MendeleyClient.RemoteDocument>,
            modifiedSince: suspend (String) -> List<MendeleyClient.RemoteDocument>,
            deletedSince: suspend (String) -> Set<String>,
        ): CatalogDocumentsFetch {
            // No previous sync time means there is nothing to take a delta from, so the whole
            // catalogue is read.
            if (sinceIso == null) {
                return CatalogDocumentsFetch(
                    documents = all(),
                    deletedIds = emptySet(),
                    isFull = true,
                )
            }
            // Without trustworthy tombstones a missed deletion would linger for
            // ever, so the whole catalogue is re-read instead: slower.
            val deleted = try {
                deletedSince(sinceIso)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Tombstones are read before the modified page, so a failed tombstone read never costs
            // a wasted delta request.
            return if (deleted != null) {
                CatalogDocumentsFetch(
                    documents = modifiedSince(sinceIso),
                    deletedIds = deleted,
                    isFull = false,
                )
            } else {
                // Falling back to a full fetch leaves deletedIds empty, since a rebuilt catalogue
                // already lacks removed documents.
                CatalogDocumentsFetch(
                    documents = all(),
                    deletedIds = emptySet(),
                    isFull = true,
                )
            }
        }
    }
}

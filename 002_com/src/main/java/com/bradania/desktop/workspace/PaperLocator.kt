/*
 * locate touches the outside only through its two injected lookups. onDisk is called at most once
 * per call, and only when no open pane matches. inCatalog is called only after every disk match
 * fails, and its group id is passed through into InLibrary. Panes are matched by document id and
 * then file hash; the disk listing is matched by those and then by file id.
 */
package com.bradania.desktop.workspace

import com.bradania.desktop.reader.NoteSource
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Finds the paper behind a note's source: first a pane already open, then the
 * papers on disk, then the catalogue. Anything found nowhere ends in `Missing`.
 */
class PaperLocator(
    /** Papers already on disk. */
    internal val onDisk: () -> List<OpenPaper>,
    /** Looks a document id up in the catalogue: the document and its group id, or null. */
    internal val inCatalog: (documentId: String) -> Pair<ZoteroClient.RemoteDocument, String?>? = { null },
) {
    /** Where a note's source card can be found. */
    sealed class Found {
        /** Already open in a pane. */
        data class Showing(val side: Workspace.Side, val paper: OpenPaper) : Found()

        /** Not open, but on disk. */
        data class OnDisk(val paper: OpenPaper) : Found()

        /**
         * Not on disk, but catalogued in the library. [groupId] is the group
         * the document belongs to, if any.
         */
        data class InLibrary(
            val doc: ZoteroClient.RemoteDocument,
            val groupId: String?,
        ) : Found()

        /** Present nowhere: not open, not on disk, not in the library. */
        object Missing : Found()
    }

    // Search order is fixed: open panes, then disk, then catalogue, so a paper already showing
    // wins over a copy on disk. Within each stage the first match in list order is taken.
    fun locate(source: NoteSource, showing: List<Pair<Workspace.Side, OpenPaper>>): Found {
        // Companion panes never count as the paper itself.
        val hosts = showing.filterNot { it.second.isCompanion }
        // A pane found here returns at once; the disk is never read.
        hosts.firstOrNull { it.second.documentId == source.documentId }?.let {
            // The side of the matching pane is returned with it, so the caller knows which pane
            // already shows the paper.
            return Found.Showing(it.first, it.second)
        }
        // Fall back to matching by file hash when the document id differs.
        source.filehash?.let { hash ->
            hosts.firstOrNull { it.second.filehash == hash }?.let {
                // Companion panes were filtered out above, so a companion sharing the hash never
                // matches.
                return Found.Showing(it.first, it.second)
            }
        }
        // The disk listing is fetched once and only when no pane matches.
        val disk = onDisk()
        // Document id is tried before file hash and file id, so an id match beats an earlier entry
        // matching only by hash.
        disk.firstOrNull { it.documentId == source.documentId }?.let { return Found.OnDisk(it) }
        // A source without a file hash skips this stage; the file id stage is tried only against
        // the disk, never against panes.
        source.filehash?.let { hash ->
            disk.firstOrNull { it.filehash == hash }?.let { return Found.OnDisk(it) }
        }
        // Last, match on file id.
        source.fileId?.let { fileId ->
            disk.firstOrNull { it.fileId == fileId }?.let { return Found.OnDisk(it) }
        }
        // The catalogue is asked only after every disk match fails; by default it finds nothing,
        // so the result is Missing.
        inCatalog(source.documentId)?.let { (doc, groupId) ->
            return Found.InLibrary(doc, groupId)
        }
        // Also reached when the source has neither a file hash nor a file id and its document id
        // matches nothing.
        return Found.Missing
    }
}

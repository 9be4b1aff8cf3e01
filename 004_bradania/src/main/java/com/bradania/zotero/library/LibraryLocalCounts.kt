package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

/**
 * What the device itself knows about the library, derived from its synced metadata and nothing
 * else.
 */
data class LibraryLocalCounts(
    val papers: Int = 0,
    val standalonePdfs: Int = 0,
    val withPdf: Int = 0,
    val onDevice: Int = 0,
    val collections: Int = 0,
    val trashedPapers: Int = 0,
) {
    companion object {
        /**
         * Only documents with a file count towards [withPdf]; [onDevice] counts those for which
         * [isOnDevice] holds, and a document whose file id is its own id is a standalone PDF.
         */
        fun of(
            documents: List<ZoteroClient.RemoteDocument>,
            collections: Int,
            trashedPapers: Int,
            isOnDevice: (ZoteroClient.RemoteDocument) -> Boolean,
        ): LibraryLocalCounts {
            // Every tally starts at zero, so an empty list gives all zeros besides the passed-in
            // collection and trash counts.
            var withPdf = 0
            var onDevice = 0
            var standalone = 0
            for (doc in documents) {
                // A document without a file id is skipped here but still counted in papers, so
                // withPdf never exceeds papers.
                val parent = doc.fileId ?: continue
                withPdf++
                if (isOnDevice(doc)) onDevice++
                if (parent == doc.id) standalone++
            }
            return LibraryLocalCounts(
                papers = documents.size,
                standalonePdfs = standalone,
                withPdf = withPdf,
                onDevice = onDevice,
                collections = collections,
                trashedPapers = trashedPapers,
            )
        }
    }
}

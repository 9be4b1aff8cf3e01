/*
 * Reads the watched folder through java.nio. list takes one snapshot that separates settled PDFs
 * from those modified within settleMillis of the injected clock. readIfUnchanged later checks a
 * file's size and modification time against that snapshot before returning its bytes. Entries
 * carry their Path as the handle; given an entry whose handle is not a Path, the readers return
 * null or false.
 */
package com.bradania.desktop.watch

import android.net.Uri
import com.bradania.zotero.sync.WatchedFolderScan
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The watched folder on the local file system: lists its PDFs, reads and renames them. A file
 * written to within [settleMillis] is still arriving (a download, a copy) and is left for a later
 * pass.
 */
class WatchFolderFiles(
    val settleMillis: Long = DEFAULT_SETTLE_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** One read of the folder: the settled candidate PDFs, every name present, and how many are still arriving. */
    class Listing(
        val entries: List<WatchedFolderScan.Entry>,
        val names: Set<String>,
        val unsettled: Int,
    )

    /** Lists [folder]; null when the folder itself cannot be read. */
    fun list(folder: Path): Listing? = runCatching {
        /**
         * Any exception, even from one file's size or time, discards the whole listing and yields
         * null.
         */
        val entries = ArrayList<WatchedFolderScan.Entry>()
        val names = HashSet<String>()
        var unsettled = 0
        /**
         * Read once, so every file in a listing is judged against the same moment.
         */
        val now = clock()
        Files.newDirectoryStream(folder).use { stream ->
            for (path in stream) {
                val name = path.fileName.toString()
                // Every entry name is recorded before filtering, including hidden files,
                // directories and non-PDFs.
                names.add(name)
                if (!isCandidateName(name) || !Files.isRegularFile(path)) continue
                val modified = Files.getLastModifiedTime(path).toMillis()
                // With settleMillis 3000, a file modified 1000 ms ago counts as unsettled and one
                // modified 4000 ms ago is listed; a modification time in the future also counts as
                // unsettled.
                if (now - modified < settleMillis) {
                    unsettled++
                    continue
                }
                entries.add(WatchedFolderScan.Entry(name, Files.size(path), modified, true, path))
            }
        }
        Listing(entries, names, unsettled)
    }.getOrNull()

    /** The file's bytes, or null when it is gone or has changed since it was listed. */
    fun readIfUnchanged(found: WatchedFolderScan.Found): ByteArray? {
        val path = found.entry.handle as? Path ?: return null
        if (!Files.isRegularFile(path)) return null
        // A file that grew, shrank or was touched since it was listed is skipped for this call.
        if (Files.size(path) != found.entry.size ||
            Files.getLastModifiedTime(path).toMillis() != found.entry.lastModified
        ) return null
        val bytes = Files.readAllBytes(path)
        // The length is checked again after reading, in case the file changed between the checks
        // and the read; I/O errors in this method are not caught.
        return if (bytes.size.toLong() == found.entry.size) bytes else null
    }

    /** Moves [from] to [to], never over an existing file; returns the new path. */
    fun rename(from: Path, to: Path): Path = Files.move(from, to)

    /** SHA-1 of the entry's content, or null when it cannot be read. */
    fun sha1(entry: WatchedFolderScan.Entry): String? {
        val path = entry.handle as? Path ?: return null
        return runCatching { Files.newInputStream(path).use(WatchedFolderScan::sha1) }.getOrNull()
    }

    /** The entry starts with the PDF header. */
    fun looksLikePdf(entry: WatchedFolderScan.Entry): Boolean {
        val path = entry.handle as? Path ?: return false
        return runCatching { Files.newInputStream(path).use(WatchedFolderScan::looksLikePdf) }.getOrDefault(false)
    }

    companion object {
        const val DEFAULT_SETTLE_MILLIS = 3_000L

        /** A visible file named *.pdf. */
        fun isCandidateName(name: String): Boolean = !name.startsWith(".") && name.endsWith(".pdf", ignoreCase = true)

        /** The stored folder URI as a local path; null when it is not a file URI. */
        fun toPath(uri: Uri): Path? =
            runCatching { Paths.get(java.net.URI(uri.toString())) }.getOrNull()

        /**
         * Made absolute first, so the stored URI does not depend on the working directory.
         */
        fun toUri(path: Path): Uri = Uri.parse(path.toAbsolutePath().toUri().toString())
    }
}

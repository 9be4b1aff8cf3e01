package com.bradania.zotero.handoff

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

/**
 * Writes and reads the handoff `.zip`.
 */
object StudentHandoffZip {

    const val MAX_ENTRIES = 20_000
    /**
     * 4,294,967,295 is 2^32 − 1, the largest size a plain (non-zip64) zip field can hold.
     */
    const val MAX_TOTAL_BYTES = 4_294_967_295L

    sealed class ZipError(message: String) : IOException(message) {
        /** The archive is empty, or an entry fails to read back. */
        class Damaged(detail: String) : ZipError(detail)

        /** A file that is not a zip at all gets a different message than a damaged one. */
        class NotAZip : ZipError("not a zip")

        class TooLarge : ZipError("too large")

        /**
         * An entry that tries to climb out of the handoff root.
         */
        class UnsafeName(val name: String) : ZipError("unsafe name $name")

        /**
         * An entry compressed with a method other than stored or deflate.
         */
        class Unsupported(detail: String) : ZipError(detail)
    }

    /** Zips `directory` into `output`. */
    fun write(directory: File, output: File) {
        // The canonical root makes every relativeTo result a plain path under it, even if the root
        // was given through a link or with ".." parts.
        val root = directory.canonicalFile

        // Sorted, so the same handoff makes the same zip on every run — simpler to diff, simpler to reason about.
        val entries = root.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath to it }
            .sortedBy { it.first }
            .toList()

        // This check runs before the old output is deleted, so a handoff with too many files
        // leaves any earlier zip in place.
        if (entries.size > MAX_ENTRIES) throw ZipError.TooLarge()

        output.parentFile?.mkdirs()
        // Deleted first so the new zip never appends to or mixes with a previous file.
        output.delete()

        try {
            ZipOutputStream(output.outputStream().buffered()).use { zip ->
                zip.setLevel(6)
                var written = 0L
                for ((name, file) in entries) {
                    // Each file's size is added before its entry is opened, so an entry that would
                    // pass the limit is never started.
                    written += file.length()
                    if (written > MAX_TOTAL_BYTES) throw ZipError.TooLarge()
                    val entry = ZipEntry(name).apply { time = file.lastModified() }
                    zip.putNextEntry(entry)
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } catch (error: ZipError) {
            // Only ZipError removes the partial zip; other IOExceptions from the copy leave the
            // file as far as it got.
            output.delete()
            throw error
        }
    }

    /**
     * Unpacks `zip` into `directory`. `directory` should be empty: existing files are not removed,
     * so a stale page from the last handoff would sit alongside the new ones.
     */
    fun extract(zip: File, directory: File) {
        if (!zip.isFile) throw ZipError.NotAZip()
        if (zip.length() < 22) throw ZipError.NotAZip()    // 22 is a zip's whole empty-archive end record
        if (zip.length() > MAX_TOTAL_BYTES) throw ZipError.TooLarge()

        directory.mkdirs()
        val archive = try {
            // UTF-8 entry names.
            ZipFile(zip, Charsets.UTF_8)
        } catch (error: ZipException) {
            // ZipFile throws ZipException when no readable central directory is found, which is
            // reported as "not a zip" rather than damaged.
            throw ZipError.NotAZip()
        }
        archive.use { source ->
            if (source.size() == 0) throw ZipError.Damaged("an empty zip")
            if (source.size() > MAX_ENTRIES) throw ZipError.TooLarge()

            var written = 0L
            var files = 0
            val buffer = ByteArray(64 * 1024)

            for (entry in source.entries()) {
                val name = entry.name
                if (entry.isDirectory) continue
                // macOS archive litter is skipped.
                if (name.endsWith("/") || name.startsWith("__MACOSX/") || name.substringAfterLast('/') == ".DS_Store") continue

                // Only stored (0) and deflate (8) are read.
                if (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED) {
                    throw ZipError.Unsupported("$name is compressed in a way this does not read")
                }

                // A null from resolve counts as a name that escapes the handoff root.
                val destination = StudentHandoffLayout.resolve(name, directory) ?: throw ZipError.UnsafeName(name)
                destination.parentFile?.mkdirs()

                try {
                    source.getInputStream(entry).use { input ->
                        destination.outputStream().buffered().use { output ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The count runs across all entries, so the limit caps the whole
                                // unpacked handoff, not each file.
                                written += read
                                // The declared sizes of a synthesized zip can lie; the bytes actually
                                // produced are what fill storage, so they are what this counts.
                                if (written > MAX_TOTAL_BYTES) throw ZipError.TooLarge()
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                } catch (error: ZipException) {
                    // A crc mismatch surfaces mid-read here.
                    throw ZipError.Damaged("$name is damaged")
                }
                // Only real files count; skipped directories and macOS litter do not.
                files += 1
            }

            // An archive holding only directories or litter counts as empty even though size() was
            // above zero.
            if (files == 0) throw ZipError.Damaged("an empty zip")
        }
    }
}

/*
 * Extracts an attachment from a downloaded Zotero WebDAV ZIP, builds the one-entry ZIP that is
 * uploaded, and gives a file's md5. extract opens the archive, picks one entry by three rules
 * tried in a fixed order, and streams it into a part file. create writes a single entry from a
 * local file. All three paths share copyHashing, so every md5 is taken over exactly the bytes that
 * were copied.
 */
package com.bradania.zotero.webdav

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * The ZIP side of Zotero's WebDAV layout: each attachment is stored on the server as
 * `<itemKey>.zip` holding the file under its name, next to a `.prop` naming the file's md5.
 */
object ZoteroZip {

    /** How the attachment was found inside a downloaded ZIP. */
    enum class Rule(val wire: String) {
        /** An entry named exactly like the attachment. */
        NAME("name"),

        /** An entry whose percent-encoded name decodes to the attachment's name. */
        ENCODED("encoded"),

        /** No entry carries the name, but the ZIP holds exactly one file. */
        SOLE("sole"),
    }

    /** The extracted file's md5 (lowercase hex), its size in bytes and the [rule] that found it. */
    class Extracted(val md5: String, val size: Long, val rule: Rule)

    /**
     * Copies the attachment [filename] out of [zip] into [part]. Throws [WebDavError.InvalidZip]
     * when [zip] is not a readable ZIP and [WebDavError.FileNotInZip] when no entry fits.
     */
    fun extract(zip: File, filename: String, part: File): Extracted {
        /**
         * Only a ZipException becomes InvalidZip; any other IOException from opening, such as a
         * missing file, is thrown as it is.
         */
        val archive = try {
            ZipFile(zip)
        } catch (_: ZipException) {
            throw WebDavError.InvalidZip()
        }
        return archive.use {
            // Directory entries are dropped first, so a ZIP holding one folder and one file still
            // counts as a single file under SOLE.
            val files = it.entries().asSequence().filterNot(ZipEntry::isDirectory).toList()
            // The rules are tried in order: exact name, then decoded name, then a sole file. For
            // example, entry "a%20b.pdf" matches filename "a b.pdf" under ENCODED, while two
            // non-matching files make singleOrNull return null and end in FileNotInZip.
            val (entry, rule) = files.firstOrNull { e -> e.name == filename }?.let { e -> e to Rule.NAME }
                ?: files.firstOrNull { e -> decoded(e.name) == filename }?.let { e -> e to Rule.ENCODED }
                ?: files.singleOrNull()?.let { e -> e to Rule.SOLE }
                ?: throw WebDavError.FileNotInZip()
            // [part] is overwritten, and the md5 and size describe the uncompressed bytes that
            // were written to it.
            val (md5, size) = it.getInputStream(entry).use { input -> part.outputStream().use { out -> copyHashing(input, out) } }
            Extracted(md5, size, rule)
        }
    }

    /** Writes [file] into [zip] as its only entry, named [filename]; returns the file's md5. */
    fun create(file: File, filename: String, zip: File): String =
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry(filename).apply { time = file.lastModified() })
            // The md5 is taken from the source file's bytes, which are also the entry's
            // uncompressed content; the entry above carries the file's modification time.
            val (md5, _) = file.inputStream().use { input -> copyHashing(input, out) }
            out.closeEntry()
            md5
        }

    /** The md5 of [file] as lowercase hex. */
    fun md5(file: File): String =
        file.inputStream().use { input -> copyHashing(input, OutputStream.nullOutputStream()).first }

    /**
     * '+' is turned into %2B first, so URLDecoder keeps a literal plus instead of decoding it to a
     * space. A malformed escape such as "%zz" gives null, which never equals a filename.
     */
    private fun decoded(name: String): String? =
        runCatching { URLDecoder.decode(name.replace("+", "%2B"), Charsets.UTF_8) }.getOrNull()

    /** Copies [input] to [out]; returns the md5 (lowercase hex) and the byte count. */
    private fun copyHashing(input: InputStream, out: OutputStream): Pair<String, Long> {
        // Each 64 KiB chunk is hashed and written in the same pass, so the source is read only
        // once.
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            out.write(buffer, 0, read)
            total += read
        }
        // Every digest byte becomes two lowercase hex digits, giving a 32-character md5 string.
        return digest.digest().joinToString("") { "%02x".format(it) } to total
    }
}

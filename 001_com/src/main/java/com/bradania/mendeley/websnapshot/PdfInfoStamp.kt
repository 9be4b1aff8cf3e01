package com.bradania.mendeley.websnapshot

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.max

/**
 * Adds a document Info dictionary (title, author, creator) to a PDF.
 *
 * This appends one incremental update rather than rewriting the file, so the
 * original body is never touched.
 *
 * It requires a cross-reference table and an unencrypted trailer. Returns false
 * when either is missing, leaving the file as it was.
 */
object PdfInfoStamp {

    const val AUTHOR = "Quillmark"

    private val STARTXREF = Regex("""startxref\s+(\d+)""")
    private val SIZE = Regex("""/Size\s+(\d+)""")
    private val ROOT = Regex("""/Root\s+\d+\s+\d+\s+R""")
    private val ID = Regex("""/ID\s*\[[^\]]*\]""")

    /** How far from the end to look for `startxref`. */
    private const val TAIL_BYTES = 4096L

    fun stamp(file: File, title: String, author: String = AUTHOR): Boolean {
        val length = file.length()
        if (length < 32) return false

        // Only the tail is read, to bound memory. The last startxref wins because each later
        // update is appended after the earlier ones.
        val tail = read(file, max(0L, length - TAIL_BYTES), length)
        val startxref = STARTXREF.findAll(tail).lastOrNull()
            ?.groupValues?.get(1)?.toLongOrNull() ?: return false
        // The offset must point inside the file, or the table cannot be read.
        if (startxref <= 0 || startxref >= length) return false

        val section = read(file, startxref, length)
        if (!section.trimStart().startsWith("xref")) return false // not a cross-reference table
        val trailerStart = section.indexOf("trailer")
        if (trailerStart < 0) return false

        // The trailer runs up to the next startxref, or to the end of the section when there is
        // none.
        val trailerEnd = section.indexOf("startxref", trailerStart).takeIf { it > 0 } ?: section.length
        val trailerBlock = section.substring(trailerStart, trailerEnd)
        if (trailerBlock.contains("/Encrypt")) return false

        // /Size is one past the highest object number, so it is free for the new Info object.
        val size = SIZE.find(trailerBlock)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        val root = ROOT.find(trailerBlock)?.value ?: return false
        val id = ID.find(trailerBlock)?.value

        RandomAccessFile(file, "rw").use { out ->
            out.seek(length)
            val objNumber = size
            // For example, with length 1000 the object starts at byte 1001.
            val objOffset = length + 1 // the object starts after the "\n" written at the old end

            val info = buildString {
                append('\n')
                append("$objNumber 0 obj\n")
                append("<< /Title ${textString(title)} /Author ${textString(author)}")
                append(" /Creator ${textString(author)} >>\n")
                append("endobj\n")
            }
            // Hex strings keep info ASCII, so its char count equals its ISO-8859-1 byte count.
            val xrefOffset = length + info.length

            val update = buildString {
                append(info)
                append("xref\n${objNumber} 1\n")
                // Each xref entry must be exactly 20 bytes: a 10-digit offset, a 5-digit
                // generation, "n", then space and newline.
                append("%010d 00000 n \n".format(Locale.ROOT, objOffset))
                // /Prev links to the old table so that readers still find every earlier object.
                // /ID is copied because this trailer takes the place of the old one.
                append("trailer\n<< /Size ${size + 1} $root /Info $objNumber 0 R /Prev $startxref")
                if (id != null) append(' ').append(id)
                append(" >>\n")
                append("startxref\n${xrefOffset}\n%%EOF\n")
            }
            out.write(update.toByteArray(Charsets.ISO_8859_1))
        }
        return true
    }

    /** Encodes text as a PDF hex string in UTF-16BE with a byte-order mark. */
    internal fun textString(text: String): String {
        // For example, "A" becomes <FEFF0041>.
        val utf16 = byteArrayOf(0xFE.toByte(), 0xFF.toByte()) +
            text.toByteArray(Charsets.UTF_16BE)
        return utf16.joinToString("", prefix = "<", postfix = ">") {
            "%02X".format(it.toInt() and 0xFF)
        }
    }

    private fun read(file: File, from: Long, to: Long): String =
        RandomAccessFile(file, "r").use { raf ->
            val bytes = ByteArray((to - from).toInt())
            raf.seek(from)
            raf.readFully(bytes)
            String(bytes, Charsets.ISO_8859_1)
        }
}

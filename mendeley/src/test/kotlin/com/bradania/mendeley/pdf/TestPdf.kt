/*
 * Builds small, complete PDF files in memory for tests. text, placed and encrypted each list their
 * object bodies as strings, and write numbers those objects from 1 in list order. Every "N 0 R"
 * inside a body therefore depends on where its target sits in that list. write lays out the
 * header, the objects, a cross-reference table of byte offsets and the trailer. Only encrypted
 * uses md5, rc4, padded and hex, to derive its O and U entries and to scramble its one content
 * stream.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/** Writes small PDFs for the tests: text pages with an outline, a page of placed lines, or one page encrypted (RC4, 40-bit). */
object TestPdf {
    private val pad = intArrayOf(
        0x28, 0xBF, 0x4E, 0x5E, 0x4E, 0x75, 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF, 0xFA, 0x01, 0x08,
        0x2E, 0x2E, 0x00, 0xB6, 0xD0, 0x68, 0x3E, 0x80, 0x2F, 0x0C, 0xA9, 0xFE, 0x64, 0x53, 0x69, 0x7A,
    ).map { it.toByte() }.toByteArray()

    /**
     * Always 32 bytes: the password's Latin-1 bytes followed by pad, cut to 32. For "ab" that is
     * the 2 password bytes and the first 30 bytes of pad.
     */
    private fun padded(password: String) = (password.toByteArray(Charsets.ISO_8859_1) + pad).copyOf(32)
    private fun md5(vararg parts: ByteArray) = MessageDigest.getInstance("MD5").run { parts.forEach(::update); digest() }

    /**
     * Encrypts and decrypts alike, and the output is as long as data. Key bytes are read unsigned
     * and repeat when the key is shorter than 256 bytes.
     */
    private fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) { j = (j + s[i] + (key[i % key.size].toInt() and 0xFF)) and 0xFF; s[i] = s[j].also { s[j] = s[i] } }
        var a = 0; var b = 0
        return ByteArray(data.size) { k ->
            a = (a + 1) and 0xFF; b = (b + s[a]) and 0xFF; s[a] = s[b].also { s[b] = s[a] }
            (data[k].toInt() xor s[(s[a] + s[b]) and 0xFF]).toByte()
        }
    }

    /**
     * A negative Byte is formatted as its unsigned value, so each byte gives exactly two digits
     * (-1 gives "FF").
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    /** Pages of one text line each; an outline entry per page titled by [titles]. */
    fun text(lines: List<String>, titles: List<String> = emptyList()): ByteArray {
        val n = lines.size
        val objects = mutableListOf<String>()
        // Objects 1 to 3 are the catalogue, the page tree and the font. Page i is object 4+2i and
        // its stream is 5+2i, so two lines give pages 4 and 6 with streams 5 and 7.
        val pageIds = (0 until n).map { 4 + 2 * it }
        objects += "<< /Type /Catalog /Pages 2 0 R" + (if (titles.isNotEmpty()) " /Outlines ${4 + 2 * n} 0 R" else "") + " >>"
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count $n >>"
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        lines.forEachIndexed { i, line ->
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            val content = "BT /F1 24 Tf 72 700 Td ($line) Tj ET"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        if (titles.isNotEmpty()) {
            // The outline root follows the last stream at 4+2n, and its items start at 5+2n; with
            // n = 2 the root is 8 and the items are 9 and 10. Title i points at page i, so there
            // may not be more titles than lines.
            val first = 5 + 2 * n
            objects += "<< /Type /Outlines /First $first 0 R /Last ${first + titles.size - 1} 0 R /Count ${titles.size} >>"
            titles.forEachIndexed { i, title ->
                val links = (if (i > 0) " /Prev ${first + i - 1} 0 R" else "") + (if (i < titles.size - 1) " /Next ${first + i + 1} 0 R" else "")
                objects += "<< /Title ($title) /Parent ${4 + 2 * n} 0 R /Dest [${pageIds[i]} 0 R /XYZ 0 792 0]$links >>"
            }
        }
        return write(objects, "")
    }

    /** One page of 10pt lines (16pt for [headings]), each written at its left x and baseline y (points). */
    fun placed(lines: List<Triple<Int, Int, String>>, headings: Set<String> = emptySet()): ByteArray {
        // Each line sets its own size and an absolute text matrix with Tm, so its place does not
        // depend on the line before. For example, (72, 700, "Intro") as a heading becomes "/F1 16
        // Tf 1 0 0 1 72 700 Tm (Intro) Tj".
        val content = "BT /F1 10 Tf " + lines.joinToString(" ") { (x, y, line) -> "/F1 ${if (line in headings) 16 else 10} Tf 1 0 0 1 $x $y Tm ($line) Tj" } + " ET"
        return write(listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents 5 0 R >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        ), "")
    }

    /** One page reading [line], locked with the user password [user]. */
    fun encrypted(line: String, user: String, owner: String = "owner-$user"): ByteArray {
        val id = md5(line.toByteArray())
        val o = rc4(md5(padded(owner)).copyOf(5), padded(user))
        // This is -4 as a little-endian 32-bit integer, matching /P -4 in the Encrypt dictionary;
        // it enters the key hash in this byte order.
        val p = byteArrayOf(0xFC.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        val key = md5(padded(user), o, p, id).copyOf(5)
        val u = rc4(key, pad)
        val content = "BT /F1 24 Tf 72 700 Td ($line) Tj ET".toByteArray(Charsets.ISO_8859_1)
        // The key for object 5, generation 0, is the 5-byte file key plus the object number's
        // three low bytes and the generation's two. Those 10 bytes are hashed and the hash is cut
        // to 5+5 = 10 bytes.
        val objectKey = md5(key, byteArrayOf(5, 0, 0, 0, 0)).copyOf(10)
        // ISO-8859-1 maps each byte to one character and back, so write emits the ciphertext
        // unchanged and /Length content.size still counts its bytes.
        val stream = String(rc4(objectKey, content), Charsets.ISO_8859_1)
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents 5 0 R >>",
            "<< /Length ${content.size} >>\nstream\n$stream\nendstream",
            "<< /Filter /Standard /V 1 /R 2 /O <${hex(o)}> /U <${hex(u)}> /P -4 >>",
        )
        return write(objects, " /Encrypt 6 0 R /ID [<${hex(id)}> <${hex(id)}>]")
    }

    private fun write(objects: List<String>, trailerExtra: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        // Each offset is the byte count before that object's header, which is what the xref table
        // records.
        val offsets = objects.mapIndexed { i, body -> out.size().also { put("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.size()
        // Entry 0 is the free head, so the entry count and /Size are one more than the number of
        // objects. Every entry, including its space and newline, is 20 bytes.
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { put("%010d 00000 n \n".format(it)) }
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R$trailerExtra >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}

package com.bradania.mendeley.websnapshot

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.Normalizer
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Repairs PDFs whose ToUnicode CMaps map text to CJK radicals or strokes
 * instead of the ordinary ideographs, so that extracted text comes out right.
 *
 * Only ToUnicode streams are rewritten; every other object is copied through
 * byte for byte. Only classic xref tables are handled, and every parsing step
 * gives up (leaving the file untouched) rather than guessing.
 */
object PdfTextRepair {

    /** Punctuation code points mapped to the forms the text should carry. */
    private val PUNCTUATION: Map<Int, Int> = mapOf(
        0x2027 to 0x30FB,     // hyphenation point -> katakana middle dot
        0x2329 to 0x3008, 0x232A to 0x3009, // angle brackets
        0x2215 to 0xFF0F,     // division slash -> fullwidth solidus
        0x2035 to 0xFF40,     // reversed prime -> fullwidth grave accent
    )

    /** Per-language overrides, keyed by language tag; checked before anything else. */
    private val BY_LANGUAGE: Map<String, Map<Int, Int>> = mapOf(
        "ja" to mapOf(
            0x2EAB to 0x7F52, 0x2F3E to 0x6238, 0x3ADA to 0x66F6, 0x3B35 to 0x80F6,
        ),
        "zh-CN" to mapOf(
            0x2E95 to 0x5F50, 0x2F3E to 0x6237, 0x3ADA to 0x66F6, 0x3B35 to 0x80F6,
            0x3B3A to 0x5E50, 0x3BA3 to 0x69E9,
        ),
        "zh-TW" to mapOf(
            0x3ADA to 0x66F6, 0x3B3A to 0x5E50,
        ),
        "ko" to mapOf(
            0x2EAB to 0x7F52, 0x3ADA to 0x66F6, 0x3B35 to 0x80F6,
        ),
    )

    /**
     * Radical and stroke code points mapped to the ideograph each stands
     * for; consulted before falling back to NFKC folding.
     */
    private val EQUIVALENTS: Map<Int, Int> by lazy {
        "2E81:5382 2E82:4E5B 2E83:4E5A 2E84:4E59 2E85:4EBB 2E86:5182 2E87:20628 2E88:5200 2E89:5202 2E8A:535C 2E8B:353E 2E8C:5C0F 2E8D:5C0F 2E8E:5140 2E8F:5C23 2E90:5C22 2E91:21BC2 2E92:5DF3 2E93:5E7A 2E94:5F51 2E95:2B739 2E96:5FC4 2E97:5FC3 2E98:624C 2E99:6535 2E9B:65E1 2E9C:65E5 2E9D:6708 2E9E:6B7A 2E9F:6BCD 2EA0:6C11 2EA1:6C35 2EA2:6C3A 2EA3:706C 2EA4:722B 2EA5:722B 2EA6:4E2C 2EA7:725B 2EA8:72AD 2EA9:738B 2EAA:24D14 2EAB:76EE 2EAC:793A 2EAD:793B 2EAE:25AD7 2EAF:7CF9 2EB0:7E9F 2EB1:7F53 2EB2:7F52 2EB3:34C1 2EB4:5197 2EB5:2626B 2EB6:7F8A 2EB7:2634C 2EB8:2634B 2EB9:8002 2EBA:8080 2EBB:807F 2EBC:8089 2EBD:26951 2EBE:8279 2EBF:8279 2EC0:8279 2EC1:864E 2EC2:8864 2EC3:8980 2EC4:897F 2EC5:89C1 2EC6:89D2 2EC7:278B2 2EC8:8BA0 2EC9:8D1D 2ECA:27FB7 2ECB:8F66 2ECC:8FB6 2ECD:8FB6 2ECE:8FB6 2ECF:9091 2ED0:9485 2ED1:9577 2ED2:9578 2ED3:957F 2ED4:95E8 2ED5:28E0F 2ED6:961D 2ED7:96E8 2ED8:9752 2ED9:97E6 2EDA:9875 2EDB:98CE 2EDC:98DE 2EDD:98DF 2EDE:2967F 2EDF:98E0 2EE0:9963 2EE1:29810 2EE2:9A6C 2EE3:9AA8 2EE4:9B3C 2EE5:9C7C 2EE6:9E1F 2EE7:5364 2EE8:9EA6 2EE9:9EC4 2EEA:9EFE 2EEB:6589 2EEC:9F50 2EED:6B6F 2EEE:9F7F 2EEF:7ADC 2EF0:9F99 2EF1:9F9C 2EF2:4E80 2EF3:9F9F 31C6:200CC 31CF:4E40 31D0:4E00 31D1:4E28 31D2:4E3F 31D3:4E3F 31D4:4E36 31D5:200CD 31D6:4E5B 31D7:200CA 31D8:200CE 31D9:2010C 31DA:4E85 31DB:21FE8 31DC:200CB 31DD:4E40 31DE:200D1 31DF:4E5A 31E0:4E59 31E1:2010E"
            .trim().split(Regex("\\s+"))
            .associate { entry ->
                entry.substringBefore(':').toInt(16) to entry.substringAfter(':').toInt(16)
            }
    }

    /** The substitute for [codePoint] in [language]'s font, if one is owed. */
    fun replacement(codePoint: Int, language: String? = null): Int? {
        // A per-language override beats the general table: the same radical can stand for
        // different ideographs per region, for example 0x2F3E gives 0x6238 for "ja" and 0x6237 for
        // "zh-CN".
        val override = language?.let { BY_LANGUAGE[it]?.get(codePoint) }
        if (override != null) return override
        ideographFor(codePoint)?.let { return it }
        return PUNCTUATION[codePoint]
    }

    /**
     * The language of an embedded font, read from the CJK region tag in its
     * name after the subset prefix.
     */
    fun languageOfFont(name: String?): String? {
        if (name == null) return null
        // A subset prefix such as "ABCDEF+" is dropped before matching; names without '+' are
        // matched whole.
        val postscript = name.substringAfter('+').uppercase()
        return when {
            Regex("""CJK(JP|JA)""").containsMatchIn(postscript) -> "ja"
            Regex("""CJK(SC|CN)""").containsMatchIn(postscript) -> "zh-CN"
            Regex("""CJK(TC|HK|TW)""").containsMatchIn(postscript) -> "zh-TW"
            Regex("""CJK(KR|KO)""").containsMatchIn(postscript) -> "ko"
            else -> null
        }
    }

    /** CJK Radicals Supplement, Kangxi Radicals and CJK Strokes. */
    fun isRadical(codePoint: Int): Boolean =
        codePoint in 0x2E80..0x2FDF || codePoint in 0x31C0..0x31EF

    /**
     * The ordinary ideograph the radical or stroke in [codePoint] stands for,
     * or null when there is none.
     */
    fun ideographFor(codePoint: Int): Int? {
        if (!isRadical(codePoint)) return null
        EQUIVALENTS[codePoint]?.let { return it }
        // Otherwise accept an NFKC fold to a single, different code point.
        val text = String(Character.toChars(codePoint))
        // NFKC maps many Kangxi radicals to their unified ideograph. The fold is accepted only
        // when it yields exactly one code point, and not the radical itself.
        val folded = Normalizer.normalize(text, Normalizer.Form.NFKC)
        val cp = folded.codePointAt(0)
        // Comparing length with charCount(cp) also covers supplementary results that take two
        // chars.
        return if (folded.length == Character.charCount(cp) && cp != codePoint) cp else null
    }

    data class Result(val streams: Int, val characters: Int)

    private class Obj(val number: Int, val start: Long, var end: Long)

    /**
     * Reads up to [length] Latin-1 characters at [at], clamped to the end of
     * the file. Returns "" for a position at or past the end.
     */
    private fun RandomAccessFile.text(at: Long, length: Int): String {
        /**
         * A position past the end makes the count negative, so it is clamped to 0 and an empty
         * string comes back.
         */
        val n = minOf(length.toLong(), length() - at).toInt().coerceAtLeast(0)
        val bytes = ByteArray(n)
        seek(at)
        readFully(bytes)
        return String(bytes, Charsets.ISO_8859_1)
    }

    /**
     * Repairs [file] in place. Returns Result(0, 0) when nothing was repaired
     * or anything failed along the way.
     */
    fun repair(file: File): Result =
        runCatching { repairOrThrow(file) }.getOrNull() ?: Result(0, 0)

    private fun repairOrThrow(file: File): Result? {
        val replaced = HashMap<Int, ByteArray>()
        var characters = 0

        val objects = mutableListOf<Obj>()
        var count = 0
        var startxref = 0L
        var trailer = ""

        RandomAccessFile(file, "r").use { raf ->
            val size = raf.length()

            // startxref sits in the file's last kilobyte.
            val tail = raf.text(maxOf(0, size - 1024), 1024)
            // The pattern is anchored at the end of the tail, so only the last startxref counts
            // and a file with trailing garbage is refused.
            val offset = Regex("""startxref\s+(\d+)\s+%%EOF\s*$""").find(tail)
                ?.groupValues?.get(1)?.toLong() ?: return null
            if (offset <= 0 || offset >= size) return null
            startxref = offset

            // The classic table runs to its trailer keyword; everything after
            // the trailer is the old startxref line, which a rewrite replaces.
            val section = raf.text(offset, minOf(size - offset, 64L * 1024 * 1024).toInt())
            if (!section.startsWith("xref")) return null
            val trailerAt = section.indexOf("trailer")
            val startxrefAt = section.indexOf("startxref", maxOf(trailerAt, 0))
            if (trailerAt < 0 || startxrefAt < 0) return null
            trailer = section.substring(trailerAt, startxrefAt)
            val table = section.substring(0, trailerAt)
            val lines = table.lines().map(String::trim).filter(String::isNotEmpty)
            if (lines.size < 2 || lines[0] != "xref") return null
            val header = lines[1].split(" ")
            // Only a single subsection starting at object 0 is accepted; a table split into
            // several subsections fails the line count below.
            if (header.size != 2 || header[0] != "0") return null // must start at 0
            count = header[1].toInt()
            if (lines.size != 2 + count) return null
            for (index in 0 until count) {
                val fields = lines[2 + index].split(" ")
                if (fields.size < 3) return null
                // Free entries are skipped, and generation numbers are ignored; the header check
                // below expects generation 0.
                if (fields[2] == "n") objects.add(Obj(index, fields[0].toLong(), 0))
            }
            if (objects.isEmpty()) return null
            objects.sortBy { it.start }
            for (index in objects.indices) {
                objects[index].end =
                    if (index + 1 < objects.size) objects[index + 1].start else startxref
                // Objects are laid end to end by start offset, so two entries sharing an offset,
                // or an entry at or past startxref, give an empty span and abort.
                if (objects[index].end <= objects[index].start) return null
                // Each entry must point at its own object header.
                if (!raf.text(objects[index].start, 24).startsWith("${objects[index].number} 0 obj")) return null
            }

            // Find the font objects connecting ToUnicode streams to the
            // fonts they serve, and the names that tell their language.
            val toUnicodeStreams = HashMap<Int, Int>()  // stream -> font
            val fontAt = HashMap<Int, Int>()            // font -> descriptor
            val receiverAt = HashMap<Int, Int>()        // Type0 -> descendant
            val names = HashMap<Int, String>()          // descriptor -> name
            for (found in objects) {
                val declared = found.end - found.start
                val head = raf.text(found.start, minOf(declared, 65_536).toInt())
                val dictionary = when {
                    // The dictionary of a stream object ends at the stream keyword, so binary data
                    // is never searched for keys.
                    head.contains("stream") -> head.substringBefore("stream")
                    // A dictionary longer than 64 KB is read whole only up to 4 MB; beyond that
                    // the first 64 KB is used.
                    declared > head.length && declared <= 4L * 1024 * 1024 ->
                        raf.text(found.start, declared.toInt())
                    else -> head
                }
                Regex("""/ToUnicode\s+(\d+)\s+0\s+R""").find(dictionary)
                    ?.let { toUnicodeStreams[it.groupValues[1].toInt()] = found.number }
                Regex("""/FontDescriptor\s+(\d+)\s+0\s+R""").find(dictionary)
                    ?.let { fontAt[found.number] = it.groupValues[1].toInt() }
                Regex("""/DescendantFonts\s*\[\s*(\d+)\s+0\s+R""").find(dictionary)
                    ?.let { receiverAt[found.number] = it.groupValues[1].toInt() }
                Regex("""/FontName\s*/([^\s/>\]]+)""").find(dictionary)
                    ?.let { names[found.number] = it.groupValues[1] }
            }

            // A font's descriptor is its own or, for a Type0 font, its descendant's.
            fun language(font: Int): String? {
                // A Type0 font has no descriptor of its own, so its first descendant's descriptor
                // is used; with neither, the language is unknown.
                val descriptor = fontAt[font] ?: receiverAt[font]?.let { fontAt[it] } ?: return null
                return languageOfFont(names[descriptor])
            }

            // Collect the repaired ToUnicode streams; the rewrite follows.
            for (found in objects) {
                val font = toUnicodeStreams[found.number] ?: continue
                // ToUnicode objects over 16 MB are left unrepaired rather than loaded into memory.
                if (found.end - found.start > 16L * 1024L * 1024L) continue
                val bytes = ByteArray((found.end - found.start).toInt())
                raf.seek(found.start)
                raf.readFully(bytes)
                val fixed = mendStream(bytes, language(font)) ?: continue
                replaced[found.number] = fixed.first
                characters += fixed.second
            }
        }
        if (replaced.isEmpty()) return null // every ToUnicode stream was clean

        // The rewrite goes to a sibling file so the move below stays on one file system and the
        // original is never half-written.
        val draft = File(file.parentFile, "${file.name}.mending")
        try {
            RandomAccessFile(file, "r").use { raf ->
                BufferedOutputStream(draft.outputStream(), 64 * 1024).use { output ->
                    var position = 0L
                    fun copy(from: Long, to: Long) {
                        val buffer = ByteArray(64 * 1024)
                        raf.seek(from)
                        var remaining = to - from
                        while (remaining > 0) {
                            val read = raf.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                            if (read < 0) throw EOFException()
                            output.write(buffer, 0, read)
                            remaining -= read
                        }
                        position += to - from
                    }

                    // Everything up to the first object is carried over, the %PDF- header included.
                    copy(0L, objects.first().start)
                    val offsetOf = HashMap<Int, Long>()
                    for (found in objects) {
                        // Offsets are recorded as written, since every object after a mended
                        // stream shifts.
                        offsetOf[found.number] = position
                        val replacement = replaced[found.number]
                        if (replacement != null) {
                            output.write(replacement)
                            position += replacement.size
                        } else {
                            copy(found.start, found.end)
                        }
                    }
                    val xref = StringBuilder("xref\n0 $count\n")
                    for (number in 0 until count) {
                        val offset = offsetOf[number]
                        // Numbers with no in-use object are written as free entries with
                        // generation 65535 and no free-list links.
                        if (offset == null) xref.append("0000000000 65535 f \n")
                        else xref.append("%010d 00000 n \n".format(Locale.ROOT, offset))
                    }
                    // The old trailer is reused as is; its /Size already matches count and no
                    // /Prev is rewritten.
                    xref.append(trailer)
                    xref.append("startxref\n$position\n%%EOF\n")
                    output.write(xref.toString().toByteArray(Charsets.ISO_8859_1))
                }
            }
            // A failed move leaves the original in place and counts as no repair.
            runCatching { Files.move(draft.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                .getOrElse { return null }
        } finally {
            // After a successful move the draft no longer exists, so this delete only clears a
            // failed attempt.
            draft.delete()
        }
        return Result(replaced.size, characters)
    }

    /**
     * Rewrites the code-to-Unicode mappings of one ToUnicode stream object
     * and returns the new object bytes with the repair count, or null when
     * the stream is unreadable or already clean.
     */
    private fun mendStream(bytes: ByteArray, language: String?): Pair<ByteArray, Int>? {
        // Latin-1 maps every byte to one char, so string offsets are byte offsets.
        val text = String(bytes, Charsets.ISO_8859_1)
        val streamAt = text.indexOf("stream").takeIf { it >= 0 } ?: return null
        val dictionary = text.substring(0, streamAt)
        val length = Regex("""/Length\s+(\d+)(?!\d|\s+0\s+R)""").find(dictionary)
            ?.groupValues?.get(1)?.toInt() ?: return null
        var dataStart = streamAt + "stream".length
        // Only CRLF or LF may follow the stream keyword; a lone CR or anything else is refused
        // rather than guessed.
        if (text.startsWith("\r\n", dataStart)) dataStart += 2
        else if (dataStart < text.length && text[dataStart] == '\n') dataStart += 1
        else return null
        // A /Length running past the object's end means the object spans were wrong, so the stream
        // is left alone.
        if (dataStart + length > bytes.size) return null
        val flate = dictionary.contains("/FlateDecode")
        // Any filter other than FlateDecode, or a FlateDecode in a filter chain, is not decoded;
        // the stream is kept as it was.
        if (dictionary.contains("/Filter") && !flate) return null
        val body = bytes.copyOfRange(dataStart, dataStart + length)
        val cmap = String(if (flate) inflate(body) ?: return null else body, Charsets.ISO_8859_1)

        val (mended, changed) = mendCMap(cmap, language)
        if (changed == 0) return null

        val output = mended.toByteArray(Charsets.ISO_8859_1)
        val stored = if (flate) deflate(output) else output
        // Only the first /Length is rewritten, so the dictionary keeps every other key byte for
        // byte; the new value is the stored, possibly recompressed, size.
        val header = dictionary.replaceFirst(Regex("""/Length\s+\d+"""), "/Length ${stored.size}")
        val rest = "\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1)
        val result = ByteArrayOutputStream(stored.size + 128)
        result.write(header.toByteArray(Charsets.ISO_8859_1))
        // The data always restarts after a single LF, whatever line ending the source used, so
        // dataStart offsets from the source do not carry over.
        result.write("stream\n".toByteArray(Charsets.ISO_8859_1))
        result.write(stored)
        result.write(rest)
        return result.toByteArray() to changed
    }

    /**
     * Rewrites the bfchar and bfrange entries of [cmap] a replacement exists
     * for and returns the new text with the number of changed targets.
     */
    fun mendCMap(cmap: String, language: String? = null): Pair<String, Int> {
        var changed = 0
        val chars = Regex("""beginbfchar(.*?)endbfchar""", RegexOption.DOT_MATCHES_ALL)
        var mended = chars.replace(cmap) { section ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").replace(section.groupValues[1]) {
                // Targets are decoded as UTF-16 code units; a hex string whose length is not a
                // multiple of four decodes to "" and is kept as written.
                val from = decode(it.groupValues[2])
                val to = fix(from, language)
                if (to == from) it.value else {
                    changed++
                    "<${it.groupValues[1]}> <${encode(to)}>"
                }
            }.let { "beginbfchar$it" + "endbfchar" }
        }
        val ranges = Regex("""beginbfrange(.*?)endbfrange""", RegexOption.DOT_MATCHES_ALL)
        mended = ranges.replace(mended) { section ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>\s*(?:<([0-9A-Fa-f]+)>|\[[^\]]*\])""").replace(section.groupValues[1]) { triple ->
                val low = triple.groupValues[1].toLong(16)
                val high = triple.groupValues[2].toLong(16)
                // Reversed ranges and ranges wider than 256 codes are kept as written, which
                // bounds the size of the array produced.
                if (high < low || high - low > 255) return@replace triple.value
                // A range maps consecutive codes onto consecutive code
                // points; each target is fixed on its own and a changed
                // range is written out as an explicit array.
                val start = decode(triple.groupValues[3])
                    .takeIf { it.isNotEmpty() && it.codePointAt(0).let { c -> it.length == Character.charCount(c) } }
                    ?.codePointAt(0)
                    ?: return@replace triple.value
                // Consecutive targets are taken by code point, so a start of 0x2E81 over
                // <00>..<02> gives 2E81, 2E82, 2E83.
                val targets = (0..(high - low).toInt()).map { String(Character.toChars(start + it)) }
                val repaired = targets.map { fix(it, language) }
                val swaps = repaired.indices.count { repaired[it] != targets[it] }
                if (swaps == 0) return@replace triple.value
                changed += swaps
                "<${triple.groupValues[1]}> <${triple.groupValues[2]}> ${
                    repaired.joinToString(" ", "[", "]") { "<${encode(it)}>" }
                }"
            }.let { "beginbfrange$it" + "endbfrange" }
        }
        return mended to changed
    }

    /** [s] with its single code point replaced, or [s] itself when nothing applies. */
    private fun fix(s: String, language: String?): String {
        if (s.isEmpty()) return s
        val cp = s.codePointAt(0)
        // Targets of more than one code point, such as ligatures, are left alone.
        if (s.length != Character.charCount(cp)) return s
        return replacement(cp, language)?.let { String(Character.toChars(it)) } ?: s
    }

    private fun decode(hex: String): String {
        if (hex.length % 4 != 0) return ""
        val chars = CharArray(hex.length / 4)
        for (index in chars.indices) {
            chars[index] = hex.substring(index * 4, index * 4 + 4).toInt(16).toChar()
        }
        return String(chars)
    }

    /**
     * Each UTF-16 unit is written as four hex digits, so supplementary targets come out as a
     * surrogate pair.
     */
    private fun encode(s: String): String = s.map { "%04X".format(it.code) }.joinToString("")

    /** Returns null past 16 MB of output or when the data does not inflate completely. */
    private fun inflate(bytes: ByteArray): ByteArray? = Inflater().run {
        try {
            setInput(bytes)
            val output = ByteArrayOutputStream(bytes.size * 4)
            val buffer = ByteArray(8192)
            while (!finished()) {
                val produced = inflate(buffer)
                // A stream that ends early or needs a preset dictionary stops here and is refused,
                // since finished() stays false.
                if (produced == 0 && (needsInput() || needsDictionary())) break
                output.write(buffer, 0, produced)
                // Output is capped at 16 MB to bound memory from highly compressed data.
                if (output.size() > 16 * 1024 * 1024) return@run null
            }
            if (finished()) output.toByteArray() else null
        } catch (e: Exception) { null } finally { end() }
    }

    private fun deflate(bytes: ByteArray): ByteArray = Deflater(Deflater.DEFAULT_COMPRESSION).run {
        try {
            setInput(bytes)
            finish()
            val output = ByteArrayOutputStream(bytes.size / 2 + 64)
            val buffer = ByteArray(8192)
            // After finish() deflate keeps returning data until finished() is true, so this loop
            // ends.
            while (!finished()) output.write(buffer, 0, deflate(buffer))
            output.toByteArray()
        } finally { end() }
    }
}

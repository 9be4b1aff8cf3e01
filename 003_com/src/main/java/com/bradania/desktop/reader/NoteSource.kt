package com.bradania.desktop.reader

import com.bradania.desktop.reading.ReadingItem
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.StoredHighlight
import java.io.ByteArrayOutputStream

/**
 * Where a note came from: a single-line comment appended to a note body that
 * points back at the exact passage the note was written on.
 *
 * `<!-- bradania:from v=1 doc="<id>" page=14 mode=reading block="<id>" range=312-340 -->`
 *
 * Parsing is lenient: `doc` and a non-negative `page` are required, every
 * other field is optional, and unknown keys round-trip via [extra]. A
 * malformed marker parses to null, so the note renders as a plain note.
 */
data class NoteSource(
    val documentId: String,
    val page: Int,
    val fileId: String? = null,
    val filehash: String? = null,
    val groupId: String? = null,
    /** Return-jump scope. */
    val mode: Mode = Mode.PDF,
    /** The annotation row the note was written on. */
    val annotationId: String? = null,
    /** The reading block containing the source passage. */
    val blockId: String? = null,
    /** Offset range within that block. */
    val range: IntRange? = null,
    /** Unknown keys preserved verbatim across parse and [marker]. */
    val extra: Map<String, String> = emptyMap(),
) {
    /** Return-jump scope; an unknown wire value reads as [PDF]. */
    enum class Mode(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        ;

        companion object {
            /**
             * Null or unrecognised values, including those of a newer mode, fall back to PDF.
             */
            fun of(wire: String?): Mode = entries.firstOrNull { it.wire == wire } ?: PDF
        }
    }

    /** The marker, for appending to a note body. */
    fun marker(): String = buildString {
        append(PREFIX).append(' ')
        append("v=").append(VERSION)
        append(' ').append(quoted(Attr.DOC, documentId))
        // Empty optional ids are omitted entirely; parse also maps an empty value to null, so both
        // read the same.
        fileId?.takeIf { it.isNotEmpty() }?.let { append(' ').append(quoted(Attr.FILE, it)) }
        filehash?.takeIf { it.isNotEmpty() }?.let { append(' ').append(quoted(Attr.HASH, it)) }
        groupId?.takeIf { it.isNotEmpty() }?.let { append(' ').append(quoted(Attr.GROUP, it)) }
        // Page and range bounds are clamped to zero because parse rejects a negative page and
        // RANGE_FORM matches digits only.
        append(' ').append("page=").append(page.coerceAtLeast(0))
        append(' ').append("mode=").append(mode.wire)
        annotationId?.takeIf { it.isNotEmpty() }?.let { append(' ').append(quoted(Attr.ANN, it)) }
        blockId?.takeIf { it.isNotEmpty() }?.let { append(' ').append(quoted(Attr.BLOCK, it)) }
        range?.let { append(' ').append("range=").append(it.first.coerceAtLeast(0)).append('-').append(it.last.coerceAtLeast(0)) }
        // Unknown keys in sorted order; known keys and keys that are not
        // valid identifiers are skipped.
        for ((k, v) in extra.toSortedMap()) {
            // Keys that TOKEN could not read back are dropped, so every written pair survives a
            // parse.
            if (k in Attr.KNOWN || !k.matches(KEY)) continue
            append(' ').append(quoted(k, v))
        }
        append(" -->")
    }

    /** Where this marker POINTS, for the chip label and the click's jump. */
    internal fun toTarget(quote: String?): ReaderTarget = ReaderTarget(
        page = page,
        mode = mode,
        annotationId = annotationId,
        blockId = blockId,
        range = range,
        quote = quote?.takeIf { it.isNotBlank() },
    )

    companion object {
        const val PREFIX = "<!-- bradania:from"
        private const val VERSION = 1
        private val KEY = Regex("[A-Za-z][A-Za-z0-9_.]*")
        private val LINE = Regex("^\\s*<!--\\s*bradania:from\\s+(.*?)\\s*-->\\s*$")
        /** ident=value where value is quoted or a bare token (no space/quote). */
        private val TOKEN = Regex("([A-Za-z][A-Za-z0-9_.]*)=(?:\"([^\"]*)\"|([^\\s\"]+))")
        /** At most nine digits per bound, so the values always fit an Int. */
        private val RANGE_FORM = Regex("^(\\d{1,9})-(\\d{1,9})$")

        /** Characters written unescaped in a marker value. A hyphen is never
         *  written twice in a row; the second one is escaped. */
        private const val SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._~:/+-"

        private object Attr {
            const val V = "v"
            const val DOC = "doc"
            const val FILE = "file"
            const val HASH = "hash"
            const val GROUP = "group"
            const val PAGE = "page"
            const val MODE = "mode"
            const val ANN = "ann"
            const val BLOCK = "block"
            const val RANGE = "range"
            val KNOWN = setOf(V, DOC, FILE, HASH, GROUP, PAGE, MODE, ANN, BLOCK, RANGE)
        }

        /** Cheap prefix check, without parsing the line. */
        fun isMarkerLine(line: String): Boolean = line.trimStart().startsWith(PREFIX)

        /** Tolerant single-line parse. Null means "not a (supported) marker —
         *  render a plain note". Never throws; lines longer than [MAX_LINE]
         *  are rejected before any matching. */
        fun parse(line: String): NoteSource? = try {
            parseOrNull(line)
        } catch (_: Throwable) {
            null
        }

        private fun parseOrNull(line: String): NoteSource? {
            // The length cap runs before the regexes so very long lines cannot make matching
            // expensive.
            if (line.length > MAX_LINE) return null
            // The whole line must be one comment; text before or after the marker makes it a plain
            // line.
            val m = LINE.matchEntire(line) ?: return null
            val body = m.groupValues[1]
            val tokens = LinkedHashMap<String, String>()  // first occurrence wins
            for (t in TOKEN.findAll(body)) {
                val k = t.groupValues[1]
                // Group 2 is the quoted form and may be empty, so it is tested for presence, not
                // for emptiness.
                val raw = if (t.groups[2] != null) t.groupValues[2] else t.groupValues[3]
                // A repeated key keeps its first value; later copies are ignored, including for
                // unknown keys kept in extra.
                if (k !in tokens) {
                    tokens[k] = decode(raw)
                }
            }
            // Required fields.
            val doc = tokens[Attr.DOC]?.takeIf { it.isNotEmpty() } ?: return null
            // A negative or non-numeric page rejects the whole marker, unlike range and mode,
            // which fall back.
            val page = tokens[Attr.PAGE]?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            // Optional fields.
            val range = tokens[Attr.RANGE]?.let { value ->
                val m2 = RANGE_FORM.matchEntire(value) ?: return@let null
                // A reversed range drops only the range.
                val first = m2.groupValues[1].toInt()
                val last = m2.groupValues[2].toInt()
                // For example, "range=40-12" keeps the rest of the source with range null; equal
                // bounds give a one-offset range.
                if (last >= first) first..last else null
            }
            return NoteSource(
                documentId = doc,
                page = page,
                fileId = tokens[Attr.FILE]?.takeIf { it.isNotEmpty() },
                filehash = tokens[Attr.HASH]?.takeIf { it.isNotEmpty() },
                groupId = tokens[Attr.GROUP]?.takeIf { it.isNotEmpty() },
                mode = Mode.of(tokens[Attr.MODE]),
                annotationId = tokens[Attr.ANN]?.takeIf { it.isNotEmpty() },
                blockId = tokens[Attr.BLOCK]?.takeIf { it.isNotEmpty() },
                range = range,
                extra = tokens.filterKeys { it !in Attr.KNOWN },
            )
        }

        /** Every marker line in a document, with its line index (duplicates
         *  included). */
        fun findAll(text: String): List<IndexedValue<NoteSource>> =
            text.split('\n').mapIndexedNotNull { index, line ->
                parse(line)?.let { IndexedValue(index, it) }
            }

        // ===== writers =====

        private fun of(
            paper: OpenPaper,
            page: Int,
            mode: NoteSource.Mode,
            annotationId: String? = null,
            blockId: String? = null,
            range: IntRange? = null,
        ): NoteSource = NoteSource(
            documentId = paper.documentId,
            page = page.coerceAtLeast(0),
            fileId = paper.fileId.takeIf { it.isNotEmpty() },
            filehash = paper.filehash,
            groupId = paper.groupId,
            mode = mode,
            annotationId = annotationId,
            blockId = blockId,
            range = range,
        )

        /** A note written on a PDF selection. [range] is the selected text's
         *  character span on [page]. */
        fun pdfSelection(paper: OpenPaper, page: Int, range: IntRange): NoteSource =
            of(paper, page, NoteSource.Mode.PDF, range = range)

        /** A note written while a specific annotation row was "current". The
         *  first of [pages] wins over the row's own page; the row's range is
         *  kept only in reading mode. */
        fun annotation(paper: OpenPaper, row: StoredHighlight, pages: List<Int>, mode: NoteSource.Mode): NoteSource {
            // An empty pages list falls back to the row's stored page.
            return of(
                paper,
                page = pages.firstOrNull() ?: row.pageIndex,
                mode = mode,
                annotationId = row.id,
                blockId = row.anchorBlockId,
                range = if (mode == NoteSource.Mode.READING) row.anchorRange else null,
            )
        }

        /** A note written on a reading selection. [blockId] + [range] address
         *  the passage precisely. */
        fun readingSelection(paper: OpenPaper, blockId: String, range: IntRange, page: Int): NoteSource =
            of(paper, page, NoteSource.Mode.READING, blockId = blockId, range = range)

        /** A note written on one reading block (the per-block note button). */
        fun block(paper: OpenPaper, item: ReadingItem, page: Int = item.sourcePage - 1): NoteSource {
            // The default page converts the item's one-based sourcePage to the zero-based page
            // used here, e.g. 15 becomes 14.
            return of(paper, page, NoteSource.Mode.READING, blockId = item.sourceBlockId)
        }

        // ===== percent-escaping for attribute values =====
        private fun quoted(key: String, value: String): String =
            "$key=\"${encode(value)}\""

        /** Percent-encodes the UTF-8 bytes of [value], leaving only [SAFE]
         *  characters unescaped and never two literal hyphens in a row. */
        internal fun encode(value: String): String {
            val sb = StringBuilder(value.length + 8)
            var afterHyphen = false
            for (b in value.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt().toChar()
                // Only ASCII bytes can be literal; a negative byte is part of a multi-byte UTF-8
                // sequence and its char conversion is meaningless. A second literal hyphen is
                // refused because "--" inside an HTML comment is not allowed, so "a--b" is written
                // as "a-%2Db".
                val safe = b >= 0 && SAFE.indexOf(c) >= 0 && !(c == '-' && afterHyphen)
                if (safe) {
                    sb.append(c)
                } else {
                    sb.append('%')
                            .append(HEX[b.toInt().shr(4) and 0xF])
                            .append(HEX[b.toInt() and 0xF])
                }
                // An escaped hyphen ends the run: only literal hyphens count.
                afterHyphen = c == '-' && safe
            }
            return sb.toString()
        }

        private const val HEX = "0123456789ABCDEF"
        /** Longest marker line [parse] accepts. */
        private const val MAX_LINE = 4096

        /** Lenient %XX decode: a malformed or truncated escape is kept as
         *  literal text. The collected bytes are read back as UTF-8. */
        internal fun decode(value: String): String {
            // Most values carry no escapes, so they are returned as-is without a byte buffer.
            if ('%' !in value) return value
            val out = ByteArrayOutputStream(value.length)
            var i = 0
            while (i < value.length) {
                val c = value[i]
                if (c == '%' && i + 2 < value.length) {
                    val hi = Character.digit(value[i + 1], 16)
                    val lo = Character.digit(value[i + 2], 16)
                    if (hi >= 0 && lo >= 0) {
                        // Each escape contributes one raw byte, so "%C3%A9" collects two bytes
                        // that are decoded together as "é" at the end, not as two chars.
                        out.write(hi shl 4 or lo)
                        i += 3
                        continue
                    }
                }
                // Non-escape chars are re-encoded to UTF-8, so literal text and escaped bytes can
                // be mixed in one value.
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i++
            }
            // Invalid UTF-8 byte sequences become replacement characters here rather than
            // throwing.
            return String(out.toByteArray(), Charsets.UTF_8)
        }
    }
}

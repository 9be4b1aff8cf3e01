/*
 * Reads a PDF file held in memory. The constructor finds the last startxref offset, follows the
 * cross-reference sections back through /Prev, fills offsets with the newest location of each
 * object and keeps the newest trailer. Later calls rely on that table: obj parses an object at its
 * offset and caches the result, resolve and dict follow references through obj, pages walks the
 * page tree from the catalog, and decoded inflates the data of a stream.
 */
package com.bradania.mendeley.pdf

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * The body, cross-reference table and page tree of one classic-format file.
 *
 * The cross-reference table is read by following the /Prev chain, so an incrementally updated
 * file resolves to the newest version of each object.
 * Cross-reference streams and hybrid cross-reference files are refused (they raise
 * [PdfSyntaxException]).
 */
class PdfFile(val bytes: ByteArray) {

    /** obj number → byte offset in [bytes]; -1 marks a free slot. Newest section wins. */
    val offsets = HashMap<Int, Int>()
    /**
     * Object number to parsed object. A stored null means missing, unreadable, or still being
     * parsed.
     */
    private val cache = HashMap<Int, PdfObj?>()

    /** Trailer of the newest cross-reference section. */
    val trailer: PdfDict

    /** Offset named after the last `startxref` keyword. */
    val startXref: Int

    init {
        // Only the last 2048 bytes are searched for startxref. For example, a 5000-byte file gives
        // a tail starting at 2952, and a shorter file is read from offset 0.
        val tail = String(bytes, (bytes.size - 2048).coerceAtLeast(0),
            bytes.size - (bytes.size - 2048).coerceAtLeast(0), Charsets.ISO_8859_1)
        val at = tail.lastIndexOf("startxref")
        if (at < 0) throw PdfSyntaxException("no startxref")
        // at is relative to the tail, so the tail's start is added back to get an absolute
        // position just past the keyword.
        val afterLit = (bytes.size - 2048).coerceAtLeast(0) + at + "startxref".length
        val startPos = PdfLexer(bytes, afterLit).apply { skipWhite() }
        startXref = startPos.regular().toIntOrNull()
            ?: throw PdfSyntaxException("bad startxref")

        val sections = ArrayList<PdfDict>()
        val seen = HashSet<Int>()
        var next: Int? = startXref
        // seen.add returns false on an offset already visited, so a /Prev cycle ends the loop
        // instead of repeating forever.
        while (next != null && seen.add(next)) {
            val dict = readSection(next)
            sections.add(dict)
            // A missing or non-numeric /Prev ends the chain.
            next = (dict["Prev"] as? PdfNumber)?.intValue
        }
        // The first section read is the newest one.
        trailer = sections.firstOrNull() ?: throw PdfSyntaxException("no trailer")
        if (trailer["XRefStm"] != null) throw PdfSyntaxException("hybrid cross-reference file")
    }

    /** Reads one classic `xref … trailer` section; returns its trailer dict. */
    private fun readSection(offset: Int): PdfDict {
        if (offset !in bytes.indices) throw PdfSyntaxException("xref offset $offset out of range")
        val lx = PdfLexer(bytes, offset)
        lx.skipWhite()
        val head = lx.regular()
        if (head != "xref") {
            // A cross-reference stream: the offset points at "N G obj <<...>> stream".
            throw PdfSyntaxException("not a classic xref table at $offset")
        }
        // Each subsection is "start count" followed by count entries of offset, generation and
        // type. The loop stops at the trailer keyword.
        while (true) {
            lx.skipWhite()
            val first = lx.regular()
            if (first == "trailer") break
            val start = first.toIntOrNull() ?: throw PdfSyntaxException("bad xref subsection '$first'")
            lx.skipWhite()
            val count = lx.regular().toIntOrNull() ?: throw PdfSyntaxException("bad xref count")
            for (i in 0 until count) {
                lx.skipWhite(); val off = lx.regular().toIntOrNull()
                    ?: throw PdfSyntaxException("bad xref entry")
                lx.skipWhite(); lx.regular() // generation
                lx.skipWhite(); val kind = lx.regular()
                // Object 0 is never recorded as in use. A free -1 from a newer section also blocks
                // an older in-use entry: if a newer section frees 5 and an older one puts 5 at
                // offset 900, offsets[5] stays -1.
                if (kind == "n" && !offsets.containsKey(start + i) && start + i != 0) {
                    // 'offsets' holds the newest mapping; the outer loop visits newer sections
                    // first, so never overwrite with an older one.
                    offsets[start + i] = off
                } else if (kind == "f") {
                    // putIfAbsent keeps whatever a newer section already stored.
                    offsets.putIfAbsent(start + i, -1)
                }
            }
        }
        lx.skipWhite()
        return lx.readDict()
    }

    /**
     * Falls back to one past the highest listed number. Keys {1, 4, 7} give 8, and an empty table
     * gives 1.
     */
    val size: Int
        get() = (trailer["Size"] as? PdfNumber)?.intValue ?: ((offsets.keys.maxOrNull() ?: 0) + 1)

    /** @return true if the cross-reference table claims in-use entry [num]. */
    fun exists(num: Int): Boolean = (offsets[num] ?: -1) >= 0

    /** Top-level object [num], or null if free or missing. Unreadable references resolve to null. */
    fun obj(num: Int): PdfObj? {
        // Checks the key, not the value, so a cached null counts as a hit.
        if (num in cache) return cache[num]
        // If a nested resolve reenters obj for this same number, for example through a /Length
        // reference, it gets null instead of recursing.
        cache[num] = null // guard against reference loops
        // Any throwable, stack overflow included, is cached as null, so a failing object is parsed
        // only once.
        val parsed = try { readAt(num) } catch (_: Throwable) { null }
        cache[num] = parsed
        return parsed
    }

    private fun readAt(num: Int): PdfObj? {
        // Free (-1), unlisted and out-of-range offsets give null without throwing.
        val off = offsets[num]?.takeIf { it >= 0 && it < bytes.size } ?: return null
        val lx = PdfLexer(bytes, off)
        lx.skipWhite()
        val n = lx.regular().toIntOrNull()
        // The header must be "num gen obj". The generation is read but not compared.
        if (n != num) throw PdfSyntaxException("object $num not at its offset")
        lx.skipWhite(); lx.regular()
        lx.skipWhite(); if (lx.regular() != "obj") throw PdfSyntaxException("object $num: obj expected")
        val body = lx.readObject()
        if (body is PdfDict) {
            lx.skipWhite()
            // The saved position lets the lexer rewind to just after the dict when no stream
            // keyword follows.
            val save = lx.pos
            if (lx.regular() == "stream") {
                // One newline follows the keyword; the data is the next /Length bytes.
                if (lx.pos < bytes.size && bytes[lx.pos] == '\r'.code.toByte()) lx.pos++
                if (lx.pos < bytes.size && bytes[lx.pos] == '\n'.code.toByte()) lx.pos++
                val len = (resolve(body["Length"]) as? PdfNumber)?.intValue
                    ?: throw PdfSyntaxException("object $num: no stream length")
                // The stream keeps only its start and length, so the bounds are checked here
                // before decoded slices the bytes.
                if (len < 0 || lx.pos + len > bytes.size)
                    throw PdfSyntaxException("object $num: stream runs past the file")
                return PdfStream(body, lx.pos, len)
            } else {
                lx.pos = save
            }
        }
        return body
    }

    /** Follows [PdfRef]s to the object they name. */
    fun resolve(obj: PdfObj?): PdfObj? = if (obj is PdfRef) obj(obj.num) else obj

    fun dict(obj: PdfObj?): PdfDict? = when (val o = resolve(obj)) {
        is PdfDict -> o
        is PdfStream -> o.dict
        else -> null
    }

    /** Leaf pages of the page tree, depth-first, with /Resources inherited from ancestors. */
    fun pages(): List<Page> {
        val root = dict(trailer["Root"]) ?: throw PdfSyntaxException("no catalog")
        val pagesRef = root["Pages"] as? PdfRef ?: throw PdfSyntaxException("no page tree")
        val out = ArrayList<Page>()
        walkPages(HashSet(), out, pagesRef, null, 0)
        return out
    }

    class Page(val ref: PdfRef, val dict: PdfDict, val resources: PdfObj?)

    private fun walkPages(
        visited: HashSet<Int>, out: ArrayList<Page>, ref: PdfRef, inherited: PdfObj?, depth: Int,
    ) {
        /**
         * The walk fails on a node reached twice, whether through a cycle or a shared kid, or on
         * one deeper than 64 levels.
         */
        if (depth > 64 || !visited.add(ref.num)) throw PdfSyntaxException("page tree loops")
        val node = dict(ref) ?: throw PdfSyntaxException("page tree node ${ref.num} missing")
        /**
         * A node's own /Resources replaces the inherited value whole; the two are not merged.
         */
        val resources = node["Resources"] ?: inherited
        val kids = resolve(node["Kids"]) as? PdfArray
        /**
         * A node is treated as internal if typed Pages, or if untyped with a Kids array. Anything
         * else becomes a leaf, including a Page that has Kids.
         */
        if (node.name("Type") == "Pages" || (node.name("Type") == null && kids != null)) {
            kids?.items.orEmpty().forEach { kid ->
                val kidRef = kid as? PdfRef ?: throw PdfSyntaxException("inline page")
                walkPages(visited, out, kidRef, resources, depth + 1)
            }
        } else {
            out.add(Page(ref, node, resources))
        }
    }

    /**
     * Bytes of [s] after its filters. Only FlateDecode without a predictor is decoded;
     * anything else returns null.
     */
    fun decoded(s: PdfStream): ByteArray? {
        // /Filter may be one name or an array applied in order. Any non-name element makes the
        // whole result null.
        val chain = when (val f = resolve(s.dict["Filter"])) {
            null -> emptyList<String>()
            is PdfName -> listOf(f.value)
            is PdfArray -> f.items.map { (resolve(it) as? PdfName)?.value ?: return null }
            else -> return null
        }
        var data = bytes.copyOfRange(s.dataStart, s.dataStart + s.length)
        for (f in chain) {
            // Fl is the abbreviated name of FlateDecode.
            if (f != "FlateDecode" && f != "Fl") return null
            // The same /DecodeParms is checked for every filter in the chain. An array of
            // parameter dicts makes dict return null, so the predictor defaults to 1.
            val parms = resolve(s.dict["DecodeParms"])
            if (parms != null && parms !is PdfLiteral) {
                val p = dict(parms)
                val pred = (p?.get("Predictor") as? PdfNumber)?.intValue ?: 1
                if (pred > 1) return null // e.g. content streams with PNG predictors
            }
            data = inflate(data)
        }
        return data
    }

    /** Inflates zlib data, keeping whatever decoded before an error or the end of input. */
    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        return try {
            inflater.setInput(data)
            // Four times the input is only the initial capacity; the stream grows as needed.
            val out = ByteArrayOutputStream(data.size * 4)
            val buf = ByteArray(16384)
            while (!inflater.finished()) {
                val n = try {
                    inflater.inflate(buf)
                } catch (e: DataFormatException) {
                    // Corrupt data: keep what decoded so far.
                    break
                }
                // Zero output with input exhausted means truncated data, and a preset dictionary
                // is never supplied. Both stop with what decoded so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } finally {
            // Releases the inflater's native zlib memory even when an exception escapes.
            inflater.end()
        }
    }
}

package com.bradania.mendeley.pdf

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Probes PDFium's per-glyph text data and page-object geometry through its C API.
 * Everything degrades to null on any failure so callers can fall back.
 */
object PdfiumProbe {

    val available: Boolean get() = PdfiumNative.available

    // PDF font descriptor "ForceBold" flag.
    const val FONT_FLAG_FORCE_BOLD = 0x40000

    /** Flat per-glyph values, STRIDE doubles per glyph: left, right, bottom, top, size, font id,
     *  unicode, stand-in flag. */
    class CharStyles(
        private val values: DoubleArray,
        val fontNames: Array<String>,
        val fontFlags: IntArray
    ) {
        val count: Int get() = values.size / STRIDE
        fun left(i: Int) = values[i * STRIDE].toFloat()
        fun right(i: Int) = values[i * STRIDE + 1].toFloat()
        fun bottom(i: Int) = values[i * STRIDE + 2].toFloat()
        fun top(i: Int) = values[i * STRIDE + 3].toFloat()
        // Effective font size: the font size scaled by the text matrix (or the loose-box fallback).
        fun size(i: Int) = values[i * STRIDE + 4].toFloat()
        // Index into fontNames / fontFlags, plus the raw codepoint and whether PDFium substituted it.
        fun fontId(i: Int) = values[i * STRIDE + 5].toInt()
        fun unicode(i: Int) = values[i * STRIDE + 6].toInt()
        fun isStandIn(i: Int) = values[i * STRIDE + 7] != 0.0

        fun fontName(i: Int): String {
            val ids = fontNames; val f = fontId(i)
            // Out-of-range ids give an empty name rather than throwing.
            return if (f in ids.indices) ids[f] else ""
        }

        fun flags(i: Int): Int {
            val ids = fontFlags; val f = fontId(i)
            return if (f in ids.indices) ids[f] else 0
        }

        companion object { const val STRIDE = 8 }
    }

    /** Per-glyph styles in text order. Fonts are deduplicated by (name, flags) into dense ids
     *  (FPDFText_GetFontInfo). The stand-in (unicode-map-error) bit is false when that call is
     *  unavailable. */
    fun charStyles(textPagePtr: Long): CharStyles? {
        if (!available || textPagePtr == 0L) return null
        // Any native failure or cast error turns into null through getOrNull.
        return runCatching {
            val tp = MemorySegment.ofAddress(textPagePtr)
            val count = PdfiumNative.textCountChars.invoke(tp) as Int
            // A page with no glyphs yields null, not an empty CharStyles.
            if (count <= 0) return@runCatching null

            val values = DoubleArray(count * CharStyles.STRIDE)
            val names = ArrayList<String>()
            val flagsById = ArrayList<Int>()
            // Exact ((name, flags) → id) so distinct fonts can't collide. A one-entry cache of the
            // previous glyph's font skips the lookup within runs of the same font.
            val ids = HashMap<Pair<String, Int>, Int>()

            Arena.ofConfined().use { arena ->
                val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
                // The four out-pointers are consecutive doubles in one buffer, so a single
                // getAtIndex sweep reads left, right, bottom, top.
                val right2 = box.asSlice(8)
                val bottom2 = box.asSlice(16)
                val top2 = box.asSlice(24)
                val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
                val loose = arena.allocate(PdfiumNative.FS_RECTF)
                val nameBuf = arena.allocate(NAME_BUFFER.toLong())
                val flagsBuf = arena.allocate(ValueLayout.JAVA_INT)
                // One byte is held back so the name stays NUL-terminated for getString even when
                // it fills the buffer.
                val bufLen = PdfiumNative.cLong((NAME_BUFFER - 1).toLong())
                val standIn = PdfiumNative.textHasUnicodeMapError
                // Last-glyph hot-cache: reuse the font id when this glyph names/flags the same face.
                var lastId = -1; var lastName = ""; var lastFlags = 0

                for (i in 0 until count) {
                    val o = i * CharStyles.STRIDE
                    // Char box: left, right, bottom, top.
                    box.fill(0)
                    PdfiumNative.textGetCharBox.invoke(tp, i, box, right2, bottom2, top2) as Int
                    values[o] = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L)
                    values[o + 1] = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L)
                    values[o + 2] = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 2L)
                    values[o + 3] = box.getAtIndex(ValueLayout.JAVA_DOUBLE, 3L)
                    // Effective size = font size × length of the matrix's (c, d) axis.
                    val raw = PdfiumNative.textGetFontSize.invoke(tp, i) as Double
                    var scale = 1.0
                    if (PdfiumNative.textGetMatrix.invoke(tp, i, matrix) as Int != 0) {
                        // The (c, d) pair sits at byte offsets 8 and 12 of FS_MATRIX (a, b, c, d,
                        // e, f as floats), so this reads the vertical axis; a glyph drawn at 12 pt
                        // with d = 2 gets 24. A degenerate axis (length at or below 1e-6, or
                        // non-finite) keeps scale at 1.
                        val a = matrix.get(ValueLayout.JAVA_FLOAT, 8L).toDouble()
                        val b = matrix.get(ValueLayout.JAVA_FLOAT, 12L).toDouble()
                        val len = hypot(a, b)
                        if (len.isFinite() && len > 1e-6) scale = len
                    }
                    val effective = raw * scale
                    var size = effective
                    if (!(size.isFinite() && size > 0)) {
                        // Fallback: loose char box height ÷ 1.2.
                        if (PdfiumNative.textGetLooseCharBox.invoke(tp, i, loose) as Int != 0)
                            // FS_RECTF is left, top, right, bottom as floats, so offsets 4 and 12
                            // are top and bottom; a loose box 14.4 high gives size 12. If this
                            // call fails, the non-positive or non-finite size is stored as is.
                            size = abs(loose.get(ValueLayout.JAVA_FLOAT, 4L).toDouble() -
                                    loose.get(ValueLayout.JAVA_FLOAT, 12L).toDouble()) / 1.2
                    }
                    values[o + 4] = size

                    flagsBuf.set(ValueLayout.JAVA_INT, 0L, 0)
                    nameBuf.fill(0)
                    val nameBytes = PdfiumNative.ulong(PdfiumNative.textGetFontInfo.invoke(tp, i, nameBuf, bufLen, flagsBuf))
                    val fFlags = flagsBuf.get(ValueLayout.JAVA_INT, 0L)
                    // A zero return means the info call failed; the buffer was zeroed first, so
                    // nothing stale is read, and failures share the ("", 0) font entry.
                    val name = if (nameBytes == 0L) "" else nameBuf.getString(0L)

                    // Resolve the dense id: hot-cache first (runs), then the exact map, then new.
                    val id = if (lastId >= 0 && lastFlags == fFlags && lastName == name) lastId else {
                        val found = ids.getOrPut(name to fFlags) {
                            // Past MAX_FONTS distinct faces the map stores -1 for the new key, and
                            // the glyph falls back to id 0, so it reports the first font's name
                            // and flags rather than growing the tables.
                            if (names.size < MAX_FONTS) { names += name; flagsById += fFlags; names.size - 1 } else -1
                        }.takeIf { it >= 0 } ?: 0
                        // The hot-cache holds what id actually resolves to, so after an overflow
                        // to id 0 it remembers font 0 and the next glyph of the overflowing face
                        // goes back through the map.
                        lastId = found; lastName = names.getOrElse(found) { "" }; lastFlags = flagsById.getOrElse(found) { 0 }
                        found
                    }
                    values[o + 5] = id.toDouble()
                    // The codepoint is read as unsigned 32-bit so values with the high bit set
                    // stay positive as doubles.
                    values[o + 6] = ((PdfiumNative.textGetUnicode.invoke(tp, i) as Int).toLong() and 0xFFFFFFFFL).toDouble()
                    // When the unicode-map-error entry point is absent, every glyph is marked 0.
                    values[o + 7] = if (standIn != null && standIn.invoke(tp, i) as Int == 1) 1.0 else 0.0
                }
                CharStyles(values, names.toTypedArray(), flagsById.toIntArray())
            }
        }.getOrNull()
    }

    private const val MAX_FONTS = 512
    private const val NAME_BUFFER = 128

    /** Text rects in PDFium page space from FPDFText_CountRects/GetRect over the whole text page.
     *  Returns a flat array of left, top, right, bottom per rect; null on any failure or no text. */
    fun lineRects(textPagePtr: Long): FloatArray? {
        if (!available || textPagePtr == 0L) return null
        return runCatching {
            val tp = MemorySegment.ofAddress(textPagePtr)
            val chars = PdfiumNative.textCountChars.invoke(tp) as Int
            if (chars <= 0) return@runCatching null
            val n = PdfiumNative.textCountRects.invoke(tp, 0, chars) as Int
            if (n <= 0) return@runCatching null
            val out = FloatArray(n * 4)
            var m = 0
            Arena.ofConfined().use { arena ->
                val r = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
                // PDFium's GetRect order is left, top, right, bottom, so the output is laid out in
                // that order, unlike the l,b,r,t of paintedRects.
                val top = r.asSlice(8)
                val right = r.asSlice(16)
                val bottom = r.asSlice(24)
                for (i in 0 until n) {
                    r.fill(0)
                    if (PdfiumNative.textGetRect.invoke(tp, i, r, top, right, bottom) as Int != 0) {
                        out[m * 4] = r.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L).toFloat()
                        out[m * 4 + 1] = r.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L).toFloat()
                        out[m * 4 + 2] = r.getAtIndex(ValueLayout.JAVA_DOUBLE, 2L).toFloat()
                        out[m * 4 + 3] = r.getAtIndex(ValueLayout.JAVA_DOUBLE, 3L).toFloat()
                        m++
                    }
                }
            }
            // Rects whose GetRect call fails are dropped, and the array is trimmed to the ones
            // that succeeded.
            if (m == n) out else out.copyOf(m * 4)
        }.getOrNull()
    }

    // --- Painted geometry -------------------------------------------------------------------
    // Page-object bounds in PDFium page space, with form objects recursed.

    private const val MAX_RECTS = 20000
    private const val MAX_FORM_DEPTH = 6

    /** Flat `l,b,r,t` rects (page points) for every non-text, non-shading object on the page,
     *  form objects recursed. Null on failure/empty. */
    fun paintedRects(pagePtr: Long): FloatArray? {
        if (!available || pagePtr == 0L) return null
        return runCatching { readPaintedRects(MemorySegment.ofAddress(pagePtr)) }.getOrNull()
    }

    private class Matrix(val a: Float, val b: Float, val c: Float, val d: Float, val e: Float, val f: Float) {
        // (this ∘ outer): apply this, then outer.
        fun then(outer: Matrix) = Matrix(
            a * outer.a + b * outer.c, a * outer.b + b * outer.d, c * outer.a + d * outer.c,
            c * outer.b + d * outer.d, e * outer.a + f * outer.c + outer.e, e * outer.b + f * outer.d + outer.f,
        )
    }

    private class RectSink {
        val data = FloatArray(MAX_RECTS * 4); var count = 0
        fun add(l: Float, b: Float, r: Float, t: Float) {
            // Non-finite rects are dropped, and rects beyond MAX_RECTS are discarded silently.
            if (count >= MAX_RECTS || !l.isFinite() || !b.isFinite() || !r.isFinite() || !t.isFinite()) return
            data[count * 4] = l; data[count * 4 + 1] = b; data[count * 4 + 2] = r; data[count * 4 + 3] = t
            count++
        }
    }

    private class ObjectOut(arena: Arena) {
        val bounds = arena.allocate(ValueLayout.JAVA_FLOAT, 4)
        val bottom = bounds.asSlice(4); val right = bounds.asSlice(8); val top = bounds.asSlice(12)
        val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
    }

    private fun readPaintedRects(page: MemorySegment): FloatArray? {
        val n = PdfiumNative.pageCountObjects.invoke(page) as Int
        if (n <= 0) return null
        val sink = RectSink()
        Arena.ofConfined().use { arena ->
            val out = ObjectOut(arena)
            for (i in 0 until n) {
                // Checked before each object so a page with many objects stops once the sink is
                // full.
                if (sink.count >= MAX_RECTS) break
                val obj = PdfiumNative.pageGetObject.invoke(page, i) as MemorySegment
                if (!PdfiumNative.isNull(obj)) scanObject(obj, null, 0, sink, out)
            }
        }
        // Returns an empty, non-null array when objects exist but none produced a finite rect.
        return sink.data.copyOf(sink.count * 4)
    }

    // Object types 1 (text) and 4 (shading) are skipped; type 5 (form) is recursed.
    private fun scanObject(obj: MemorySegment, toPage: Matrix?, depth: Int, sink: RectSink, out: ObjectOut) {
        val type = PdfiumNative.pageObjGetType.invoke(obj) as Int
        // Text and shading objects are skipped; text is covered by the text-page calls, and a
        // shading's bounds can span the whole clip.
        if (type == 1 || type == 4) return
        if (PdfiumNative.pageObjGetBounds.invoke(obj, out.bounds, out.bottom, out.right, out.top) as Int == 0) return
        var l = out.bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 0); var b = out.bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 1)
        var r = out.bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 2); var t = out.bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 3)
        // Top-level objects already report page-space bounds, so only objects inside forms are
        // transformed.
        if (toPage != null) {    // form-object bounds are form-local; map all four corners (flip/rotate)
            // All four corners are transformed because a flip or rotation can swap which corner is
            // extreme; taking only (l, b) and (r, t) would give an inverted or too-small box under
            // a 90° rotation.
            val xs = floatArrayOf(toPage.a * l + toPage.c * b + toPage.e, toPage.a * r + toPage.c * b + toPage.e,
                                  toPage.a * l + toPage.c * t + toPage.e, toPage.a * r + toPage.c * t + toPage.e)
            val ys = floatArrayOf(toPage.b * l + toPage.d * b + toPage.f, toPage.b * r + toPage.d * b + toPage.f,
                                  toPage.b * l + toPage.d * t + toPage.f, toPage.b * r + toPage.d * t + toPage.f)
            l = xs.min(); r = xs.max(); b = ys.min(); t = ys.max()
        }
        sink.add(l, b, r, t)
        // The form's own bounds are added before its children, so a form yields one outer rect
        // plus one per painted child. Recursion stops at MAX_FORM_DEPTH, which also bounds
        // self-referencing forms.
        if (type != 5 || depth >= MAX_FORM_DEPTH) return
        if (PdfiumNative.pageObjGetMatrix.invoke(obj, out.matrix) as Int == 0) return
        val form = Matrix(out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 0), out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 1),
            out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 2), out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 3),
            out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 4), out.matrix.getAtIndex(ValueLayout.JAVA_FLOAT, 5))
        // The form's own matrix is applied first, then the enclosing chain, so nested forms map
        // child-local coordinates out to page space in one step.
        val chained = if (toPage != null) form.then(toPage) else form
        for (k in 0 until PdfiumNative.formObjCountObjects.invoke(obj) as Int) {
            if (sink.count >= MAX_RECTS) break
            val child = PdfiumNative.formObjGetObject.invoke(obj, PdfiumNative.cLong(k.toLong())) as MemorySegment
            if (!PdfiumNative.isNull(child)) scanObject(child, chained, depth + 1, sink, out)
        }
    }
}

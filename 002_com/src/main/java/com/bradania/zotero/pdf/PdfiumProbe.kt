package com.bradania.zotero.pdf

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Read-only text-page / page-object probe.
 *
 * Every reader copies the native data into Java arrays inside one confined
 * [Arena] and closes it right away, so no [MemorySegment] is ever published.
 *
 * [charStyles] packs eleven numbers per char into a double[11n]:
 *
 * ```
 * offset+0   left (page points)
 * offset+1   right (page points)
 * offset+2   bottom (page points)
 * offset+3   top (page points)
 * offset+4   font size (page points, scaled by the char matrix)
 * offset+5   font descriptor id (index into the CharStyles font names / flags)
 * offset+6   unicode (unsigned 32 bits)
 * offset+7   1 when the char has a unicode map error, else 0
 * offset+8   origin x (upright chars only, else NaN)
 * offset+9   origin y (upright chars only, else NaN)
 * offset+10  1 when the char is generated, else 0
 * ```
 *
 * `upright` means the char matrix's (a, b) column has a cosine above
 * [UPRIGHT_MIN_COSINE]. NaN values mean unknown. The public readers never
 * throw: anything that fails, including a missing symbol, returns null.
 */
object PdfiumProbe {
    val available: Boolean
        get() = PdfiumNative.available

    /** Font flag bit for forced bold (1 shl 18). */
    const val FONT_FLAG_FORCE_BOLD = 262144

    /** A char stopping within this many points of the clip box outside it still counts as inside. */
    private const val GLYPH_CLIP_SLACK = 0.5f

    private const val UPRIGHT_MIN_COSINE = 0.999

    const val GLYPH_STRIDE = 2

    private const val MAX_FONTS = 512
    private const val NAME_BUFFER = 128
    private const val RECT_STRIDE = 5
    private const val MAX_FORM_DEPTH = 6
    private const val MAX_NESTING = 64
    private const val MARGIN_BAND_SHARE = 0.12f
    private const val FORM_RULE_MAX_THICKNESS = 2.5f
    private const val MAX_RECTS = 20_000
    fun charStyles(textPagePtr: Long): CharStyles? {
        if (!available || textPagePtr == 0L) return null
        return runCatching {
            val tp = MemorySegment.ofAddress(textPagePtr)
            readCharStyles(tp)
        }.getOrNull()
    }

    private fun readCharStyles(tp: MemorySegment): CharStyles? {
        val count = PdfiumNative.textCountChars.invoke(tp) as Int
        if (count <= 0) return null
        val stride = 11
        val values = DoubleArray(count * stride)
        val fontNames = ArrayList<String>()
        val fontFlags = ArrayList<Int>()
        val ids = HashMap<Pair<String, Int>, Int>()
        // Font descriptors are deduplicated by (name, flags) as they are read,
        // with a one-slot cache first for runs of chars in the same font.

        Arena.ofConfined().use { arena ->
            val box = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            val boxLeft = box
            val boxRight = box.asSlice(8)
            val boxBottom = box.asSlice(16)
            val boxTop = box.asSlice(24)
            val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
            val rect = arena.allocate(PdfiumNative.FS_RECTF)
            val nameBuf = arena.allocate(NAME_BUFFER.toLong())
            val flagsOut = arena.allocate(ValueLayout.JAVA_INT)
            // One byte of the name buffer is held back, so the string is always NUL-terminated for
            // getString.
            val nameCap = PdfiumNative.cLong((NAME_BUFFER - 1).toLong())
            val unicodeError = PdfiumNative.textHasUnicodeMapError
            val charOriginFn = PdfiumNative.textGetCharOrigin
            val isGeneratedFn = PdfiumNative.textIsGenerated
            val originOut = arena.allocate(ValueLayout.JAVA_DOUBLE, 2)
            val originOutY = originOut.asSlice(8)
            var cachedIdx = -1
            var cachedName = ""
            var cachedFlags = 0
            for (i in 0 until count) {
                val base = i * stride
                box.fill(0)
                // The return value is ignored. The box is zeroed first, so a failed read leaves 0
                // in all four fields.
                PdfiumNative.textGetCharBox.invoke(tp, i, boxLeft, boxRight, boxBottom, boxTop) as Int
                values[base + 0] = boxLeft.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L)
                values[base + 1] = boxLeft.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L)
                values[base + 2] = boxLeft.getAtIndex(ValueLayout.JAVA_DOUBLE, 2L)
                values[base + 3] = boxLeft.getAtIndex(ValueLayout.JAVA_DOUBLE, 3L)
                val fontSize = PdfiumNative.textGetFontSize.invoke(tp, i) as Double
                // Scale from the matrix's (c, d) column; upright when the
                // (a, b) column points along +x.
                var scale = 1.0
                var upright = false
                if (PdfiumNative.textGetMatrix.invoke(tp, i, matrix) as Int != 0) {
                    val matrixC = matrix.get(ValueLayout.JAVA_FLOAT, 8L).toDouble()
                    val matrixD = matrix.get(ValueLayout.JAVA_FLOAT, 12L).toDouble()
                    val r = hypot(matrixC, matrixD)
                    // A degenerate or non-finite (c, d) column leaves scale at 1, so the raw font
                    // size is used.
                    if (r.isFinite() && r > 1e-6) scale = r
                    val matrixA = matrix.get(ValueLayout.JAVA_FLOAT, 0L).toDouble()
                    val matrixB = matrix.get(ValueLayout.JAVA_FLOAT, 4L).toDouble()
                    val rOut = hypot(matrixA, matrixB)
                    // Only a run direction within about 2.6 degrees of +x counts as upright,
                    // because the cosine threshold is 0.999.
                    upright = rOut.isFinite() && rOut > 1e-6 && matrixA / rOut > UPRIGHT_MIN_COSINE
                }
                var effectiveSize = fontSize * scale
                // A zero, negative or non-finite size falls back to the loose box. For example, a
                // loose box 12 points tall gives 12 / 1.2 = 10. If that read also fails, the bad
                // value is kept.
                if (!effectiveSize.isFinite() || effectiveSize <= 0.0) {
                    // Fall back to the loose box height divided by 1.2.
                    if (PdfiumNative.textGetLooseCharBox.invoke(tp, i, rect) as Int != 0) {
                        val top = rect.get(ValueLayout.JAVA_FLOAT, 4L).toDouble()
                        val bottom = rect.get(ValueLayout.JAVA_FLOAT, 12L).toDouble()
                        effectiveSize = abs(top - bottom) / 1.2
                    }
                }
                values[base + 4] = effectiveSize
                flagsOut.set(ValueLayout.JAVA_INT, 0L, 0)
                nameBuf.fill(0)
                val length = PdfiumNative.ulong(PdfiumNative.textGetFontInfo.invoke(tp, i, nameBuf, nameCap, flagsOut))
                val flags = flagsOut.get(ValueLayout.JAVA_INT, 0L)
                // A zero length means no name was read, and the empty string becomes its own
                // descriptor key.
                val rawName = if (length == 0L) "" else nameBuf.getString(0L)
                val idx: Int
                // Consecutive chars usually share a font, so the one-slot cache skips the map
                // lookup.
                if (cachedIdx >= 0 && cachedFlags == flags && cachedName == rawName) {
                    idx = cachedIdx
                } else {
                    var found = ids[rawName to flags] ?: -1
                    // At most MAX_FONTS descriptors are kept. Any new (name, flags) pair beyond
                    // the cap maps to descriptor 0.
                    if (found < 0 && fontNames.size < MAX_FONTS) {
                        found = fontNames.size
                        fontNames.add(rawName)
                        fontFlags.add(flags)
                        ids[rawName to flags] = found
                    }
                    // Over the cap the char falls back to descriptor 0.
                    idx = if (found < 0) 0 else found
                    cachedIdx = idx
                    // The cache holds the stored descriptor. When the cap pushes a char to
                    // descriptor 0, it holds descriptor 0's name and flags, not the char's own.
                    cachedName = if (idx in fontNames.indices) fontNames[idx] else ""
                    cachedFlags = if (idx in fontFlags.indices) fontFlags[idx] else 0
                }
                values[base + 5] = idx.toDouble()
                // Masking reads the native int as unsigned, so values at or above 2^31 don't turn
                // negative.
                values[base + 6] = (PdfiumNative.textGetUnicode.invoke(tp, i) as Int).toLong().and(0xFFFFFFFFL).toDouble()
                // offset 7 is the unicode-map-error flag.
                values[base + 7] = if (unicodeError != null && unicodeError.invoke(tp, i) as Int == 1) 1.0 else 0.0
                values[base + 8] = Double.NaN  // origin x
                values[base + 9] = Double.NaN  // origin y
                // Origins only for upright chars.
                if (upright && charOriginFn != null) {
                    originOut.fill(0)
                    if (charOriginFn.invoke(tp, i, originOut, originOutY) as Int != 0) {
                        val ox = originOut.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L)
                        val oy = originOut.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L)
                        if (ox.isFinite() && oy.isFinite()) {
                            values[base + 8] = ox
                            values[base + 9] = oy
                        }
                    }
                }
                // offset 10 flags generated chars.
                values[base + 10] = if (isGeneratedFn != null && isGeneratedFn.invoke(tp, i) as Int == 1) 1.0 else 0.0
            }
        }
        return CharStyles(values, fontNames.toTypedArray(), fontFlags.toIntArray())
    }

    /**
     * Text rectangles of one page as a [l, t, r, b, ...] float array in page
     * points, as [PdfiumNative.textGetRect] reports them for all chars.
     * Null when the native library is missing, the page has no text, or any
     * native read fails. Never throws.
     */
    fun lineRects(textPagePtr: Long): FloatArray? {
        if (!available || textPagePtr == 0L) return null
        return runCatching {
            val tp = MemorySegment.ofAddress(textPagePtr)
            readLineRects(tp)
        }.getOrNull()
    }

    private fun readLineRects(tp: MemorySegment): FloatArray? {
        val count = PdfiumNative.textCountChars.invoke(tp) as Int
        if (count <= 0) return null
        val rectCount = PdfiumNative.textCountRects.invoke(tp, 0, count) as Int
        if (rectCount <= 0) return null
        val values = FloatArray(rectCount * 4)
        var produced = 0
        Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            val top = out.asSlice(8)
            val right = out.asSlice(16)
            val bottom = out.asSlice(24)
            for (i in 0 until rectCount) {
                out.fill(0)
                if (PdfiumNative.textGetRect.invoke(tp, i, out, top, right, bottom) as Int != 0) {
                    val base = produced * 4
                    values[base] = out.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L).toFloat()
                    values[base + 1] = out.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L).toFloat()
                    values[base + 2] = out.getAtIndex(ValueLayout.JAVA_DOUBLE, 2L).toFloat()
                    values[base + 3] = out.getAtIndex(ValueLayout.JAVA_DOUBLE, 3L).toFloat()
                    produced++
                }
            }
        }
        // textGetRect can fail for some indices. Only successful rows are kept, and the array is
        // trimmed to 4 times the produced count.
        return if (produced == rectCount) values else values.copyOf(produced * 4)
    }

    /**
     * Bounds of painted non-text objects as [l, b, r, t, hidden, ...] rows of
     * [RECT_STRIDE] floats in page points; hidden is 1 when the object is
     * clipped away entirely. Null when the native library is missing, the page
     * has no objects, or any native read fails. Never throws.
     */
    fun paintedRects(pagePtr: Long): FloatArray? {
        if (!available || pagePtr == 0L) return null
        return runCatching {
            val page = MemorySegment.ofAddress(pagePtr)
            readPaintedRects(page)
        }.getOrNull()
    }

    private fun readPaintedRects(page: MemorySegment): FloatArray? {
        val n = PdfiumNative.pageCountObjects.invoke(page) as Int
        if (n <= 0) return null
        val sink = RectSink()
        Arena.ofConfined().use { arena ->
            // Top and bottom bands of the page box count as margins.
            val getBox = PdfiumNative.getPageBoundingBox
            if (getBox != null) {
                val box = arena.allocate(PdfiumNative.FS_RECTF)
                if (getBox.invoke(page, box) as Int != 0) {
                    // The rect field order is left, top, right, bottom. min and max guard against
                    // an inverted top and bottom.
                    val bottom = min(box.get(ValueLayout.JAVA_FLOAT, 4L), box.get(ValueLayout.JAVA_FLOAT, 12L))
                    val top = max(box.get(ValueLayout.JAVA_FLOAT, 4L), box.get(ValueLayout.JAVA_FLOAT, 12L))
                    if (top > bottom && bottom.isFinite() && top.isFinite()) {
                        sink.bands = true
                        // Each band is MARGIN_BAND_SHARE of the page height. For example, a
                        // 792-point page gives bands about 95 points deep at top and bottom.
                        sink.low = bottom + (top - bottom) * MARGIN_BAND_SHARE
                        sink.high = top - (top - bottom) * MARGIN_BAND_SHARE
                    }
                }
            }
            val out = ObjectOut(arena)
            val shown = Shown()
            for (i in 0 until n) {
                val obj = PdfiumNative.pageGetObject.invoke(page, i) as MemorySegment
                if (!PdfiumNative.isNull(obj)) scanObject(obj, null, Clip.OPEN, 0, sink, out, shown)
            }
        }
        // Drop the rows that were discarded (NaN left edge).
        val kept = FloatArray(sink.count * RECT_STRIDE)
        var count = 0
        for (i in 0 until sink.count) {
            if (!sink.data[i * RECT_STRIDE].isNaN()) {
                sink.data.copyInto(kept, count * RECT_STRIDE, i * RECT_STRIDE, (i + 1) * RECT_STRIDE)
                count++
            }
        }
        // Rows whose left edge is NaN come from discarded forms and are removed. The other rows
        // keep their order.
        return kept.copyOf(count * RECT_STRIDE)
    }

    /**
     * Records [obj]'s bounds in [sink] and, when any part of it is visible,
     * leaves its visible box in [shown] and returns true. Text (type 1) and
     * shading (type 4) objects are not recorded. A form (type 5) is recorded
     * as the union of its visible children; forms whose content sits only in
     * the margin bands, or that hold text and otherwise only thin rules, are
     * dropped.
     */
    private fun scanObject(
        obj: MemorySegment,
        toPage: Matrix?,
        outer: Clip,
        depth: Int,
        sink: RectSink,
        out: ObjectOut,
        shown: Shown
    ): Boolean {
        val type = PdfiumNative.pageObjGetType.invoke(obj) as Int
        // Text objects are counted even though they are never recorded. The form checks compare
        // this count before and after the children.
        if (type == 1 && depth <= MAX_FORM_DEPTH) sink.texts++
        val bounds = out.bounds
        if (PdfiumNative.pageObjGetBounds.invoke(obj, bounds, out.bottom, out.right, out.top) as Int == 0) return false
        var l = bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 0L)
        var b = bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 1L)
        var r = bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 2L)
        var t = bounds.getAtIndex(ValueLayout.JAVA_FLOAT, 3L)
        // Child bounds are in form space. All four corners are mapped and re-boxed, so rotation or
        // shear still yields an axis-aligned page box.
        if (toPage != null) {
            val xs = floatArrayOf(toPage.x(l, b), toPage.x(r, b), toPage.x(l, t), toPage.x(r, t))
            val ys = floatArrayOf(toPage.y(l, b), toPage.y(r, b), toPage.y(l, t), toPage.y(r, t))
            l = xs.min()
            r = xs.max()
            b = ys.min()
            t = ys.max()
        }
        val finite = l.isFinite() && b.isFinite() && r.isFinite() && t.isFinite()
        val clip = clipOf(obj, toPage, out).meet(outer)
        // Text and shading objects and objects nested deeper than MAX_FORM_DEPTH still take part
        // in clipping and unions, but get no row of their own.
        val reported = depth <= MAX_FORM_DEPTH && type != 1 && type != 4 && finite
        // Forms are only descended below MAX_NESTING. A deeper form falls through to the
        // plain-object path.
        if (type == 5 && depth < MAX_NESTING) {
            // The form's row is reserved before its children are scanned, so it sits ahead of all
            // their rows. rulesOnly(slot + 1) relies on that order.
            val slot = if (reported) sink.reserve() else -1
            var any = false
            var el = 0f
            var eb = 0f
            var er = 0f
            var et = 0f
            // Margin filtering applies only to top-level forms, and only when the page box gave
            // valid bands.
            var marginsOnly = depth == 0 && sink.bands
            val textsBefore = sink.texts
            val form = matrixOf(obj, out)
            if (form != null) {
                val chained = if (toPage != null) form.then(toPage) else form
                val children = PdfiumNative.formObjCountObjects.invoke(obj) as Int
                for (i in 0 until children) {
                    val child = PdfiumNative.formObjGetObject.invoke(obj, PdfiumNative.cLong(i.toLong())) as MemorySegment
                    if (!PdfiumNative.isNull(child) && scanObject(child, chained, clip, depth + 1, sink, out, shown)) {
                        // A child whose visible box reaches past the low band edge and below the
                        // high band edge overlaps the page body.
                        if (shown.t > sink.low && shown.b < sink.high) marginsOnly = false
                        if (!any) {
                            el = shown.l
                            eb = shown.b
                            er = shown.r
                            et = shown.t
                            any = true
                        } else {
                            if (shown.l < el) el = shown.l
                            if (shown.b < eb) eb = shown.b
                            if (shown.r > er) er = shown.r
                            if (shown.t > et) et = shown.t
                        }
                    }
                }
            }
            if (slot >= 0) {
                // marginsOnly stays true only if every visible child lies wholly in the top or
                // bottom margin band. Such a form's row is discarded.
                if (any && marginsOnly) {
                    sink.set(slot, Float.NaN, Float.NaN, Float.NaN, Float.NaN, false)
                } else if (sink.texts > textsBefore && sink.rulesOnly(slot + 1)) {
                    sink.set(slot, Float.NaN, Float.NaN, Float.NaN, Float.NaN, false)
                } else if (any) {
                    sink.set(slot, el, eb, er, et, false)
                } else {
                    // A form with no visible child keeps its own bounds, marked hidden.
                    sink.set(slot, l, b, r, t, true)
                }
            }
            // Returns false when no child was visible. Otherwise [shown] holds the union of the
            // visible children's boxes for the parent form.
            if (!any) return false
            shown.l = el
            shown.b = eb
            shown.r = er
            shown.t = et
            return true
        }
        var visible = finite && !clip.empty
        var vl = l
        var vb = b
        var vr = r
        var vt = t
        // The visible box is the object box intersected with the clip. It is empty when the two
        // don't overlap.
        if (visible && !clip.open) {
            vl = max(l, clip.l)
            vb = max(b, clip.b)
            vr = min(r, clip.r)
            vt = min(t, clip.t)
            // An object clipped away entirely, or with non-finite bounds, is still recorded,
            // marked hidden.
            visible = vl <= vr && vb <= vt
        }
        if (reported) {
            val slot = sink.reserve()
            if (slot >= 0) sink.set(slot, l, b, r, t, !visible)
        }
        if (!visible) return false
        shown.l = vl
        shown.b = vb
        shown.r = vr
        shown.t = vt
        return true
    }

    private class Matrix(val a: Float, val b: Float, val c: Float, val d: Float, val e: Float, val f: Float) {
        fun x(px: Float, py: Float) = a * px + c * py + e
        fun y(px: Float, py: Float) = b * px + d * py + f

        /** A transform running this one first, then [outer]; points are row vectors. */
        fun then(outer: Matrix) = Matrix(
            a * outer.a + b * outer.c, a * outer.b + b * outer.d,
            c * outer.a + d * outer.c, c * outer.b + d * outer.d,
            e * outer.a + f * outer.c + outer.e, e * outer.b + f * outer.d + outer.f,
        )
    }

    /** An axis-aligned clip box in page points; [open] means unclipped, [empty] means nothing shows. */
    private class Clip(val l: Float, val b: Float, val r: Float, val t: Float, val open: Boolean, val empty: Boolean) {
        /**
         * An open clip is the identity for meet. Two boxed clips intersect, and the result is
         * empty once any side crosses or either input was empty.
         */
        fun meet(o: Clip): Clip = when {
            open -> o
            o.open -> this
            else -> {
                val nl = max(l, o.l)
                val nb = max(b, o.b)
                val nr = min(r, o.r)
                val nt = min(t, o.t)
                Clip(nl, nb, nr, nt, false, empty || o.empty || nl > nr || nb > nt)
            }
        }

        /** Whether the point lies outside the box, with a half-point of slack. */
        fun hides(x: Float, y: Float) = if (open) false else empty ||
            x < l - GLYPH_CLIP_SLACK || x > r + GLYPH_CLIP_SLACK ||
            y < b - GLYPH_CLIP_SLACK || y > t + GLYPH_CLIP_SLACK

        companion object {
            val OPEN = Clip(0f, 0f, 0f, 0f, true, false)
        }
    }

    /** Reusable native out-parameters for page object reads. */
    private class ObjectOut(arena: Arena) {
        val bounds: MemorySegment = arena.allocate(ValueLayout.JAVA_FLOAT, 4)
        val bottom: MemorySegment = bounds.asSlice(4)
        val right: MemorySegment = bounds.asSlice(8)
        val top: MemorySegment = bounds.asSlice(12)
        val matrix: MemorySegment = arena.allocate(PdfiumNative.FS_MATRIX)
        val point: MemorySegment = arena.allocate(ValueLayout.JAVA_FLOAT, 2)
        val pointY: MemorySegment = point.asSlice(4)
    }

    /** Collected rows of [RECT_STRIDE] floats: l, b, r, t, hidden. */
    private class RectSink {
        val data = FloatArray(MAX_RECTS * RECT_STRIDE)
        var count = 0
        var bands = false
        var low = 0f
        var high = 0f
        var texts = 0

        /** The next free row, or -1 once [MAX_RECTS] rows are taken. */
        fun reserve(): Int = if (count >= MAX_RECTS) -1 else count++

        /** Whether every kept row from [from] on is no thicker than a rule. */
        fun rulesOnly(from: Int): Boolean {
            for (slot in from until count) {
                val row = slot * RECT_STRIDE
                val l = data[row + 0]
                if (!l.isNaN()) {
                    // Rows from [from] up to count are checked, including rows of nested forms.
                    // Rows already discarded with NaN are skipped.
                    val width = data[row + 2] - l
                    val height = data[row + 3] - data[row + 1]
                    // A row fails only when its thinner side exceeds FORM_RULE_MAX_THICKNESS. A
                    // long line 2 points thick still counts as a rule.
                    if (min(width, height) > FORM_RULE_MAX_THICKNESS) return false
                }
            }
            return true
        }

        fun set(slot: Int, l: Float, b: Float, r: Float, t: Float, hidden: Boolean) {
            val row = slot * RECT_STRIDE
            data[row + 0] = l
            data[row + 1] = b
            data[row + 2] = r
            data[row + 3] = t
            data[row + 4] = if (hidden) 1f else 0f
        }
    }

    /** A text object's page matrix and clip. */
    private class TextObject(val m: Matrix, val clip: Clip)

    private class Shown(var l: Float = 0f, var b: Float = 0f, var r: Float = 0f, var t: Float = 0f)

    /**
     * Per char, [GLYPH_STRIDE] ints: the index of the text object whose matrix
     * matches the char's (lowest index on ties, -1 when none does), and 1 when
     * the char's position lies outside the clip box of every matching object.
     * Null when the native library or clip-path API is missing, the page has
     * no text, or any native read fails. Never throws.
     */
    fun glyphClip(textPagePtr: Long, pagePtr: Long): IntArray? {
        if (!available || PdfiumNative.clipPath == null || textPagePtr == 0L || pagePtr == 0L) return null
        return runCatching {
            val tp = MemorySegment.ofAddress(textPagePtr)
            val page = MemorySegment.ofAddress(pagePtr)
            readGlyphClip(tp, page)
        }.getOrNull()
    }

    /** Collects text objects under [obj] with their page matrices and clips, descending into forms. */
    private fun collectText(
        obj: MemorySegment,
        toPage: Matrix?,
        outer: Clip,
        depth: Int,
        out: ObjectOut,
        into: ArrayList<TextObject>
    ) {
        val type = PdfiumNative.pageObjGetType.invoke(obj) as Int
        // Only text (1) and form (5) objects matter here.
        if (type != 1 && type != 5) return
        // Objects without a matrix are skipped.
        val own = matrixOf(obj, out) ?: return
        val clip = clipOf(obj, toPage, out).meet(outer)
        val chained = if (toPage != null) own.then(toPage) else own
        if (type == 1) {
            into.add(TextObject(chained, clip))
            return
        }
        // Nesting stops at MAX_NESTING, so self-referencing forms can't recurse without bound.
        if (depth >= MAX_NESTING) return
        val count = PdfiumNative.formObjCountObjects.invoke(obj) as Int
        for (i in 0 until count) {
            val child = PdfiumNative.formObjGetObject.invoke(obj, PdfiumNative.cLong(i.toLong())) as MemorySegment
            if (!PdfiumNative.isNull(child)) collectText(child, chained, clip, depth + 1, out, into)
        }
    }

    private fun matrixOf(obj: MemorySegment, out: ObjectOut): Matrix? {
        val m = out.matrix
        if (PdfiumNative.pageObjGetMatrix.invoke(obj, m) as Int == 0) return null
        return Matrix(
            m.getAtIndex(ValueLayout.JAVA_FLOAT, 0L), m.getAtIndex(ValueLayout.JAVA_FLOAT, 1L),
            m.getAtIndex(ValueLayout.JAVA_FLOAT, 2L), m.getAtIndex(ValueLayout.JAVA_FLOAT, 3L),
            m.getAtIndex(ValueLayout.JAVA_FLOAT, 4L), m.getAtIndex(ValueLayout.JAVA_FLOAT, 5L),
        )
    }

    /** The clip box an object's own paths would impose, in page points. */
    private fun clipOf(obj: MemorySegment, toPage: Matrix?, out: ObjectOut): Clip {
        val cp = PdfiumNative.clipPath ?: return Clip.OPEN
        val path = cp.getClipPath.invoke(obj) as MemorySegment
        if (PdfiumNative.isNull(path)) return Clip.OPEN
        var result = Clip.OPEN
        val paths = cp.countPaths.invoke(path) as Int
        for (p in 0 until paths) {
            val segments = cp.countSegments.invoke(path, p) as Int
            // Each clip path is reduced to the bounding box of its points.
            var l = Float.POSITIVE_INFINITY
            var b = Float.POSITIVE_INFINITY
            var r = Float.NEGATIVE_INFINITY
            var t = Float.NEGATIVE_INFINITY
            for (k in 0 until segments) {
                val seg = cp.getSegment.invoke(path, p, k) as MemorySegment
                if (PdfiumNative.isNull(seg)) continue
                if (cp.segmentPoint.invoke(seg, out.point, out.pointY) as Int == 0) continue
                var x = out.point.getAtIndex(ValueLayout.JAVA_FLOAT, 0L)
                var y = out.point.getAtIndex(ValueLayout.JAVA_FLOAT, 1L)
                if (toPage != null) {
                    val mx = toPage.x(x, y)
                    val my = toPage.y(x, y)
                    x = mx
                    y = my
                }
                if (!x.isFinite() || !y.isFinite()) continue
                if (x < l) l = x
                if (x > r) r = x
                if (y < b) b = y
                if (y > t) t = y
            }
            // Each path becomes the box of its finite points, and the boxes are intersected. A
            // path with no usable points adds no clip.
            if (l <= r && b <= t) result = result.meet(Clip(l, b, r, t, false, false))
        }
        return result
    }

    private fun readGlyphClip(tp: MemorySegment, page: MemorySegment): IntArray? {
        val count = PdfiumNative.textCountChars.invoke(tp) as Int
        if (count <= 0) return null
        val values = IntArray(count * GLYPH_STRIDE)
        Arena.ofConfined().use { arena ->
            val out = ObjectOut(arena)
            // Text is clipped to the page bounding box when one is available.
            var pageClip = Clip.OPEN
            val getBox = PdfiumNative.getPageBoundingBox
            if (getBox != null) {
                val rectf = arena.allocate(PdfiumNative.FS_RECTF)
                if (getBox.invoke(page, rectf) as Int != 0) {
                    val l = rectf.get(ValueLayout.JAVA_FLOAT, 0L)
                    val t = rectf.get(ValueLayout.JAVA_FLOAT, 4L)
                    val r = rectf.get(ValueLayout.JAVA_FLOAT, 8L)
                    val b = rectf.get(ValueLayout.JAVA_FLOAT, 12L)
                    // The page box is normalised so l ≤ r and b ≤ t. A degenerate or non-finite
                    // box leaves text unclipped.
                    val candidate = Clip(minOf(l, r), minOf(t, b), maxOf(l, r), maxOf(t, b), false, false)
                    if (candidate.r > candidate.l && candidate.t > candidate.b &&
                        candidate.l.isFinite() && candidate.b.isFinite() && candidate.r.isFinite() && candidate.t.isFinite()
                    ) pageClip = candidate
                }
            }
            val objects = ArrayList<TextObject>()
            val pageCount = PdfiumNative.pageCountObjects.invoke(page) as Int
            for (i in 0 until pageCount) {
                val obj = PdfiumNative.pageGetObject.invoke(page, i) as MemorySegment
                if (!PdfiumNative.isNull(obj)) collectText(obj, null, pageClip, 0, out, objects)
            }

            // Object indices sorted by horizontal translation (ties by index),
            // so each char's candidates are found by binary search on e.
            val order = objects.indices.sortedWith(compareBy({ objects[it].m.e }, { it })).toIntArray()
            val orderE = FloatArray(order.size) { objects[order[it]].m.e }
            val matrix = arena.allocate(PdfiumNative.FS_MATRIX)
            val boxLeft = arena.allocate(ValueLayout.JAVA_DOUBLE, 4)
            val boxRight = boxLeft.asSlice(8)
            val boxBottom = boxLeft.asSlice(16)
            val boxTop = boxLeft.asSlice(24)
            val originOut = arena.allocate(ValueLayout.JAVA_DOUBLE, 2)
            val originOutY = originOut.asSlice(8)
            val isGeneratedFn = PdfiumNative.textIsGenerated
            val charOriginFn = PdfiumNative.textGetCharOrigin
            for (i in 0 until count) {
                val base = i * GLYPH_STRIDE
                // Defaults for a char that has no match, is generated, or has no matrix: no object
                // (-1), not hidden (0).
                values[base] = -1
                values[base + 1] = 0
                // Generated chars are never matched.
                if (isGeneratedFn != null && isGeneratedFn.invoke(tp, i) as Int == 1) continue
                // Without text objects or a char matrix, the char keeps the unmatched default.
                if (objects.isEmpty() || PdfiumNative.textGetMatrix.invoke(tp, i, matrix) as Int == 0) continue
                val m = Matrix(
                    matrix.get(ValueLayout.JAVA_FLOAT, 0L), matrix.get(ValueLayout.JAVA_FLOAT, 4L),
                    matrix.get(ValueLayout.JAVA_FLOAT, 8L), matrix.get(ValueLayout.JAVA_FLOAT, 12L),
                    matrix.get(ValueLayout.JAVA_FLOAT, 16L), matrix.get(ValueLayout.JAVA_FLOAT, 20L),
                )
                // The char is located at its box centre.
                boxLeft.fill(0)
                PdfiumNative.textGetCharBox.invoke(tp, i, boxLeft, boxRight, boxBottom, boxTop) as Int
                var x = ((boxLeft.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L) +
                    boxRight.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L)) / 2).toFloat()
                var y = ((boxBottom.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L) +
                    boxTop.getAtIndex(ValueLayout.JAVA_DOUBLE, 0L)) / 2).toFloat()
                // Upright chars use their origin's y instead, when available.
                val run = hypot(m.a.toDouble(), m.b.toDouble())
                val isUpright = run.isFinite() && run > 1e-6 && m.a / run > UPRIGHT_MIN_COSINE
                if (isUpright && charOriginFn != null) {
                    originOut.fill(0)
                    if (charOriginFn.invoke(tp, i, originOut, originOutY) as Int != 0) {
                        val oy = originOut.getAtIndex(ValueLayout.JAVA_DOUBLE, 1L)
                        // Only y is replaced by the origin; x stays at the box centre.
                        if (oy.isFinite()) y = oy.toFloat()
                    }
                }
                val e = m.e
                // The translation window widens with distance from the origin. For example, e =
                // 500 gives slack 0.02 + 0.01 = 0.03 points, and e = 0 gives 0.02.
                val slack = 0.02f + 2e-5f * abs(e)
                var lo = 0
                var hi = order.size
                while (lo < hi) {
                    val mid = (lo + hi) ushr 1
                    // Lower-bound search: lo ends at the first sorted object whose e is at least e
                    // - slack. The scan below then walks forward while e stays within e + slack.
                    // Every object with a translation near the char's is visited, and no others.
                    if (orderE[mid] < e - slack) lo = mid + 1 else hi = mid
                }
                var winner = -1
                var hidden = true
                var k = lo
                while (k < order.size && orderE[k] <= e + slack) {
                    val o = objects[order[k]]
                    if (sameMatrix(o.m, m)) {
                        // Several objects can share the char's matrix. The lowest object index
                        // wins, because the sorted order ties on e, not on index.
                        if (winner < 0 || order[k] < winner) winner = order[k]
                        // The char counts as hidden only when every matching object's clip hides
                        // it. Any one matching object that shows it clears the flag.
                        if (!o.clip.hides(x, y)) hidden = false
                    }
                    k++
                }
                if (winner >= 0) {
                    values[base] = winner
                    values[base + 1] = if (hidden) 1 else 0
                }
            }
        }
        return values
    }

    /** Matrices match within a relative tolerance on the linear part and a small one on translation. */
    private fun sameMatrix(a: Matrix, b: Matrix): Boolean {
        // The linear-part tolerance scales with the largest entry and has a floor of 0.001. For
        // example, a size-12 matrix allows 0.0012 per entry.
        val magnitude = max(max(abs(a.a), abs(a.b)), max(abs(a.c), abs(a.d)))
        val rotSlack = 0.0001f * max(magnitude, 0.001f)
        return abs(a.a - b.a) <= rotSlack && abs(a.b - b.b) <= rotSlack &&
            abs(a.c - b.c) <= rotSlack && abs(a.d - b.d) <= rotSlack &&
            abs(a.e - b.e) <= 0.01f + 1e-5f * abs(a.e) &&
            abs(a.f - b.f) <= 0.01f + 1e-5f * abs(a.f)
    }
}

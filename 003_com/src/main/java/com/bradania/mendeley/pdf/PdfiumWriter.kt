/*
 * Produces an edited copy of a PDF through PDFium's edit and save calls, either adding vector
 * shapes or replacing text with image patches and invisible text. Both public entry points drop
 * empty per-page work and pass a per-page callback to write. write runs on PDFium's background
 * lane, loads each listed page in index order, lets the callback add objects and regenerates the
 * page content. It then saves the whole document to a hidden part file that is moved over the
 * target. Native symbols bind lazily through h, and available forces them all before any write
 * starts.
 */
package com.bradania.mendeley.pdf

import com.bradania.desktop.platform.NativeLibraries
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_FLOAT
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes a copy of a PDF with new content on its pages, through PDFium's edit and save API
 * (fpdf_edit.h, fpdf_save.h): vector shapes (annotated export) or image patches with their text
 * (translated export). The source file is never changed; the copy is saved beside the target
 * and moved over it only once complete.
 *
 * Runs on the PDFium thread ([PdfiumEngine.call]), like every other PDFium call. Coordinates
 * are PDF user space (points, origin bottom-left).
 */
object PdfiumWriter {

    /** What a write came to. */
    sealed interface Result {
        /** The copy was written, with [objects] objects added on [pages] pages. */
        data class Written(val pages: Int, val objects: Int) : Result

        /** No copy was written; [reason] says why. */
        data class Failed(val reason: String) : Result
    }

    /**
     * An image drawn onto a page: [argbPixels] rows top to bottom, placed on the box from
     * ([displayedLeftInPoints], [displayedTopInPoints]) to ([displayedRightInPoints],
     * [displayedBottomInPoints]), or through [matrixInPoints] (the image's x edge, its y edge
     * and its origin) when the drawing is turned.
     */
    class PageImage(
        val argbPixels: IntArray,
        val widthInPixels: Int,
        val heightInPixels: Int,
        val displayedLeftInPoints: Float,
        val displayedTopInPoints: Float,
        val displayedRightInPoints: Float,
        val displayedBottomInPoints: Float,
        val matrixInPoints: FloatArray? = null,
    )

    /**
     * A line of text laid on a page as text the engine reads (search, selection, copy) but does
     * not paint: starting at [xInPoints] on the baseline [baselineFromTopInPoints], in
     * [targetFontSizeInPoints] type stretched to [targetWidthInPoints], along the direction
     * ([matrixXInPoints], [matrixYInPoints]).
     */
    class PageText(
        val text: String,
        val xInPoints: Float,
        val baselineFromTopInPoints: Float,
        val targetFontSizeInPoints: Float,
        val targetWidthInPoints: Float,
        val matrixXInPoints: Float = 1f,
        val matrixYInPoints: Float = 0f,
    )

    /**
     * What goes onto one page: the page's own text whose box centre lies in one of the [replace]
     * regions (left, bottom, right, top) is taken out, then the [images] and the [texts] are added.
     */
    class PageMarks(
        val images: List<PageImage>,
        val texts: List<PageText>,
        val replace: List<FloatArray>,
    ) {
        /**
         * A page with nothing to remove or add is dropped before write touches it.
         */
        fun isEmpty(): Boolean = images.isEmpty() && texts.isEmpty() && replace.isEmpty()
    }

    /**
     * Copies [source] to [target] with [shapes] (page index to the shapes on that page) drawn on
     * top of each page's content. Page indexes outside the document are skipped.
     */
    suspend fun writeWithShapes(source: File, target: File, shapes: Map<Int, List<PdfShape>>): Result =
        write(source, target, shapes.filterValues { it.isNotEmpty() }) { arena, _, page, pageShapes ->
            pageShapes.count { drawShape(arena, page, it) }
        }

    /**
     * Copies [source] to [target] with [marks] (page index to that page's marks) applied.
     * Page indexes outside the document are skipped.
     */
    suspend fun writeWithMarks(source: File, target: File, marks: Map<Int, PageMarks>): Result =
        write(source, target, marks.filterValues { !it.isEmpty() }) { arena, doc, page, pageMarks ->
            removeReplaced(arena, page, pageMarks.replace)
            // Removal runs first, so old text in a region is gone before the new images and text
            // land. Only added objects are counted, never removals.
            pageMarks.images.count { drawImage(arena, doc, page, it) } +
                pageMarks.texts.count { drawText(arena, doc, page, it) }
        }

    /** PDFium is initialised once before the first document opens; a second init is a no-op. */
    private val initialised: Unit by lazy { PdfiumNative.initLibrary() }

    /**
     * Opens [source], lets [mark] add to each page of [work] (returning how many objects it
     * added), then saves the copy to [target].
     */
    private suspend fun <T> write(
        source: File,
        target: File,
        work: Map<Int, T>,
        mark: (Arena, MemorySegment, MemorySegment, T) -> Int,
    ): Result = PdfiumEngine.call(background = true) {
        // Reading available binds every edit symbol up front, so a missing one fails the write
        // here rather than partway through.
        if (!available) return@call Result.Failed("PDFium cannot edit")
        initialised
        // The confined arena holds the path string, buffers and upcall stub, and frees them when
        // the write ends.
        Arena.ofConfined().use { arena ->
            val doc = loadDocument.invoke(arena.allocateFrom(source.path), MemorySegment.NULL) as MemorySegment
            // A null document ends the write before any directory or file is created.
            if (PdfiumNative.isNull(doc)) return@call Result.Failed("open failed")
            try {
                val pageCount = PdfiumNative.getPageCount.invoke(doc) as Int
                var pages = 0
                var added = 0
                // Sorting visits pages in ascending index order. An out-of-range index is skipped
                // and never counted.
                for ((index, pageWork) in work.toSortedMap()) {
                    if (index !in 0 until pageCount) continue
                    val page = PdfiumNative.loadPage.invoke(doc, index) as MemorySegment
                    // A page that fails to load aborts the whole write with no copy saved, and the
                    // outer finally still closes the document.
                    if (PdfiumNative.isNull(page)) return@call Result.Failed("page $index did not load")
                    try {
                        val onPage = mark(arena, doc, page, pageWork)
                        // GenerateContent also applies removals, so it runs even when nothing was added.
                        if ((generateContent.invoke(page) as Int) == 0) {
                            return@call Result.Failed("page $index content not generated")
                        }
                        // Example: two pages with 3 and 0 added objects give Written(1, 3). A page
                        // with only removals adds nothing to either count.
                        if (onPage > 0) {
                            pages++
                            added += onPage
                        }
                    } finally {
                        // Each page is closed before the next one loads, even on an early return.
                        PdfiumNative.closePage.invoke(page)
                    }
                }
                target.absoluteFile.parentFile?.mkdirs()
                // The part file sits in the target's directory under a dot-prefixed name, so
                // out.pdf is first saved as .out.pdf.part.
                val part = File(target.absoluteFile.parentFile, ".${target.name}.part")
                // An exception while opening or writing the stream counts as a failed save, as
                // does PDFium reporting failure or the sink recording an error.
                val saved = runCatching { FileOutputStream(part).use { out -> save(arena, doc, out) } }.getOrDefault(false)
                if (!saved) {
                    part.delete()
                    return@call Result.Failed("save failed")
                }
                // The target is replaced only after a complete save, so a failed write leaves any
                // existing target as it was.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Result.Written(pages, added)
            } finally {
                PdfiumNative.closeDocument.invoke(doc)
            }
        }
    }

    /** Adds [shape] to [page] as a path object; false when it has no path to draw. */
    private fun drawShape(arena: Arena, page: MemorySegment, shape: PdfShape): Boolean {
        // A shape whose first op is not a MoveTo draws nothing. That first point becomes the
        // path's start, which is why it is dropped from the loop below.
        val start = shape.ops.firstOrNull() as? PdfShape.Op.MoveTo ?: return false
        val path = createNewPath.invoke(start.x, start.y) as MemorySegment
        if (PdfiumNative.isNull(path)) return false
        for (op in shape.ops.drop(1)) {
            when (op) {
                is PdfShape.Op.MoveTo -> pathMoveTo.invoke(path, op.x, op.y)
                is PdfShape.Op.LineTo -> pathLineTo.invoke(path, op.x, op.y)
                is PdfShape.Op.CubicTo -> pathBezierTo.invoke(path, op.x1, op.y1, op.x2, op.y2, op.x3, op.y3)
                PdfShape.Op.Close -> pathClose.invoke(path)
            }
        }
        // Colours are unpacked from ARGB ints into separate 0 to 255 channels, alpha included.
        shape.fill?.let { setFillColor.invoke(path, red(it), green(it), blue(it), alpha(it)) }
        shape.stroke?.let {
            setStrokeColor.invoke(path, red(it), green(it), blue(it), alpha(it))
            // Stroke width is set only when a stroke colour exists.
            setStrokeWidth.invoke(path, shape.strokeWidth)
        }
        if (shape.roundJoins) {
            setLineJoin.invoke(path, LINE_JOIN_ROUND)
            setLineCap.invoke(path, LINE_CAP_ROUND)
        }
        // The blend mode name is passed as a C string allocated in the arena.
        if (shape.multiply) setBlendMode.invoke(path, arena.allocateFrom("Multiply"))
        // Winding fill is used only when a fill colour is set, and the stroke flag is 1 exactly
        // when a stroke colour is set. A shape with neither paints no fill or stroke but is still
        // inserted and counted.
        setDrawMode.invoke(path, if (shape.fill != null) FILL_MODE_WINDING else FILL_MODE_NONE, if (shape.stroke != null) 1 else 0)
        // Insertion hands the path to the page, so it is not destroyed here.
        insertObject.invoke(page, path)
        return true
    }

    /** Takes out the page's text objects whose box centre lies in one of [regions]. */
    private fun removeReplaced(arena: Arena, page: MemorySegment, regions: List<FloatArray>) {
        if (regions.isEmpty()) return
        // One four-float buffer is reused for every object's bounds, holding left, bottom, right
        // and top at byte offsets 0, 4, 8 and 12.
        val box = arena.allocate(JAVA_FLOAT, 4)
        val count = PdfiumNative.pageCountObjects.invoke(page) as Int
        // Collected first: removing shifts the indexes of the objects after it.
        val doomed = (0 until count).mapNotNull { i ->
            val obj = PdfiumNative.pageGetObject.invoke(page, i) as MemorySegment
            // Only text objects are considered, so paths and images inside a region stay.
            if (PdfiumNative.isNull(obj) || (PdfiumNative.pageObjGetType.invoke(obj) as Int) != PAGEOBJ_TEXT) return@mapNotNull null
            val ok = PdfiumNative.pageObjGetBounds.invoke(
                obj, box, box.asSlice(4L), box.asSlice(8L), box.asSlice(12L),
            ) as Int
            // Objects whose bounds PDFium cannot report are kept.
            if (ok == 0) return@mapNotNull null
            val cx = (box.getAtIndex(JAVA_FLOAT, 0) + box.getAtIndex(JAVA_FLOAT, 2)) / 2f
            val cy = (box.getAtIndex(JAVA_FLOAT, 1) + box.getAtIndex(JAVA_FLOAT, 3)) / 2f
            // A region with fewer than four values matches nothing. Example: bounds 100..200 by
            // 50..70 give centre (150, 60), which a region spanning 140..160 by 55..65 removes.
            obj.takeIf { regions.any { r -> r.size >= 4 && cx in r[0]..r[2] && cy in r[1]..r[3] } }
        }
        for (obj in doomed) {
            // A removed object is the caller's to free.
            if ((removeObject.invoke(page, obj) as Int) != 0) destroyObject.invoke(obj)
        }
    }

    /** Adds [image] to [page]; false when PDFium took no bitmap for it. */
    private fun drawImage(arena: Arena, doc: MemorySegment, page: MemorySegment, image: PageImage): Boolean {
        val w = image.widthInPixels
        val h = image.heightInPixels
        // Example: a 4 by 3 image needs at least 12 pixels. A shorter array or a zero dimension is
        // refused and not counted.
        if (w <= 0 || h <= 0 || image.argbPixels.size < w * h) return false
        // ARGB ints in native (little-endian) order are the B, G, R, A bytes of FPDFBitmap_BGRA.
        val pixels = arena.allocate(JAVA_INT, (w * h).toLong())
        MemorySegment.copy(image.argbPixels, 0, pixels, JAVA_INT, 0L, w * h)
        // The stride is four bytes per pixel. The bitmap is created over the arena buffer, which
        // stays alive until the write ends.
        val bitmap = PdfiumNative.bitmapCreateEx.invoke(w, h, BITMAP_BGRA, pixels, w * 4) as MemorySegment
        if (PdfiumNative.isNull(bitmap)) return false
        try {
            val obj = newImageObj.invoke(doc) as MemorySegment
            if (PdfiumNative.isNull(obj)) return false
            // No page list is passed (null, with a count of 0).
            if ((imageObjSetBitmap.invoke(MemorySegment.NULL, 0, obj, bitmap) as Int) == 0) {
                destroyObject.invoke(obj)
                return false
            }
            // The image fills the unit square; the matrix stretches it onto its box. Its top row
            // lands on the bottom-named edge, as the turned matrix has it.
            val m = image.matrixInPoints ?: floatArrayOf(
                image.displayedRightInPoints - image.displayedLeftInPoints, 0f,
                0f, image.displayedBottomInPoints - image.displayedTopInPoints,
                image.displayedLeftInPoints, image.displayedTopInPoints,
            )
            // Example: a box from left 10, top 200 to right 110, bottom 150 gives the matrix (100,
            // 0, 0, -50, 10, 200).
            val matrix = arena.allocate(JAVA_FLOAT, 6)
            MemorySegment.copy(m, 0, matrix, JAVA_FLOAT, 0L, 6)
            if ((setMatrix.invoke(obj, matrix) as Int) == 0) {
                destroyObject.invoke(obj)
                return false
            }
            // After insertion the page owns the image object. The bitmap is destroyed in finally
            // on every path.
            insertObject.invoke(page, obj)
            return true
        } finally {
            PdfiumNative.bitmapDestroy.invoke(bitmap)
        }
    }

    /** Adds [text] to [page] as unpainted text; false for blank text or when PDFium refused it. */
    private fun drawText(arena: Arena, doc: MemorySegment, page: MemorySegment, text: PageText): Boolean {
        // Blank strings and non-positive sizes add nothing and are not counted.
        if (text.text.isBlank() || text.targetFontSizeInPoints <= 0f) return false
        val obj = newTextObj.invoke(doc, arena.allocateFrom(TEXT_FONT), text.targetFontSizeInPoints) as MemorySegment
        if (PdfiumNative.isNull(obj)) return false
        // PDFium takes a NUL-terminated UTF-16LE string.
        val wide = arena.allocate((text.text.length + 1) * 2L)
        // Each UTF-16 unit is written at twice its index. The final two bytes are never written
        // and stay zero from the allocation, forming the terminator.
        text.text.forEachIndexed { i, c -> wide.set(ValueLayout.JAVA_CHAR_UNALIGNED, i * 2L, c) }
        if ((textSetText.invoke(obj, wide) as Int) == 0) {
            destroyObject.invoke(obj)
            return false
        }
        textSetRenderMode.invoke(obj, TEXT_RENDER_INVISIBLE)
        // The natural width, at the origin, gives the stretch onto the target width.
        val box = arena.allocate(JAVA_FLOAT, 4)
        // Bounds are read before any transform, so this is the text's width at the origin at its
        // font size.
        val measured = (PdfiumNative.pageObjGetBounds.invoke(obj, box, box.asSlice(4L), box.asSlice(8L), box.asSlice(12L)) as Int) != 0
        val natural = if (measured) box.getAtIndex(JAVA_FLOAT, 2) - box.getAtIndex(JAVA_FLOAT, 0) else 0f
        // Example: a natural width of 80 with a target of 100 gives a stretch of 1.25. Unmeasured
        // text or a non-positive target keeps 1.
        val stretch = if (natural > 0f && text.targetWidthInPoints > 0f) text.targetWidthInPoints / natural else 1f
        // Only the x axis is scaled by stretch. The y axis keeps the length of (ax, ay), so glyph
        // height stays at the font size when that vector has unit length.
        val ax = text.matrixXInPoints.toDouble()
        val ay = text.matrixYInPoints.toDouble()
        // x runs along (ax, ay); y is that direction turned a quarter anticlockwise.
        transform.invoke(obj, ax * stretch, ay * stretch, -ay, ax, text.xInPoints.toDouble(), text.baselineFromTopInPoints.toDouble())
        insertObject.invoke(page, obj)
        return true
    }

    /** Saves [doc] as a full (non-incremental) copy into [out]. */
    private fun save(arena: Arena, doc: MemorySegment, out: OutputStream): Boolean {
        val sink = Sink(out)
        // C's unsigned long is four bytes on some platforms and eight on others, so the Sink
        // method whose size parameter matches is bound for the upcall.
        val cLongIsInt = PdfiumNative.C_LONG.byteSize() == 4L
        val handle = MethodHandles.lookup().findVirtual(
            Sink::class.java,
            if (cLongIsInt) "writeInt" else "writeLong",
            MethodType.methodType(
                Int::class.javaPrimitiveType, MemorySegment::class.java, MemorySegment::class.java,
                if (cLongIsInt) Int::class.javaPrimitiveType else Long::class.javaPrimitiveType,
            ),
        ).bindTo(sink)
        // The upcall stub lives as long as the arena, which outlasts the saveAsCopy call.
        val writeBlock = Linker.nativeLinker().upcallStub(handle, WRITE_BLOCK, arena)
        val fileWrite = arena.allocate(FPDF_FILEWRITE)
        fileWrite.set(JAVA_INT, 0L, 1) // version
        fileWrite.set(ADDRESS, FPDF_FILEWRITE.byteOffset(MemoryLayout.PathElement.groupElement("WriteBlock")), writeBlock)
        // Success needs PDFium to report it and no block to have failed in the sink.
        val ok = (saveAsCopy.invoke(doc, fileWrite, PdfiumNative.cLong(NO_INCREMENTAL.toLong())) as Int) != 0
        return ok && sink.failure == null
    }

    /** Receives the bytes PDFium saves. */
    private class Sink(private val out: OutputStream) {
        /**
         * Set whenever a block fails to write. PDFium is told 0 for that block.
         */
        var failure: Exception? = null

        fun writeLong(self: MemorySegment, data: MemorySegment, size: Long): Int = write(data, size)

        /**
         * A 32-bit size is widened without sign, so a size above Int.MAX_VALUE stays positive.
         */
        fun writeInt(self: MemorySegment, data: MemorySegment, size: Int): Int = write(data, size.toLong() and 0xFFFFFFFFL)

        private fun write(data: MemorySegment, size: Long): Int =
            try {
                // The native pointer arrives without a usable length, so it is reinterpreted to
                // size bytes before being copied into a heap array.
                out.write(data.reinterpret(size).toArray(ValueLayout.JAVA_BYTE))
                1
            } catch (e: Exception) {
                failure = e
                0
            }
    }

    /**
     * Example: 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128. Alpha uses ushr so the
     * sign bit does not spread.
     */
    private fun red(argb: Int) = (argb shr 16) and 0xFF
    private fun green(argb: Int) = (argb shr 8) and 0xFF
    private fun blue(argb: Int) = argb and 0xFF
    private fun alpha(argb: Int) = (argb ushr 24) and 0xFF

    /**
     * These values are passed to PDFium's draw mode, line style, object type, bitmap format and
     * text render mode calls.
     */
    private const val FILL_MODE_NONE = 0
    private const val FILL_MODE_WINDING = 2
    private const val LINE_JOIN_ROUND = 1
    private const val LINE_CAP_ROUND = 1
    private const val PAGEOBJ_TEXT = 1
    private const val BITMAP_BGRA = 4
    private const val TEXT_RENDER_INVISIBLE = 3

    /** Standard font of the engine text; it is never painted. */
    private const val TEXT_FONT = "Helvetica"

    /** `FPDF_NO_INCREMENTAL` from fpdf_save.h. */
    private const val NO_INCREMENTAL = 2

    /** `FPDF_FILEWRITE`: int version, then the WriteBlock callback. */
    private val FPDF_FILEWRITE: MemoryLayout =
        MemoryLayout.structLayout(
            JAVA_INT.withName("version"),
            MemoryLayout.paddingLayout(ADDRESS.byteSize() - JAVA_INT.byteSize()),
            ADDRESS.withName("WriteBlock"),
        )

    /** `int WriteBlock(FPDF_FILEWRITE* pThis, const void* pData, unsigned long size)`. */
    private val WRITE_BLOCK: FunctionDescriptor =
        FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, PdfiumNative.C_LONG)

    // — edit and save symbols, bound like [PdfiumNative]'s, each on first use —

    private val linker: Linker = Linker.nativeLinker()
    /**
     * The library loads on the first symbol lookup, not when the object initialises.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("pdfium") }

    /**
     * Each handle binds on first access. A missing symbol throws UnsatisfiedLinkError at that
     * point, which available catches.
     */
    private fun h(name: String, descriptor: FunctionDescriptor): Lazy<MethodHandle> =
        lazy { linker.downcallHandle(lookup.find(name).orElseThrow { UnsatisfiedLinkError(name) }, descriptor) }

    private fun fn(result: MemoryLayout, vararg args: MemoryLayout): FunctionDescriptor = FunctionDescriptor.of(result, *args)
    private fun void(vararg args: MemoryLayout): FunctionDescriptor = FunctionDescriptor.ofVoid(*args)

    private val loadDocument: MethodHandle by h("FPDF_LoadDocument", fn(ADDRESS, ADDRESS, ADDRESS))
    private val createNewPath: MethodHandle by h("FPDFPageObj_CreateNewPath", fn(ADDRESS, JAVA_FLOAT, JAVA_FLOAT))
    private val pathMoveTo: MethodHandle by h("FPDFPath_MoveTo", fn(JAVA_INT, ADDRESS, JAVA_FLOAT, JAVA_FLOAT))
    private val pathLineTo: MethodHandle by h("FPDFPath_LineTo", fn(JAVA_INT, ADDRESS, JAVA_FLOAT, JAVA_FLOAT))
    private val pathBezierTo: MethodHandle by h(
        "FPDFPath_BezierTo",
        fn(JAVA_INT, ADDRESS, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT),
    )
    private val pathClose: MethodHandle by h("FPDFPath_Close", fn(JAVA_INT, ADDRESS))
    private val setDrawMode: MethodHandle by h("FPDFPath_SetDrawMode", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT))
    private val setFillColor: MethodHandle by h("FPDFPageObj_SetFillColor", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT))
    private val setStrokeColor: MethodHandle by h("FPDFPageObj_SetStrokeColor", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT))
    private val setStrokeWidth: MethodHandle by h("FPDFPageObj_SetStrokeWidth", fn(JAVA_INT, ADDRESS, JAVA_FLOAT))
    private val setLineJoin: MethodHandle by h("FPDFPageObj_SetLineJoin", fn(JAVA_INT, ADDRESS, JAVA_INT))
    private val setLineCap: MethodHandle by h("FPDFPageObj_SetLineCap", fn(JAVA_INT, ADDRESS, JAVA_INT))
    private val setBlendMode: MethodHandle by h("FPDFPageObj_SetBlendMode", void(ADDRESS, ADDRESS))
    private val newImageObj: MethodHandle by h("FPDFPageObj_NewImageObj", fn(ADDRESS, ADDRESS))
    private val imageObjSetBitmap: MethodHandle by h("FPDFImageObj_SetBitmap", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS))
    private val setMatrix: MethodHandle by h("FPDFPageObj_SetMatrix", fn(JAVA_INT, ADDRESS, ADDRESS))
    private val newTextObj: MethodHandle by h("FPDFPageObj_NewTextObj", fn(ADDRESS, ADDRESS, ADDRESS, JAVA_FLOAT))
    private val textSetText: MethodHandle by h("FPDFText_SetText", fn(JAVA_INT, ADDRESS, ADDRESS))
    private val textSetRenderMode: MethodHandle by h("FPDFTextObj_SetTextRenderMode", fn(JAVA_INT, ADDRESS, JAVA_INT))
    private val transform: MethodHandle by h(
        "FPDFPageObj_Transform",
        void(ADDRESS, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE),
    )
    private val destroyObject: MethodHandle by h("FPDFPageObj_Destroy", void(ADDRESS))
    private val insertObject: MethodHandle by h("FPDFPage_InsertObject", void(ADDRESS, ADDRESS))
    private val removeObject: MethodHandle by h("FPDFPage_RemoveObject", fn(JAVA_INT, ADDRESS, ADDRESS))
    private val generateContent: MethodHandle by h("FPDFPage_GenerateContent", fn(JAVA_INT, ADDRESS))
    private val saveAsCopy: MethodHandle by h("FPDF_SaveAsCopy", fn(JAVA_INT, ADDRESS, ADDRESS, PdfiumNative.C_LONG))

    /** True only when PDFium and every edit and save symbol can be bound. */
    private val available: Boolean by lazy {
        // Building the list reads every lazy handle and forces each symbol to bind. Any failure
        // makes the whole writer unavailable.
        runCatching {
            listOf(
                loadDocument, createNewPath, pathMoveTo, pathLineTo, pathBezierTo, pathClose, setDrawMode,
                setFillColor, setStrokeColor, setStrokeWidth, setLineJoin, setLineCap, setBlendMode,
                newImageObj, imageObjSetBitmap, setMatrix, newTextObj, textSetText, textSetRenderMode,
                transform, destroyObject, insertObject, removeObject, generateContent, saveAsCopy,
            ).size
            // Editing also requires the reading side of PDFium to be available.
            PdfiumNative.available
        }.getOrDefault(false)
    }
}

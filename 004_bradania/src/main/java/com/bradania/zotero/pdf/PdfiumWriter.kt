/*
 * Produces an annotated copy of a PDF. PDFium opens the file, each shape is added as a path object
 * on its page, the page content is regenerated, and the whole document is saved through a Java
 * callback. writeWithShapes moves onto the PDFium thread, binds the native entry points once
 * through Api and initialises the library once, then write does the work. draw turns one shape's
 * ops into PDFium path calls, and save connects Sink to PDFium's FPDF_FILEWRITE callback through a
 * foreign-function upcall. All native memory, including the callback stub, lives in one confined
 * arena that is closed after the save.
 */
package com.bradania.zotero.pdf

import com.bradania.desktop.platform.NativeLibraries
import com.bradania.mendeley.pdf.PdfShape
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
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes a copy of a PDF with vector shapes drawn onto its pages, through PDFium's edit and save
 * API (fpdf_edit.h, fpdf_save.h). The source file is never changed.
 *
 * Runs on the PDFium thread ([PdfiumEngine.call]), like every other PDFium call.
 */
object PdfiumWriter {

    /** What a write came to. */
    sealed interface Result {
        /** The copy was written, with [shapes] shapes drawn on [pages] pages. */
        data class Written(val pages: Int, val shapes: Int) : Result

        /** No copy was written; [reason] says why. */
        data class Failed(val reason: String) : Result
    }

    /**
     * Copies [source] to [target] with [shapes] (page index to the shapes on that page, in PDF
     * user space) drawn on top of each page's content. Page indexes outside the document are
     * skipped. The copy is saved beside [target] first and moved over it only once complete.
     */
    suspend fun writeWithShapes(source: File, target: File, shapes: Map<Int, List<PdfShape>>): Result =
        PdfiumEngine.call(background = true) {
            // An absent library or entry point makes Api.bound throw, and that error is turned
            // into a Failed result here instead of propagating; because Kotlin's lazy does not
            // cache a thrown exception, the bind is tried again on the next write.
            val api = runCatching { Api.bound }.getOrElse {
                return@call Result.Failed("PDFium cannot edit: ${it.message}")
            }
            // Reading this lazy value is what runs initLibrary, so the line must stay before the
            // first document open in write.
            initialised
            write(api, source, target, shapes)
        }

    /** PDFium is initialised once before the first document opens; a second init is a no-op. */
    private val initialised: Unit by lazy { PdfiumNative.initLibrary() }

    private fun write(api: Api, source: File, target: File, shapes: Map<Int, List<PdfShape>>): Result =
        Arena.ofConfined().use { arena ->
            val doc = api.loadDocument.invoke(arena.allocateFrom(source.path), MemorySegment.NULL) as MemorySegment
            if (PdfiumNative.isNull(doc)) return Result.Failed("open failed")
            try {
                val pageCount = api.getPageCount.invoke(doc) as Int
                var pages = 0
                var drawn = 0
                // Pages are visited in ascending index order. Example: in a 5-page document,
                // shapes for indexes 7 and -1 are skipped, as is a page with an empty list, and
                // none of them counts toward pages.
                for ((index, pageShapes) in shapes.toSortedMap()) {
                    if (index !in 0 until pageCount || pageShapes.isEmpty()) continue
                    val page = api.loadPage.invoke(doc, index) as MemorySegment
                    // This early return still runs the outer finally, so the document is closed;
                    // pages loaded earlier have already been closed by their own finally.
                    if (PdfiumNative.isNull(page)) return Result.Failed("page $index did not load")
                    try {
                        var onPage = 0
                        for (shape in pageShapes) if (draw(api, arena, page, shape)) onPage++
                        if (onPage > 0) {
                            // Inserted path objects reach the saved file only after the page
                            // content stream is regenerated, so this call runs whenever at least
                            // one shape was added.
                            if ((api.generateContent.invoke(page) as Int) == 0) {
                                return Result.Failed("page $index content not generated")
                            }
                            pages++
                            drawn += onPage
                        }
                    } finally {
                        // The page is closed even when the try block returns early.
                        api.closePage.invoke(page)
                    }
                }
                target.absoluteFile.parentFile?.mkdirs()
                // The partial file sits in the same directory as target, under a dot-prefixed
                // name, so the final move is a move within one directory.
                val part = File(target.absoluteFile.parentFile, ".${target.name}.part")
                // Any exception while opening or writing the stream counts as a failed save, and
                // the partial file is then deleted.
                val saved = runCatching { FileOutputStream(part).use { out -> save(api, arena, doc, out) } }.getOrDefault(false)
                if (!saved) {
                    part.delete()
                    return Result.Failed("save failed")
                }
                // target is replaced only after the complete copy has been written to the partial
                // file.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Result.Written(pages, drawn)
            } finally {
                api.closeDocument.invoke(doc)
            }
        }

    /** Adds [shape] to [page] as a path object; false when it has no path to draw. */
    private fun draw(api: Api, arena: Arena, page: MemorySegment, shape: PdfShape): Boolean {
        // A shape with no ops, or whose first op is not a MoveTo, is skipped and not counted;
        // otherwise that first point seeds the new path.
        val start = shape.ops.firstOrNull() as? PdfShape.Op.MoveTo ?: return false
        val path = api.createNewPath.invoke(start.x, start.y) as MemorySegment
        if (PdfiumNative.isNull(path)) return false
        for (op in shape.ops.drop(1)) {
            when (op) {
                is PdfShape.Op.MoveTo -> api.pathMoveTo.invoke(path, op.x, op.y)
                is PdfShape.Op.LineTo -> api.pathLineTo.invoke(path, op.x, op.y)
                is PdfShape.Op.CubicTo -> api.pathBezierTo.invoke(path, op.x1, op.y1, op.x2, op.y2, op.x3, op.y3)
                // Close is a singleton object, so it is matched by equality rather than by type.
                PdfShape.Op.Close -> api.pathClose.invoke(path)
            }
        }
        // Colours are packed ARGB ints split into 0..255 channels. Example: 0x80FF0000 gives red
        // 255, green 0, blue 0 and alpha 128, because alpha is read with an unsigned shift.
        shape.fill?.let { api.setFillColor.invoke(path, red(it), green(it), blue(it), alpha(it)) }
        shape.stroke?.let {
            api.setStrokeColor.invoke(path, red(it), green(it), blue(it), alpha(it))
            api.setStrokeWidth.invoke(path, shape.strokeWidth)
        }
        if (shape.roundJoins) {
            api.setLineJoin.invoke(path, LINE_JOIN_ROUND)
            api.setLineCap.invoke(path, LINE_CAP_ROUND)
        }
        // The blend mode name is allocated in the arena, which stays open until write returns.
        if (shape.multiply) api.setBlendMode.invoke(path, arena.allocateFrom("Multiply"))
        // A shape with neither fill nor stroke gets fill mode none and no stroke, so it is
        // inserted and counted but paints nothing.
        api.setDrawMode.invoke(path, if (shape.fill != null) FILL_MODE_WINDING else FILL_MODE_NONE, if (shape.stroke != null) 1 else 0)
        api.insertObject.invoke(page, path)
        return true
    }

    /** Saves [doc] as a full (non-incremental) copy into [out]. */
    private fun save(api: Api, arena: Arena, doc: MemorySegment, out: OutputStream): Boolean {
        val sink = Sink(out)
        // WriteBlock's size parameter is a C unsigned long, which is 4 bytes on some platforms and
        // 8 on others, so the bound Java method must take a matching int or long.
        val target = if (PdfiumNative.C_LONG.byteSize() == 4L) "writeInt" else "writeLong"
        val sizeType = if (PdfiumNative.C_LONG.byteSize() == 4L) Int::class.javaPrimitiveType else Long::class.javaPrimitiveType
        val handle = MethodHandles.lookup().findVirtual(
            Sink::class.java,
            target,
            MethodType.methodType(Int::class.javaPrimitiveType, MemorySegment::class.java, MemorySegment::class.java, sizeType),
        ).bindTo(sink)
        // The upcall stub belongs to the caller's arena, so it stays valid throughout saveAsCopy
        // and is freed when write's arena closes.
        val writeBlock = Linker.nativeLinker().upcallStub(handle, WRITE_BLOCK, arena)
        val fileWrite = arena.allocate(FPDF_FILEWRITE)
        fileWrite.set(ValueLayout.JAVA_INT, 0, 1) // version
        // The callback pointer is written at the offset the layout computes, which includes the
        // padding after version.
        fileWrite.set(ValueLayout.ADDRESS, FPDF_FILEWRITE.byteOffset(MemoryLayout.PathElement.groupElement("WriteBlock")), writeBlock)
        val ok = (api.saveAsCopy.invoke(doc, fileWrite, NO_INCREMENTAL) as Int) != 0
        // A write error in Sink is reported to PDFium as 0. The recorded exception also fails the
        // save by itself, whatever saveAsCopy returns.
        return ok && sink.failure == null
    }

    /** Receives the bytes PDFium saves. */
    private class Sink(private val out: OutputStream) {
        /**
         * Holds the exception from the latest failed write; nothing resets it to null.
         */
        var failure: Exception? = null

        fun writeLong(self: MemorySegment, data: MemorySegment, size: Long): Int = write(data, size)

        /**
         * With a 4-byte unsigned long, the size arrives as a signed int, so it is masked to
         * recover sizes above Int.MAX_VALUE.
         */
        fun writeInt(self: MemorySegment, data: MemorySegment, size: Int): Int = write(data, size.toLong() and 0xFFFFFFFFL)

        private fun write(data: MemorySegment, size: Long): Int =
            try {
                // PDFium passes a pointer of zero length; reinterpret gives it size bytes so they
                // can be copied into a Java array.
                out.write(data.reinterpret(size).toArray(ValueLayout.JAVA_BYTE))
                1
            } catch (e: Exception) {
                failure = e
                0
            }
    }

    private fun red(argb: Int) = (argb shr 16) and 0xFF
    private fun green(argb: Int) = (argb shr 8) and 0xFF
    private fun blue(argb: Int) = argb and 0xFF
    private fun alpha(argb: Int) = (argb ushr 24) and 0xFF

    private const val FILL_MODE_NONE = 0
    private const val FILL_MODE_WINDING = 2
    private const val LINE_JOIN_ROUND = 1
    private const val LINE_CAP_ROUND = 1

    /** `FPDF_NO_INCREMENTAL` from fpdf_save.h. */
    private const val NO_INCREMENTAL = 2

    /** `FPDF_FILEWRITE`: int version, then the WriteBlock callback. */
    private val FPDF_FILEWRITE: MemoryLayout =
        MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("version"),
            MemoryLayout.paddingLayout(ValueLayout.ADDRESS.byteSize() - ValueLayout.JAVA_INT.byteSize()),
            ValueLayout.ADDRESS.withName("WriteBlock"),
        )

    /** `int WriteBlock(FPDF_FILEWRITE* pThis, const void* pData, unsigned long size)`. */
    private val WRITE_BLOCK: FunctionDescriptor =
        FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, PdfiumNative.C_LONG)

    /** The edit and save entry points, bound together on first use; a missing one fails the bind. */
    private class Api(private val lookup: SymbolLookup) {
        private val linker = Linker.nativeLinker()

        // A symbol that is not found raises UnsatisfiedLinkError naming it, and writeWithShapes
        // reports that message in its Failed reason.
        private fun bind(name: String, descriptor: FunctionDescriptor): MethodHandle =
            linker.downcallHandle(lookup.find(name).orElseThrow { UnsatisfiedLinkError("$name missing") }, descriptor)

        private val a = ValueLayout.ADDRESS
        private val i = ValueLayout.JAVA_INT
        private val f = ValueLayout.JAVA_FLOAT

        // Each descriptor must match the C signature exactly; a, i and f are the pointer, int and
        // float layouts declared above.
        val loadDocument = bind("FPDF_LoadDocument", FunctionDescriptor.of(a, a, a))
        val closeDocument = bind("FPDF_CloseDocument", FunctionDescriptor.ofVoid(a))
        val getPageCount = bind("FPDF_GetPageCount", FunctionDescriptor.of(i, a))
        val loadPage = bind("FPDF_LoadPage", FunctionDescriptor.of(a, a, i))
        val closePage = bind("FPDF_ClosePage", FunctionDescriptor.ofVoid(a))
        val createNewPath = bind("FPDFPageObj_CreateNewPath", FunctionDescriptor.of(a, f, f))
        val pathMoveTo = bind("FPDFPath_MoveTo", FunctionDescriptor.of(i, a, f, f))
        val pathLineTo = bind("FPDFPath_LineTo", FunctionDescriptor.of(i, a, f, f))
        val pathBezierTo = bind("FPDFPath_BezierTo", FunctionDescriptor.of(i, a, f, f, f, f, f, f))
        val pathClose = bind("FPDFPath_Close", FunctionDescriptor.of(i, a))
        val setFillColor = bind("FPDFPageObj_SetFillColor", FunctionDescriptor.of(i, a, i, i, i, i))
        val setStrokeColor = bind("FPDFPageObj_SetStrokeColor", FunctionDescriptor.of(i, a, i, i, i, i))
        val setStrokeWidth = bind("FPDFPageObj_SetStrokeWidth", FunctionDescriptor.of(i, a, f))
        val setLineJoin = bind("FPDFPageObj_SetLineJoin", FunctionDescriptor.of(i, a, i))
        val setLineCap = bind("FPDFPageObj_SetLineCap", FunctionDescriptor.of(i, a, i))
        val setBlendMode = bind("FPDFPageObj_SetBlendMode", FunctionDescriptor.ofVoid(a, a))
        val setDrawMode = bind("FPDFPath_SetDrawMode", FunctionDescriptor.of(i, a, i, i))
        val insertObject = bind("FPDFPage_InsertObject", FunctionDescriptor.ofVoid(a, a))
        val generateContent = bind("FPDFPage_GenerateContent", FunctionDescriptor.of(i, a))
        val saveAsCopy = bind("FPDF_SaveAsCopy", FunctionDescriptor.of(i, a, a, i))

        companion object {
            // The library is loaded and every entry point is bound on first access, so one absent
            // symbol fails the whole Api.
            val bound: Api by lazy { Api(NativeLibraries.load("pdfium")) }
        }
    }
}

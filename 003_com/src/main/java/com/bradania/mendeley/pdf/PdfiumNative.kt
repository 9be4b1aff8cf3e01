package com.bradania.mendeley.pdf

import com.bradania.desktop.platform.NativeLibraries
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_DOUBLE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.invoke.MethodHandle
import java.nio.ByteOrder

// Panama bindings to the bundled pdfium library. Symbols are resolved by name from
// the SymbolLookup of the loaded library (via [NativeLibraries.load]) and called
// through java.lang.foreign downcall handles.
object PdfiumNative {

    private val linker: Linker = Linker.nativeLinker()

    // `long` equals `int` on Windows (LLP64); on Linux/macOS it is the 8-byte type.
    val C_LONG: ValueLayout = linker.canonicalLayouts()["long"] as ValueLayout
    /**
     * Decides the struct shape of FPDF_FILEACCESS and the boxed type that cLong must produce; both
     * rest on this one check.
     */
    private val C_LONG_IS_INT: Boolean = C_LONG.byteSize() == 4L
    private val SIZE_T: ValueLayout = linker.canonicalLayouts()["size_t"] as ValueLayout

    // — constants —
    const val FPDF_ANNOT: Int = 1

    // Render flags, under the names the renderers use.
    const val RENDER_ANNOT: Int = FPDF_ANNOT
    const val RENDER_LCD_TEXT: Int = 0x02
    /**
     * Four bytes per pixel in blue, green, red, alpha order.
     */
    const val FPDFBitmap_BGRA: Int = 4

    const val PDFACTION_GOTO: Long = 1
    const val PDFACTION_URI: Long = 3

    const val FPDF_PAGEOBJ_TEXT: Int = 1
    const val FPDF_PAGEOBJ_SHADING: Int = 4
    const val FPDF_PAGEOBJ_FORM: Int = 5

    // FPDF_GetLastError codes.
    const val FPDF_ERR_PASSWORD: Long = 4

    // Boxes a value as the Java type matching C `long` on this platform.
    fun cLong(value: Long): Any = if (C_LONG_IS_INT) value.toInt() else value

    // Reads a C `unsigned long` result, widening a 4-byte value without sign extension.
    fun ulong(result: Any?): Long = when (result) {
        is Int -> result.toLong() and 0xffffffffL
        is Long -> result
        else -> 0L
    }

    // — struct layouts —
    val FS_MATRIX: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_FLOAT.withName("a"), ValueLayout.JAVA_FLOAT.withName("b"),
        ValueLayout.JAVA_FLOAT.withName("c"), ValueLayout.JAVA_FLOAT.withName("d"),
        ValueLayout.JAVA_FLOAT.withName("e"), ValueLayout.JAVA_FLOAT.withName("f"),
    )
    val FS_RECTF: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_FLOAT.withName("left"), ValueLayout.JAVA_FLOAT.withName("top"),
        ValueLayout.JAVA_FLOAT.withName("right"), ValueLayout.JAVA_FLOAT.withName("bottom"),
    )
    val FS_SIZEF: MemoryLayout = MemoryLayout.structLayout(
        ValueLayout.JAVA_FLOAT.withName("width"), ValueLayout.JAVA_FLOAT.withName("height"),
    )

    // FPDF_LIBRARY_CONFIG (version 2), passed by pointer to FPDF_InitLibraryWithConfig.
    val FPDF_LIBRARY_CONFIG_V2: MemoryLayout = MemoryLayout.structLayout(
        JAVA_INT.withName("version"), MemoryLayout.paddingLayout(ADDRESS.byteSize() - JAVA_INT.byteSize()),
        ADDRESS.withName("m_pUserFontPaths"), ADDRESS.withName("m_pIsolate"),
        JAVA_INT.withName("m_v8EmbedderSlot"), MemoryLayout.paddingLayout(ADDRESS.byteSize() - JAVA_INT.byteSize()),
    )

    // FPDF_FILEACCESS: pdfium's file-read vtable. The first member's width tracks C
    // `long`: on Windows (LLP64) it is a 4-byte `unsigned long` followed by a 4-byte
    // pad before the GetBlock pointer; on Linux/macOS (LP64) it is an 8-byte
    // `unsigned long` and the layout packs into 24 bytes total.
    val FPDF_FILEACCESS: MemoryLayout = if (C_LONG_IS_INT) {
        // Explicit 4-byte pad keeps m_GetBlock at offset 8; structLayout does not insert alignment
        // padding on its own.
        MemoryLayout.structLayout(
            JAVA_INT.withName("m_FileLen"), MemoryLayout.paddingLayout(4L),   // 4 + 4 pad
            ADDRESS.withName("m_GetBlock"), ADDRESS.withName("m_Param"),
        )
    } else {
        // Here the 8-byte long is already pointer-aligned, so no padding is needed and the struct
        // is 24 bytes.
        MemoryLayout.structLayout(
            C_LONG.withName("m_FileLen"),
            ADDRESS.withName("m_GetBlock"), ADDRESS.withName("m_Param"),
        )
    }

    // GetBlock signature: int (*)(void* param, ulong position, unsigned char* buf, ulong size)
    val GET_BLOCK: FunctionDescriptor = FunctionDescriptor.of(
        JAVA_INT, ADDRESS, C_LONG, ADDRESS, C_LONG,
    )

    /**
     * The library is loaded on first symbol use, not when the object is initialised.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("pdfium") }

    // True only if every required symbol can be bound.
    val available: Boolean by lazy {
        // Any binding failure, including a missing library from the lookup, turns into false
        // instead of propagating.
        runCatching {
            // Touching each delegated property forces its lazy downcall handle to be created, so a
            // missing symbol throws here.
            bindAll()
            true
        }.getOrDefault(false)
    }

    // Byte offset of the "GetLastError" field in the call-state capture layout, or
    // null where the platform does not offer it (it is Windows-only).
    private val lastErrorOffset: Long? = runCatching {
        // captureStateLayout has no "GetLastError" element off Windows, so byteOffset throws there
        // and the offset becomes null.
        Linker.Option.captureStateLayout().byteOffset(MemoryLayout.PathElement.groupElement("GetLastError"))
    }.getOrNull()

    /**
     * Each handle is created once on first access; a failed lazy init throws again on every later
     * access rather than caching the error.
     */
    private fun h(name: String, descriptor: FunctionDescriptor, vararg options: Linker.Option): Lazy<MethodHandle> =
        lazy {
            linker.downcallHandle(
                lookup.find(name).orElseThrow { UnsatisfiedLinkError(name) },
                descriptor,
                *options,
            )
        }

    // Document-opening handles additionally capture the thread's last error when possible.
    private fun openHandle(name: String, descriptor: FunctionDescriptor): Lazy<MethodHandle> =
        if (lastErrorOffset != null) {
            // A handle bound with this option has a different call shape (extra leading segment),
            // so it must only be invoked through openDocument.
            h(name, descriptor, Linker.Option.captureCallState("GetLastError"))
        } else {
            h(name, descriptor)
        }

    // Calls a document-opening handle and returns the document together with the
    // error code (0 when the document is not null).
    fun openDocument(handle: MethodHandle, vararg args: Any): Pair<MemorySegment, Long> {
        val offset = lastErrorOffset
        if (offset == null) {
            // Without call-state capture the code comes from FPDF_GetLastError, which is asked
            // only after a null result.
            val document = handle.invokeWithArguments(*args) as MemorySegment
            // getLastError is declared as returning C long, so the boxed result is an Int on
            // Windows and a Long elsewhere; ulong handles both.
            return document to if (isNull(document)) ulong(getLastError.invoke()) else 0L
        }
        // The capture segment lives only for this call; the error code is copied out as a Long
        // before the arena closes.
        Arena.ofConfined().use { arena ->
            val state = arena.allocate(Linker.Option.captureStateLayout())
            // With captureCallState the handle takes the capture segment as an extra leading
            // argument, so it goes before the caller's own arguments.
            val document = handle.invokeWithArguments(state, *args) as MemorySegment
            // The captured state is read only when the document is null; a non-null document
            // reports 0 so a stale thread error is never surfaced as a failure.
            return document to
                if (isNull(document)) state.get(ValueLayout.JAVA_INT, offset).toLong() and 0xffffffffL else 0L
        }
    }

    private fun fn(result: MemoryLayout, vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.of(result, *args)

    private fun void(vararg args: MemoryLayout): FunctionDescriptor =
        FunctionDescriptor.ofVoid(*args)

    // — symbol handles, each resolved on first use —
    val initLibraryWithConfig: MethodHandle by h("FPDF_InitLibraryWithConfig", void(ADDRESS))
    /**
     * Declared with C long as the return, so the boxed result differs by platform and should be
     * read through ulong.
     */
    val getLastError: MethodHandle by h("FPDF_GetLastError", FunctionDescriptor.of(C_LONG))
    val loadCustomDocument: MethodHandle by openHandle("FPDF_LoadCustomDocument", fn(ADDRESS, ADDRESS, ADDRESS))
    val loadMemDocument64: MethodHandle by openHandle("FPDF_LoadMemDocument64", fn(ADDRESS, ADDRESS, SIZE_T, ADDRESS))
    val closeDocument: MethodHandle by h("FPDF_CloseDocument", void(ADDRESS))
    val getPageCount: MethodHandle by h("FPDF_GetPageCount", fn(JAVA_INT, ADDRESS))
    val getPageSizeByIndexF: MethodHandle by h("FPDF_GetPageSizeByIndexF", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS))
    val loadPage: MethodHandle by h("FPDF_LoadPage", fn(ADDRESS, ADDRESS, JAVA_INT))
    val closePage: MethodHandle by h("FPDF_ClosePage", void(ADDRESS))
    val pageGetRotation: MethodHandle by h("FPDFPage_GetRotation", fn(JAVA_INT, ADDRESS))
    val pageGetMediaBox: MethodHandle by h("FPDFPage_GetMediaBox", fn(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS))
    val renderPageBitmap: MethodHandle by h("FPDF_RenderPageBitmap", void(ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT))
    val renderPageBitmapWithMatrix: MethodHandle by h("FPDF_RenderPageBitmapWithMatrix", void(ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT))
    val deviceToPage: MethodHandle by h("FPDF_DeviceToPage", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, ADDRESS))
    val pageToDevice: MethodHandle by h("FPDF_PageToDevice", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_DOUBLE, JAVA_DOUBLE, ADDRESS, ADDRESS))

    val bitmapCreateEx: MethodHandle by h("FPDFBitmap_CreateEx", fn(ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT))
    /**
     * The colour argument is a C long, so it has to be boxed with cLong to match this descriptor
     * on every platform.
     */
    val bitmapFillRect: MethodHandle by h("FPDFBitmap_FillRect", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, C_LONG))
    val bitmapDestroy: MethodHandle by h("FPDFBitmap_Destroy", void(ADDRESS))
    val textLoadPage: MethodHandle by h("FPDFText_LoadPage", fn(ADDRESS, ADDRESS))
    val textClosePage: MethodHandle by h("FPDFText_ClosePage", void(ADDRESS))
    val textCountChars: MethodHandle by h("FPDFText_CountChars", fn(JAVA_INT, ADDRESS))
    val textGetUnicode: MethodHandle by h("FPDFText_GetUnicode", fn(JAVA_INT, ADDRESS, JAVA_INT))
    val textGetFontSize: MethodHandle by h("FPDFText_GetFontSize", fn(JAVA_DOUBLE, ADDRESS, JAVA_INT))
    val textGetFontInfo: MethodHandle by h("FPDFText_GetFontInfo", fn(C_LONG, ADDRESS, JAVA_INT, ADDRESS, C_LONG, ADDRESS))
    val textGetMatrix: MethodHandle by h("FPDFText_GetMatrix", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS))
    val textGetCharBox: MethodHandle by h("FPDFText_GetCharBox", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS))
    val textGetLooseCharBox: MethodHandle by h("FPDFText_GetLooseCharBox", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS))

    // Optional: null when the library does not export the symbol.
    val textHasUnicodeMapError: MethodHandle? by lazy {
        // Both a missing symbol and a failure to create the handle yield null rather than an
        // exception.
        runCatching {
            lookup.find("FPDFText_HasUnicodeMapError")
                .map { linker.downcallHandle(it, fn(JAVA_INT, ADDRESS, JAVA_INT)) }
                .orElse(null)
        }.getOrNull()
    }
    val textCountRects: MethodHandle by h("FPDFText_CountRects", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT))
    val textGetRect: MethodHandle by h("FPDFText_GetRect", fn(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS))
    val textGetText: MethodHandle by h("FPDFText_GetText", fn(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS))
    val textGetCharIndexAtPos: MethodHandle by h("FPDFText_GetCharIndexAtPos", fn(JAVA_INT, ADDRESS, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE, JAVA_DOUBLE))
    val textFindStart: MethodHandle by h("FPDFText_FindStart", fn(ADDRESS, ADDRESS, ADDRESS, C_LONG, JAVA_INT))
    val textFindNext: MethodHandle by h("FPDFText_FindNext", fn(JAVA_INT, ADDRESS))
    val textGetSchResultIndex: MethodHandle by h("FPDFText_GetSchResultIndex", fn(JAVA_INT, ADDRESS))
    val textGetSchCount: MethodHandle by h("FPDFText_GetSchCount", fn(JAVA_INT, ADDRESS))
    val textFindClose: MethodHandle by h("FPDFText_FindClose", void(ADDRESS))
    val bookmarkGetFirstChild: MethodHandle by h("FPDFBookmark_GetFirstChild", fn(ADDRESS, ADDRESS, ADDRESS))
    val bookmarkGetNextSibling: MethodHandle by h("FPDFBookmark_GetNextSibling", fn(ADDRESS, ADDRESS, ADDRESS))
    val bookmarkGetTitle: MethodHandle by h("FPDFBookmark_GetTitle", fn(C_LONG, ADDRESS, ADDRESS, C_LONG))
    val bookmarkGetDest: MethodHandle by h("FPDFBookmark_GetDest", fn(ADDRESS, ADDRESS, ADDRESS))
    val bookmarkGetAction: MethodHandle by h("FPDFBookmark_GetAction", fn(ADDRESS, ADDRESS))
    val actionGetType: MethodHandle by h("FPDFAction_GetType", fn(C_LONG, ADDRESS))
    val actionGetDest: MethodHandle by h("FPDFAction_GetDest", fn(ADDRESS, ADDRESS, ADDRESS))
    val actionGetURIPath: MethodHandle by h("FPDFAction_GetURIPath", fn(C_LONG, ADDRESS, ADDRESS, ADDRESS, C_LONG))
    val destGetDestPageIndex: MethodHandle by h("FPDFDest_GetDestPageIndex", fn(JAVA_INT, ADDRESS, ADDRESS))
    val linkEnumerate: MethodHandle by h("FPDFLink_Enumerate", fn(JAVA_INT, ADDRESS, ADDRESS, ADDRESS))
    val linkGetAction: MethodHandle by h("FPDFLink_GetAction", fn(ADDRESS, ADDRESS))
    val getMetaText: MethodHandle by h("FPDF_GetMetaText", fn(C_LONG, ADDRESS, ADDRESS, ADDRESS, C_LONG))
    val getPageLabel: MethodHandle by h("FPDF_GetPageLabel", fn(C_LONG, ADDRESS, JAVA_INT, ADDRESS, C_LONG))

    // Optional: false when FPDF_GetPageLabel cannot be bound.
    val pageLabelAvailable: Boolean by lazy { runCatching { getPageLabel }.isSuccess }
    val pageCountObjects: MethodHandle by h("FPDFPage_CountObjects", fn(JAVA_INT, ADDRESS))
    val pageGetObject: MethodHandle by h("FPDFPage_GetObject", fn(ADDRESS, ADDRESS, JAVA_INT))
    val pageObjGetType: MethodHandle by h("FPDFPageObj_GetType", fn(JAVA_INT, ADDRESS))
    val pageObjGetBounds: MethodHandle by h("FPDFPageObj_GetBounds", fn(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS))
    val pageObjGetMatrix: MethodHandle by h("FPDFPageObj_GetMatrix", fn(JAVA_INT, ADDRESS, ADDRESS))
    val formObjCountObjects: MethodHandle by h("FPDFFormObj_CountObjects", fn(JAVA_INT, ADDRESS))
    /**
     * The index is declared as C long, so callers pass it through cLong.
     */
    val formObjGetObject: MethodHandle by h("FPDFFormObj_GetObject", fn(ADDRESS, ADDRESS, C_LONG))

    // Forces resolution of every required handle; throws if any symbol is missing.
    private fun bindAll() {
        // Only the evaluation of the list matters; the size is discarded. Optional symbols are
        // left out so their absence cannot make the library unavailable.
        listOf(
            initLibraryWithConfig, getLastError, loadCustomDocument, loadMemDocument64, closeDocument,
            getPageCount, getPageSizeByIndexF, loadPage, closePage, renderPageBitmap,
            renderPageBitmapWithMatrix, deviceToPage, pageToDevice, bitmapCreateEx, bitmapFillRect,
            bitmapDestroy, textLoadPage, textClosePage, textCountChars, textGetUnicode,
            textGetFontSize, textGetFontInfo, textGetMatrix, textGetCharBox, textGetLooseCharBox,
            textCountRects, textGetRect, textGetText, textGetCharIndexAtPos, textFindStart,
            textFindNext, textGetSchResultIndex, textGetSchCount, textFindClose, bookmarkGetFirstChild,
            bookmarkGetNextSibling, bookmarkGetTitle, bookmarkGetDest, bookmarkGetAction, actionGetType,
            actionGetDest, actionGetURIPath, destGetDestPageIndex, linkEnumerate, linkGetAction,
            getMetaText, pageCountObjects, pageGetObject, pageObjGetType, pageObjGetBounds,
            pageObjGetMatrix, formObjCountObjects, formObjGetObject,
        ).size
    }

    fun initLibrary() {
        Arena.ofConfined().use { arena ->
            val config = arena.allocate(FPDF_LIBRARY_CONFIG_V2)
            // Version sits at offset 0; the remaining fields stay zero, which the confined arena's
            // allocate provides.
            config.set(ValueLayout.JAVA_INT, 0L, 2)   // version = 2
            // The config is read during the call, so the arena may close right after it returns.
            initLibraryWithConfig.invoke(config)
        }
    }

    /**
     * Fills [box] with the char's left, right, top and bottom in page points; false when PDFium
     * has no box for it.
     */
    fun getCharBox(textPage: MemorySegment, index: Int, box: DoubleArray): Boolean = Arena.ofConfined().use { arena ->
        // PDFium writes left, right, bottom, top.
        val out = arena.allocate(JAVA_DOUBLE, 4L)
        val ok = textGetCharBox.invoke(textPage, index, out, out.asSlice(8L), out.asSlice(16L), out.asSlice(24L)) as Int
        if (ok == 0) return@use false
        box[0] = out.getAtIndex(JAVA_DOUBLE, 0)
        box[1] = out.getAtIndex(JAVA_DOUBLE, 1)
        box[2] = out.getAtIndex(JAVA_DOUBLE, 3)
        box[3] = out.getAtIndex(JAVA_DOUBLE, 2)
        true
    }

    /**
     * pdfium reports failure as a NULL pointer, which arrives as a segment whose address is 0
     * rather than as Kotlin null.
     */
    fun isNull(segment: MemorySegment?): Boolean = segment == null || segment.address() == 0L

    /**
     * Unaligned access lets utf16 read from buffers at any offset; the byte order is fixed so
     * decoding does not follow the host order.
     */
    private val UTF16LE: ValueLayout.OfChar = ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN)

    // Decodes a NUL-terminated UTF-16LE string of at most [maxUnits] code units.
    fun utf16(segment: MemorySegment, maxUnits: Int): String {
        // Stops at the first NUL or after maxUnits units, whichever comes first; the segment must
        // hold at least maxUnits * 2 bytes unless a NUL comes earlier.
        val sb = StringBuilder(maxUnits)
        for (i in 0 until maxUnits) {
            // Each code unit is 2 bytes, so unit i is at byte offset i * 2; for example unit 3 is
            // read at offset 6.
            val unit = segment.get(UTF16LE, i * 2L)
            if (unit == '\u0000') break
            // Units are appended one by one, so surrogate pairs pass through intact as two chars.
            sb.append(unit)
        }
        return sb.toString()
    }
}

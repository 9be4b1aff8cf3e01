/*
 * Exposes PDFium to the viewer as memory layouts, constants and lazily resolved downcall handles
 * built on the Foreign Function & Memory API. The handles resolve against a library loaded through
 * NativeLibraries. Most handles are resolved on first read, and `available` probes the required
 * set by forcing every one at once through bindAll. Optional symbols come back as null, and the
 * clip-path and annotation groups come back as null when any of their members is missing.
 * openDocument pairs each loader with PDFium's error code, and helpers cover C `long` boxing,
 * unsigned widening and UTF-16LE decoding of output buffers.
 */
package com.bradania.zotero.pdf

import com.bradania.desktop.platform.NativeLibraries
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.ByteOrder

/**
 * Raw bindings to PDFium's public C API via the Foreign Function & Memory API.
 *
 * Only the subset the viewer needs is bound. `FPDF_FILEACCESS::m_FileLen` is a
 * C `unsigned long`, which is 32-bit on Windows (LLP64) and 64-bit on
 * Linux/macOS (LP64); the layout follows, so the GetBlock offset is correct on
 * every desktop platform. `size_t` arguments are taken from the C layout
 * (`Linker.canonicalLayouts()`) for the same reason.
 */
@Suppress("FunctionName", "ktlint:standard:property-naming", "FunctionNaming")
internal object PdfiumNative {
    /**
     * Every downcall handle and every canonical layout below comes from this host-ABI linker, so
     * the sizes of C `long` and `size_t` match the running platform.
     */
    private val linker: Linker = Linker.nativeLinker()

    /** C `long` in the native (LP64 / LLP64) ABI. */
    val C_LONG: ValueLayout = linker.canonicalLayouts()["long"] as ValueLayout
    /**
     * size_t is 8 bytes on all 64-bit desktop ABIs; taking it from the canonical layouts keeps
     * loadMemDocument64's length argument correct regardless.
     */
    private val SIZE_T: ValueLayout = linker.canonicalLayouts()["size_t"] as ValueLayout

    // --- PDFium constants -----------------------------------------------------

    const val FPDF_ERR_PASSWORD: Long = 4L

    const val FPDF_ANNOT: Int = 1

    const val FPDFBitmap_BGRA = 4

    /** Action types, `PDFACTION_*` from fpdf_doc.h. */
    const val PDFACTION_GOTO = 1L
    const val PDFACTION_URI = 3L

    /** Page object types, `FPDF_PAGEOBJ_*` from fpdf_edit.h. */
    const val FPDF_PAGEOBJ_TEXT = 1
    const val FPDF_PAGEOBJ_SHADING = 4
    const val FPDF_PAGEOBJ_FORM = 5

    // --- fpdfview.h structs ---------------------------------------------------

    /** `fs_matrix` — FS_FLOAT = float; the matrix is a, b, c, d, e, f. */
    val FS_MATRIX: MemoryLayout =
        MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("a"),
            ValueLayout.JAVA_FLOAT.withName("b"),
            ValueLayout.JAVA_FLOAT.withName("c"),
            ValueLayout.JAVA_FLOAT.withName("d"),
            ValueLayout.JAVA_FLOAT.withName("e"),
            ValueLayout.JAVA_FLOAT.withName("f"),
        )

    /** `fs_rectf`. */
    val FS_RECTF: MemoryLayout =
        MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("left"),
            ValueLayout.JAVA_FLOAT.withName("top"),
            ValueLayout.JAVA_FLOAT.withName("right"),
            ValueLayout.JAVA_FLOAT.withName("bottom"),
        )

    /**
     * fs_sizef, the out-parameter filled by getPageSizeByIndexF.
     */
    val FS_SIZEF: MemoryLayout =
        MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("width"),
            ValueLayout.JAVA_FLOAT.withName("height"),
        )

    /** `FPDF_LIBRARY_CONFIG_V2`; int fields are padded to pointer size so pointer offsets match. */
    val FPDF_LIBRARY_CONFIG_V2: MemoryLayout =
        MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("version"),
            MemoryLayout.paddingLayout(ValueLayout.ADDRESS.byteSize() - ValueLayout.JAVA_INT.byteSize()),
            ValueLayout.ADDRESS.withName("m_pUserFontPaths"),
            ValueLayout.ADDRESS.withName("m_pIsolate"),
            ValueLayout.JAVA_INT.withName("m_v8EmbedderSlot"),
            MemoryLayout.paddingLayout(ValueLayout.ADDRESS.byteSize() - ValueLayout.JAVA_INT.byteSize()),
        )

    /** `FPDF_FILEACCESS`. m_FileLen is the header's `unsigned long`. */
    private val C_LONG_IS_INT: Boolean = C_LONG.byteSize() == 4L

    /**
     * Both branches give m_FileLen offset 0, m_GetBlock offset 8 and m_Param offset 16, 24 bytes
     * in all. This relies on C_LONG_IS_INT being initialised above this line.
     */
    val FPDF_FILEACCESS: MemoryLayout =
        if (C_LONG_IS_INT) {
            // With a 4-byte C `long`, the explicit 4 bytes of padding are required. Without them
            // the address member would sit at offset 4, which structLayout rejects as misaligned.
            MemoryLayout.structLayout(
                ValueLayout.JAVA_INT.withName("m_FileLen"),
                MemoryLayout.paddingLayout(4),
                ValueLayout.ADDRESS.withName("m_GetBlock"),
                ValueLayout.ADDRESS.withName("m_Param"),
            )
        } else {
            // An 8-byte C `long` already brings the next pointer to offset 8, so no padding is
            // needed.
            MemoryLayout.structLayout(
                C_LONG.withName("m_FileLen"),
                ValueLayout.ADDRESS.withName("m_GetBlock"),
                ValueLayout.ADDRESS.withName("m_Param"),
            )
        }

    /**
     * Signature of the m_GetBlock callback: it returns int and takes the m_Param pointer, a C
     * `long` position, a destination buffer address and a C `long` byte count. An upcall stub
     * built from it therefore matches the struct on either ABI.
     */
    val GET_BLOCK: FunctionDescriptor =
        FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            C_LONG,
            ValueLayout.ADDRESS,
            C_LONG,
        )

    /**
     * Loading is deferred until the first handle is resolved. A failed load is not cached by
     * `lazy`, so the next access retries and throws again.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("pdfium") }

    /**
     * `false` when the PDFium symbols this viewer binds eagerly are not present in
     * the loadable library. Checked by resolving every statically-bound symbol once.
     */
    val available: Boolean by lazy { runCatching { bindAll() }.isSuccess }

    /**
     * Null when the platform's capture-state layout has no "GetLastError" member (for example, off
     * Windows). In that case every loader is bound without state capture, and openDocument falls
     * back to calling getLastError.
     */
    private val lastErrorOffset: Long? =
        runCatching {
            // byteOffset throws when the layout lacks this member, and runCatching turns that into
            // null. This is an eager property that openHandle reads while the loader delegates are
            // being created. It must stay declared above loadCustomDocument, or those handles
            // would see null and be bound without the extra state parameter that openDocument then
            // passes.
            Linker.Option.captureStateLayout()
                .byteOffset(MemoryLayout.PathElement.groupElement("GetLastError"))
        }.getOrNull()

    // --- fpdfview.h core functions -------------------------------------------

    val initLibraryWithConfig: MethodHandle by lazyDowncall(
        "FPDF_InitLibraryWithConfig",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    /**
     * The C `long` result arrives boxed as Int on 4-byte-long platforms and as Long elsewhere, so
     * read it through ulong.
     */
    val getLastError: MethodHandle by lazyDowncall(
        "FPDF_GetLastError",
        FunctionDescriptor.of(C_LONG),
    )

    /**
     * Takes an FPDF_FILEACCESS pointer and a password pointer and returns a document handle. When
     * capture is enabled, the bound handle has an extra leading state segment, so invoking it
     * directly with two arguments fails; go through openDocument.
     */
    val loadCustomDocument: MethodHandle by openHandle(
        "FPDF_LoadCustomDocument",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The length argument has SIZE_T width. Like loadCustomDocument, this handle must be invoked
     * via openDocument.
     */
    val loadMemDocument64: MethodHandle by openHandle(
        "FPDF_LoadMemDocument64",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, SIZE_T, ValueLayout.ADDRESS),
    )

    /**
     * Releases a document handle returned by either loader.
     */
    val closeDocument: MethodHandle by lazyDowncall(
        "FPDF_CloseDocument",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    /**
     * Returns the page count of an open document handle as a plain int.
     */
    val getPageCount: MethodHandle by lazyDowncall(
        "FPDF_GetPageCount",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Takes a document, a page index and an FS_SIZEF pointer; the int result is PDFium's success
     * flag, and the struct is valid only when it is non-zero.
     */
    val getPageSizeByIndexF: MethodHandle by lazyDowncall(
        "FPDF_GetPageSizeByIndexF",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Returns a page handle for a document and page index; release it with closePage.
     */
    val loadPage: MethodHandle by lazyDowncall(
        "FPDF_LoadPage",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    /**
     * Releases a page handle from loadPage.
     */
    val closePage: MethodHandle by lazyDowncall(
        "FPDF_ClosePage",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    /**
     * Arguments after the bitmap and page are start x, start y, width, height, rotation and render
     * flags, all passed as Java ints.
     */
    val renderPageBitmap: MethodHandle by lazyDowncall(
        "FPDF_RenderPageBitmap",
        voidDescriptor(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * The two address arguments point to an FS_MATRIX and an FS_RECTF clip rectangle, followed by
     * the int flags.
     */
    val renderPageBitmapWithMatrix: MethodHandle by lazyDowncall(
        "FPDF_RenderPageBitmapWithMatrix",
        voidDescriptor(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * Takes the page, the render origin, size and rotation, and integer device x and y. It writes
     * page coordinates through two double pointers, so callers allocate JAVA_DOUBLE out-slots.
     */
    val deviceToPage: MethodHandle by lazyDowncall(
        "FPDF_DeviceToPage",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * The reverse of deviceToPage: the out-slots here are JAVA_INT, while the inputs are doubles,
     * so the two conversions need differently typed scratch memory.
     */
    val pageToDevice: MethodHandle by lazyDowncall(
        "FPDF_PageToDevice",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_DOUBLE, // double x — by value, not pointer
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.ADDRESS, // int* device_x
            ValueLayout.ADDRESS, // int* device_y
        ),
    )

    // --- fpdf bitmap helpers --------------------------------------------------

    val bitmapCreateEx: MethodHandle by lazyDowncall(
        "FPDFBitmap_CreateEx",
        functionDescriptor(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * The colour is a C `long`, so box it with cLong. For example, cLong(0xFF000000L) on a
     * 4-byte-long platform yields the Int with the same 32 bits, not an overflowed value.
     */
    val bitmapFillRect: MethodHandle by lazyDowncall(
        "FPDFBitmap_FillRect",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            C_LONG,
        ),
    )

    /**
     * Releases a bitmap from bitmapCreateEx.
     */
    val bitmapDestroy: MethodHandle by lazyDowncall(
        "FPDFBitmap_Destroy",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    // --- fpdf_text.h ----------------------------------------------------------

    val textLoadPage: MethodHandle by lazyDowncall(
        "FPDFText_LoadPage",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Releases a text-page handle from textLoadPage.
     */
    val textClosePage: MethodHandle by lazyDowncall(
        "FPDFText_ClosePage",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    /**
     * Returns the character count of a text page; character indexes for the text calls range from
     * zero up to this count.
     */
    val textCountChars: MethodHandle by lazyDowncall(
        "FPDFText_CountChars",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Returns the character code at an index as an int.
     */
    val textGetUnicode: MethodHandle by lazyDowncall(
        "FPDFText_GetUnicode",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    /**
     * Returns the font size of one character as a double.
     */
    val textGetFontSize: MethodHandle by lazyDowncall(
        "FPDFText_GetFontSize",
        functionDescriptor(
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * The buffer length goes in through cLong and the byte count comes back as a C `long`, so read
     * it with ulong. The last address receives an int of font flags.
     */
    val textGetFontInfo: MethodHandle by lazyDowncall(
        "FPDFText_GetFontInfo",
        functionDescriptor(
            C_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            C_LONG,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Fills an FS_MATRIX for the character at the given index.
     */
    val textGetMatrix: MethodHandle by lazyDowncall(
        "FPDFText_GetMatrix",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * The four double pointers are written in PDFium's order: left, right, bottom, top.
     */
    val textGetCharBox: MethodHandle by lazyDowncall(
        "FPDFText_GetCharBox",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Fills an FS_RECTF rather than four separate doubles.
     */
    val textGetLooseCharBox: MethodHandle by lazyDowncall(
        "FPDFText_GetLooseCharBox",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Resolved at most once; the cached null means the symbol was absent or the library could not
     * be loaded.
     */
    val textHasUnicodeMapError: MethodHandle? by lazy {
        // Unlike lazyDowncall, optional swallows a library-load failure as well as a missing
        // symbol, so this reads as null instead of throwing.
        optional(
            "FPDFText_HasUnicodeMapError",
            functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        )
    }

    /**
     * Writes the character origin through two double pointers.
     */
    val textGetCharOrigin: MethodHandle? by lazy {
        optional(
            "FPDFText_GetCharOrigin",
            functionDescriptor(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            ),
        )
    }

    /** `FPDF_GetPageBoundingBox` — optional. */
    val getPageBoundingBox: MethodHandle? by lazy {
        // Fills an FS_RECTF for the page.
        optional(
            "FPDF_GetPageBoundingBox",
            functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
        )
    }

    /** `FPDFPage_GetMediaBox` — optional. */
    val pageGetMediaBox: MethodHandle? by lazy {
        // The four float pointers receive left, bottom, right and top in that order.
        optional(
            "FPDFPage_GetMediaBox",
            functionDescriptor(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            ),
        )
    }

    /** `FPDFText_IsGenerated` — optional. */
    val textIsGenerated: MethodHandle? by lazy {
        // Takes a text page and a character index and returns an int flag.
        optional(
            "FPDFText_IsGenerated",
            functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
        )
    }

    /**
     * Clip-path probing (`FPDFPageObj_GetClipPath` + `FPDFClipPath_*` /
     * `FPDFPathSegment_GetPoint`, fpdf_edit.h). Null when any of these symbols
     * is missing from the loaded library.
     */
    val clipPath: ClipPathApi? by lazy {
        // Each lookup returns from the lazy block at the first miss, so later symbols are not
        // looked up once one is absent.
        val getClip = optional("FPDFPageObj_GetClipPath", functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS)) ?: return@lazy null
        // Same early-exit pattern as the line above.
        val countPaths = optional("FPDFClipPath_CountPaths", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)) ?: return@lazy null
        // Takes a clip path and a path index.
        val countSegments =
            optional(
                "FPDFClipPath_CountPathSegments",
                functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
            ) ?: return@lazy null
        // Takes a clip path, a path index and a segment index, and returns a segment handle.
        val getSegment =
            optional(
                "FPDFClipPath_GetPathSegment",
                functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
            ) ?: return@lazy null
        // Writes a segment's point through two float pointers.
        val segmentPoint =
            optional("FPDFPathSegment_GetPoint", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)) ?: return@lazy null
        // Reached only when all five symbols resolved.
        ClipPathApi(getClip, countPaths, countSegments, getSegment, segmentPoint)
    }

    /**
     * Holds the handles for walking from a page object to its clip path, then to each path, each
     * segment and each segment's point.
     */
    class ClipPathApi(
        val getClipPath: MethodHandle,
        val countPaths: MethodHandle,
        val countSegments: MethodHandle,
        val getSegment: MethodHandle,
        val segmentPoint: MethodHandle,
    )

    /**
     * Takes a start index and a character count and returns how many rectangles cover that range.
     * textGetRect then reads each one by its index, from zero up to that count.
     */
    val textCountRects: MethodHandle by lazyDowncall(
        "FPDFText_CountRects",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * Writes left, top, right and bottom through four double pointers for one rectangle index from
     * textCountRects.
     */
    val textGetRect: MethodHandle by lazyDowncall(
        "FPDFText_GetRect",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Takes a start index, a count and a UTF-16 buffer, and returns the number of units written
     * including the terminating NUL. Size the buffer for count plus one units and decode it with
     * utf16.
     */
    val textGetText: MethodHandle by lazyDowncall(
        "FPDFText_GetText",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * The last two doubles are the x and y tolerances around the page point.
     */
    val textGetCharIndexAtPos: MethodHandle by lazyDowncall(
        "FPDFText_GetCharIndexAtPos",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.JAVA_DOUBLE,
        ),
    )

    /**
     * The flags argument is C long, so box it with cLong. The search handle returned must be
     * released with textFindClose.
     */
    val textFindStart: MethodHandle by lazyDowncall(
        "FPDFText_FindStart",
        functionDescriptor(
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            C_LONG,
            ValueLayout.JAVA_INT,
        ),
    )

    /**
     * Returns non-zero while another match is found; the index and count calls below describe the
     * current match.
     */
    val textFindNext: MethodHandle by lazyDowncall(
        "FPDFText_FindNext",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Character index where the current match starts.
     */
    val textGetSchResultIndex: MethodHandle by lazyDowncall(
        "FPDFText_GetSchResultIndex",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Number of characters in the current match.
     */
    val textGetSchCount: MethodHandle by lazyDowncall(
        "FPDFText_GetSchCount",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Releases the search handle from textFindStart.
     */
    val textFindClose: MethodHandle by lazyDowncall(
        "FPDFText_FindClose",
        voidDescriptor(ValueLayout.ADDRESS),
    )

    // --- fpdf_doc.h bookmarks, actions and links ------------------------------

    val bookmarkGetFirstChild: MethodHandle by lazyDowncall(
        "FPDFBookmark_GetFirstChild",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes the document and a bookmark and returns the next sibling at the same level, or a null
     * segment at the end.
     */
    val bookmarkGetNextSibling: MethodHandle by lazyDowncall(
        "FPDFBookmark_GetNextSibling",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes a buffer and a C `long` byte length and returns a C `long` byte count. For a
     * four-character title that is 10 bytes including the NUL, so utf16 is called with 10 / 2 = 5
     * units.
     */
    val bookmarkGetTitle: MethodHandle by lazyDowncall(
        "FPDFBookmark_GetTitle",
        functionDescriptor(C_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, C_LONG),
    )

    /**
     * Takes the document and a bookmark.
     */
    val bookmarkGetDest: MethodHandle by lazyDowncall(
        "FPDFBookmark_GetDest",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes only the bookmark, unlike getDest.
     */
    val bookmarkGetAction: MethodHandle by lazyDowncall(
        "FPDFBookmark_GetAction",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * The C `long` result is read with ulong before it is compared with PDFACTION_GOTO or
     * PDFACTION_URI.
     */
    val actionGetType: MethodHandle by lazyDowncall(
        "FPDFAction_GetType",
        functionDescriptor(C_LONG, ValueLayout.ADDRESS),
    )

    /**
     * Takes the document and an action.
     */
    val actionGetDest: MethodHandle by lazyDowncall(
        "FPDFAction_GetDest",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes the document, the action, a buffer and a C `long` length, and returns a C `long` byte
     * count. The buffer is filled with single bytes, not UTF-16, so utf16 does not apply to it.
     */
    val actionGetURIPath: MethodHandle by lazyDowncall(
        "FPDFAction_GetURIPath",
        functionDescriptor(C_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, C_LONG),
    )

    /**
     * Takes the document and a destination and returns the page index as an int.
     */
    val destGetDestPageIndex: MethodHandle by lazyDowncall(
        "FPDFDest_GetDestPageIndex",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Takes a page, an int start-position pointer and a link out-pointer. Calling it repeatedly
     * with the same position slot walks the page's links until it returns zero.
     */
    val linkEnumerate: MethodHandle by lazyDowncall(
        "FPDFLink_Enumerate",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Returns the action attached to a link handle.
     */
    val linkGetAction: MethodHandle by lazyDowncall(
        "FPDFLink_GetAction",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    // --- Metadata and page labels ---------------------------------------------

    val getMetaText: MethodHandle by lazyDowncall(
        "FPDF_GetMetaText",
        functionDescriptor(C_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, C_LONG),
    )

    /**
     * Same buffer and length convention as getMetaText, with the page index as an int.
     */
    val getPageLabel: MethodHandle by lazyDowncall(
        "FPDF_GetPageLabel",
        functionDescriptor(C_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, C_LONG),
    )

    /**
     * Reading the delegate forces the lookup, so this is true only when FPDF_GetPageLabel
     * resolves. getPageLabel is left out of bindAll, so a library without it still reports
     * available.
     */
    val pageLabelAvailable: Boolean by lazy { runCatching { getPageLabel }.isSuccess }

    // --- fpdf_edit.h page objects ---------------------------------------------

    val pageGetRotation: MethodHandle by lazyDowncall(
        "FPDFPage_GetRotation",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Counts the top-level objects of a page.
     */
    val pageCountObjects: MethodHandle by lazyDowncall(
        "FPDFPage_CountObjects",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * The index here is a Java int, whereas formObjGetObject takes a C `long`.
     */
    val pageGetObject: MethodHandle by lazyDowncall(
        "FPDFPage_GetObject",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT),
    )

    /**
     * The result is compared with the FPDF_PAGEOBJ_* constants above.
     */
    val pageObjGetType: MethodHandle by lazyDowncall(
        "FPDFPageObj_GetType",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * Writes left, bottom, right and top through four float pointers.
     */
    val pageObjGetBounds: MethodHandle by lazyDowncall(
        "FPDFPageObj_GetBounds",
        functionDescriptor(
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
            ValueLayout.ADDRESS,
        ),
    )

    /**
     * Fills an FS_MATRIX for one page object.
     */
    val pageObjGetMatrix: MethodHandle by lazyDowncall(
        "FPDFPageObj_GetMatrix",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS),
    )

    /**
     * Counts the objects nested inside a form object.
     */
    val formObjCountObjects: MethodHandle by lazyDowncall(
        "FPDFFormObj_CountObjects",
        functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
    )

    /**
     * The index argument is a C `long`, so pass it through cLong; a raw Int fails on 8-byte-long
     * platforms.
     */
    val formObjGetObject: MethodHandle by lazyDowncall(
        "FPDFFormObj_GetObject",
        functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, C_LONG),
    )

    // --- fpdf_annot.h annotation enumeration/state ----------------------------

    val annot: AnnotApi? by lazy {
        // Like clipPath, the group is null when any annotation symbol is missing. This includes
        // FPDFAnnot_SetFlags, so a library that can read annotation flags but not write them gets
        // no AnnotApi.
        val count = optional("FPDFPage_GetAnnotCount", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)) ?: return@lazy null
        // Same early-exit pattern as clipPath: the first missing symbol ends the block with null.
        val get =
            optional("FPDFPage_GetAnnot", functionDescriptor(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT))
                ?: return@lazy null
        // Releases an annotation handle from `get`.
        val close = optional("FPDFPage_CloseAnnot", voidDescriptor(ValueLayout.ADDRESS)) ?: return@lazy null
        // Returns the annotation subtype as an int.
        val subtype = optional("FPDFAnnot_GetSubtype", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)) ?: return@lazy null
        // Reads the annotation flags as an int.
        val getFlags = optional("FPDFAnnot_GetFlags", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)) ?: return@lazy null
        // The write handle is required as well; see the note at the top of this block.
        val setFlags =
            optional("FPDFAnnot_SetFlags", functionDescriptor(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT))
                ?: return@lazy null
        // Built only when all six symbols resolved.
        AnnotApi(count, get, close, subtype, getFlags, setFlags)
    }

    /**
     * Holds the handles for counting, opening, closing, classifying and flag access of a page's
     * annotations.
     */
    class AnnotApi(
        val count: MethodHandle,
        val get: MethodHandle,
        val close: MethodHandle,
        val subtype: MethodHandle,
        val getFlags: MethodHandle,
        val setFlags: MethodHandle,
    )

    // --- UTF-16LE reading helper (FPDF copies strings as UTF-16LE + NUL) ------

    private val UTF16LE: ValueLayout.OfChar =
        ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN)

    /** Box [value] as the Java type that matches a C `long` handle argument. */
    fun cLong(value: Long): Any = if (C_LONG_IS_INT) value.toInt() else value

    /**
     * Widen a boxed `unsigned long` handle result without sign-extension.
     * Source-level `Number.toLong()` is wrong for C `unsigned long` on Windows.
     */
    fun ulong(result: Any?): Long =
        when (result) {
            is Int -> result.toLong() and 0xFFFFFFFFL
            is Long -> result
            else -> 0L
        }

    /**
     * Symbol lookup and linking run only on first read of the delegate. A missing symbol throws
     * UnsatisfiedLinkError, and because lazy does not cache failures, every later read throws
     * again.
     */
    private fun lazyDowncall(
        name: String,
        descriptor: FunctionDescriptor,
        vararg options: Linker.Option,
    ): Lazy<MethodHandle> =
        lazy {
            // A captureCallState option makes the resulting handle take a MemorySegment for the
            // captured state as its first parameter.
            linker.downcallHandle(
                lookup.find(name).orElseThrow { UnsatisfiedLinkError(name) },
                descriptor,
                *options,
            )
        }

    /** Bind an optional symbol, or null when the loaded library lacks it. */
    private fun optional(
        name: String,
        descriptor: FunctionDescriptor,
    ): MethodHandle? = runCatching { lookup.find(name).map { linker.downcallHandle(it, descriptor) }.orElse(null) }.getOrNull()

    /**
     * Bind an open function that must expose PDFium's thread error when it returns
     * NULL, capturing the call state when the platform supports it.
     */
    private fun openHandle(
        name: String,
        descriptor: FunctionDescriptor,
    ): Lazy<MethodHandle> {
        // Read once per call, while the delegate is created, so the choice is fixed for that
        // handle.
        val offset = lastErrorOffset
        // Capture is used only when the platform's state layout exposes this member.
        return if (offset != null) {
            // Capturing inside the downcall keeps the value from being overwritten by JVM work
            // before it can be read.
            lazyDowncall(
                name,
                descriptor,
                Linker.Option.captureCallState("GetLastError"),
            )
        } else {
            // Without capture, the handle keeps exactly the descriptor's parameters.
            lazyDowncall(name, descriptor)
        }
    }

    /**
     * Invoke an FPDF document-loader and capture PDFium's thread error in the
     * same downcall.
     */
    fun openDocument(
        handle: MethodHandle,
        vararg args: Any,
    ): Pair<MemorySegment, Long> {
        // Must agree with the offset that openHandle saw, because the arity of the handle depends
        // on it.
        val offset = lastErrorOffset
        // No capture: the handle was bound without a state parameter.
        if (offset == null) {
            // Arguments must already be boxed to the descriptor's types, for example Long for a
            // SIZE_T length.
            val document = handle.invokeWithArguments(*args) as MemorySegment
            // The error is fetched right after the call and only on failure; a successful load
            // reports 0.
            return document to if (isNull(document)) ulong(getLastError.invoke()) else 0L
        }
        // The confined arena frees the capture buffer when `use` ends; only the integer copied out
        // of it is kept.
        return Arena.ofConfined().use { arena ->
            val state = arena.allocate(Linker.Option.captureStateLayout())
            // The state segment goes first to match the leading parameter that captureCallState
            // added.
            val document = handle.invokeWithArguments(state, *args) as MemorySegment
            // The captured value is an unsigned 32-bit number, so it is masked after widening. For
            // example, a stored 4 becomes 4L, which equals FPDF_ERR_PASSWORD.
            document to if (isNull(document)) state.get(ValueLayout.JAVA_INT, offset).toLong() and 0xFFFFFFFFL else 0L
        }
    }

    /**
     * Thin wrapper that keeps the binding declarations short.
     */
    private fun functionDescriptor(
        result: MemoryLayout,
        vararg args: MemoryLayout,
    ): FunctionDescriptor = FunctionDescriptor.of(result, *args)

    /**
     * Descriptor for functions with no return value.
     */
    private fun voidDescriptor(vararg args: MemoryLayout): FunctionDescriptor = FunctionDescriptor.ofVoid(*args)

    /** Resolve every statically-bound symbol, or throw on the first missing one. */
    private fun bindAll() {
        // Building the list reads each delegate and so forces resolution. The first
        // UnsatisfiedLinkError propagates to `available`, which turns it into false; optional
        // handles and getPageLabel are deliberately not listed.
        listOf<MethodHandle>(
            initLibraryWithConfig,
            getLastError,
            loadCustomDocument,
            loadMemDocument64,
            closeDocument,
            getPageCount,
            getPageSizeByIndexF,
            loadPage,
            closePage,
            renderPageBitmap,
            renderPageBitmapWithMatrix,
            deviceToPage,
            pageToDevice,
            bitmapCreateEx,
            bitmapFillRect,
            bitmapDestroy,
            textLoadPage,
            textClosePage,
            textCountChars,
            textGetUnicode,
            textGetFontSize,
            textGetFontInfo,
            textGetMatrix,
            textGetCharBox,
            textGetLooseCharBox,
            textCountRects,
            textGetRect,
            textGetText,
            textGetCharIndexAtPos,
            textFindStart,
            textFindNext,
            textGetSchResultIndex,
            textGetSchCount,
            textFindClose,
            bookmarkGetFirstChild,
            bookmarkGetNextSibling,
            bookmarkGetTitle,
            bookmarkGetDest,
            bookmarkGetAction,
            actionGetType,
            actionGetDest,
            actionGetURIPath,
            destGetDestPageIndex,
            linkEnumerate,
            linkGetAction,
            getMetaText,
            pageGetRotation,
            pageCountObjects,
            pageGetObject,
            pageObjGetType,
            pageObjGetBounds,
            pageObjGetMatrix,
            formObjCountObjects,
            formObjGetObject,
        )
    }

    /** Initialize the PDFium library (V2 config, null isolate + font paths). */
    fun initLibrary() {
        // The config memory only has to live for the duration of this call.
        Arena.ofConfined().use { arena ->
            val config = arena.allocate(FPDF_LIBRARY_CONFIG_V2)
            // Offset 0 is the `version` field of FPDF_LIBRARY_CONFIG_V2.
            config.set(ValueLayout.JAVA_INT, 0, 2) // version
            // pointer/slot fields stay zero via the arena's zeroed allocation.
            initLibraryWithConfig.invoke(config)
        }
    }

    /**
     * A C NULL result comes back as a segment with address 0, not as a Kotlin null, so both cases
     * are checked.
     */
    fun isNull(segment: MemorySegment?): Boolean = segment == null || segment.address() == 0L

    /**
     * Read up to [maxUnits] UTF-16LE units from [segment], stopping at an
     * embedded NUL.
     */
    fun utf16(
        segment: MemorySegment,
        maxUnits: Int,
    ): String {
        // Pre-sized to the maximum so appending never grows the buffer.
        val sb = StringBuilder(maxUnits)
        // Counts UTF-16 units, not bytes.
        var i = 0
        // The segment must span at least maxUnits × 2 bytes unless a NUL comes earlier; otherwise
        // the read throws an out-of-bounds error.
        while (i < maxUnits) {
            // Byte offset is the unit index times 2. For example, bytes 48 00 69 00 00 00 decode
            // as "Hi" and stop at unit 2.
            val unit = segment[UTF16LE, i * 2L]
            // A NUL unit ends the string, so the terminator that PDFium counts in its returned
            // length is never appended.
            if (unit == 0.toChar()) break
            // Units are appended as-is, so surrogate pairs pass through unchanged.
            sb.append(unit)
            i++
        }
        // Returns an empty string when the first unit is NUL or maxUnits is 0.
        return sb.toString()
    }
}

/*
 * Bridges Kotlin to a native core library through java.lang.foreign, so that each exported symbol
 * becomes a plain method taking and returning byte arrays, ints, longs or doubles. The library is
 * loaded lazily on first use. Every downcall MethodHandle is built once and cached by symbol name.
 * Byte-array calls copy their inputs into a confined arena and pass a trailing out_len slot. They
 * then hand the returned pointer to take, which copies the result and releases the native buffer
 * with bradania_free. PDF and lines objects are opaque long handles from openWith that are passed
 * back into later calls and finally to pdfClose or linesClose.
 */
package com.bradania.zotero.core

import com.bradania.desktop.platform.NativeLibraries
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.util.concurrent.ConcurrentHashMap

/**
 * A singleton, so the symbol lookup and the handle cache are shared by every caller in the
 * process.
 */
object BradaniaCore {

    /**
     * The platform's C ABI linker, used to build every downcall handle in this object.
     */
    private val linker = Linker.nativeLinker()
    /**
     * Resolves symbols from the library that NativeLibraries loads. The lazy delegate defers the
     * load until the first lookup or ensureLoaded, and Kotlin's default synchronized lazy mode
     * runs that load once even if the first calls race.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("BradaniaCore") }
    /**
     * Keyed by symbol name alone and shared by handle and downcall. The descriptor built on a
     * symbol's first call is therefore reused for every later call, so each symbol must always be
     * called with the same argument shape.
     */
    private val handles = ConcurrentHashMap<String, MethodHandle>()
    /**
     * Lazy, so the library is loaded and bradania_free is looked up only on the first non-null
     * result.
     */
    private val free: MethodHandle by lazy {
        // Binds bradania_free as void(pointer). If the library lacks the symbol, orElseThrow
        // raises NoSuchElementException at the first take that sees a non-null result.
        linker.downcallHandle(
            lookup.find("bradania_free").orElseThrow(),
            FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
        )
    }

    /** Forces the native library to load now. */
    fun ensureLoaded() {
        // Reading the lazy property triggers the load, so a missing library fails here instead of
        // inside the first real call.
        lookup
    }

    /**
     * Builds the common byte-array shape: one (pointer, int length) pair per input, then an
     * out_len pointer, returning a pointer. For two inputs the parameters are ADDRESS, JAVA_INT,
     * ADDRESS, JAVA_INT, ADDRESS.
     */
    private fun handle(symbol: String, inputs: Int): MethodHandle =
        handles.computeIfAbsent(symbol) {
            val args = buildList {
                repeat(inputs) {
                    add(ValueLayout.ADDRESS)
                    add(ValueLayout.JAVA_INT)
                }
                // Trailing slot that the native side fills with the result length; take reads it
                // after the call.
                add(ValueLayout.ADDRESS) // out_len
            }
            // A missing symbol raises UnsatisfiedLinkError. computeIfAbsent then records no
            // mapping, so a later call tries the lookup again.
            linker.downcallHandle(
                lookup.find(symbol).orElseThrow { UnsatisfiedLinkError(symbol) },
                FunctionDescriptor.of(ValueLayout.ADDRESS, *args.toTypedArray()),
            )
        }

    /** Calls a `(ptr,len)…, out_len → ptr` symbol. Null result = symbol-level failure. */
    private fun call(symbol: String, vararg inputs: ByteArray): ByteArray? = Arena.ofConfined().use { arena ->
        val args = ArrayList<Any>(inputs.size * 2 + 1)
        // Each input adds two arguments in order, its segment and then its Int length, matching
        // the pairs built by handle.
        for (bytes in inputs) {
            // Empty input gets a one-byte segment instead of a copy of zero bytes, so the native
            // side still receives a real pointer alongside length 0.
            val segment = if (bytes.isEmpty()) {
                arena.allocate(1) // valid address; never read with length 0
            } else {
                // Copies the bytes into off-heap memory owned by the arena. That memory is
                // released when use closes the arena, which happens after take has already copied
                // the result out.
                arena.allocateFrom(ValueLayout.JAVA_BYTE, *bytes)
            }
            args += segment
            // Boxed as Integer, which invokeWithArguments matches to the JAVA_INT layout.
            args += bytes.size
        }
        // Four-byte slot in the same arena; its value only matters when the call returns a
        // non-null pointer.
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        args += outLen

        // invokeWithArguments spreads the list over the descriptor's parameters. inputs.size picks
        // the cached shape, so ulid, with no inputs, binds just (out_len) -> pointer.
        val out = handle(symbol, inputs.size).invokeWithArguments(args) as MemorySegment
        // Runs inside the use block, so outLen is still open when take reads it.
        take(out, outLen)
    }

    /** Copies a result out of the core's buffer and gives it back. Null when the symbol returned null. */
    private fun take(out: MemorySegment, outLen: MemorySegment): ByteArray? {
        // A null pointer comes back as null, and bradania_free is not called for it.
        if (out.address() == 0L) return null
        val length = outLen.get(ValueLayout.JAVA_INT, 0).toLong()
        // The returned segment has zero size, so it is widened to the reported length before
        // copying; for example, an out_len of 12 yields a 12-byte array.
        val bytes = out.reinterpret(length).toArray(ValueLayout.JAVA_BYTE)
        // The copy is made before bradania_free, so the returned array stays valid after the native
        // buffer is released.
        free.invokeWithArguments(out)
        return bytes
    }

    /**
     * Applies the same placeholder rule as call to int arrays: an empty array gets one int-sized
     * slot so that a pointer can travel with count 0, and otherwise the values are copied in
     * order.
     */
    private fun ints(arena: Arena, values: IntArray): MemorySegment =
        if (values.isEmpty()) arena.allocate(4)
        else arena.allocateFrom(ValueLayout.JAVA_INT, *values)

    /**
     * Double counterpart of ints; an empty array gets one 8-byte slot.
     */
    private fun doubles(arena: Arena, values: DoubleArray): MemorySegment =
        if (values.isEmpty()) arena.allocate(8)
        else arena.allocateFrom(ValueLayout.JAVA_DOUBLE, *values)

    /**
     * Turns a null result into IllegalStateException, so callers get either a document or an
     * exception, never null.
     */
    fun mergeInk(a: ByteArray, b: ByteArray): ByteArray =
        call("bradania_merge_ink_documents", a, b)
            ?: error("BradaniaCore merge failed (undecodable input?)")

    /**
     * Same two-input shape as mergeInk, with local passed first and remote second; a null result
     * throws.
     */
    fun mergeInkRound(local: ByteArray, remote: ByteArray): ByteArray =
        call("bradania_merge_ink_round", local, remote)
            ?: error("BradaniaCore round merge failed (undecodable input?)")

    /**
     * Returns the raw bytes, or null when the core returns null; unlike the merges, it never
     * throws on a null result.
     */
    fun inkSameContent(a: ByteArray, b: ByteArray): ByteArray? = call("bradania_ink_same_content", a, b)

    /**
     * Single-input JSON call. This method and the next two throw when the core returns null.
     */
    fun inkFoldGenerations(paramsJson: ByteArray): ByteArray = call("bradania_ink_fold_generations", paramsJson)
        ?: error("ink fold generations failed")

    fun inkIdentityPolicy(paramsJson: ByteArray): ByteArray = call("bradania_ink_identity_policy", paramsJson)
        ?: error("ink identity policy failed")

    fun inkWrittenBasis(paramsJson: ByteArray): ByteArray = call("bradania_ink_written_basis", paramsJson)
        ?: error("ink written basis failed")

    /**
     * Nullable, so a null result from the core reaches the caller instead of raising an error.
     */
    fun inkPlace(inputJson: ByteArray): ByteArray? = call("bradania_ink_place", inputJson)

    /**
     * Calls with no inputs and decodes the returned bytes as UTF-8.
     */
    fun ulid(): String = String(call("bradania_ulid") ?: error("ulid failed"), Charsets.UTF_8)

    // --- PDF -----------------------------------------------------------------------------

    private fun downcall(symbol: String, descriptor: FunctionDescriptor): MethodHandle = handles.computeIfAbsent(symbol) {
        // Unlike handle, the caller supplies the whole descriptor. Because the cache key is only
        // the symbol, the descriptor a method builds on each call is used only on its first call.
        linker.downcallHandle(
            lookup.find(symbol).orElseThrow { UnsatisfiedLinkError(symbol) },
            descriptor,
        )
    }

    /** Calls a `leading…, ptr, len → i64` open symbol; empty input yields a 0 handle without a call. */
    private fun openWith(symbol: String, bytes: ByteArray, vararg leading: Number): Long {
        // Returns before any native call, so 0 stands for no handle; pdfOpenPath with an empty
        // path and linesOpen with an empty table also return 0.
        if (bytes.isEmpty()) return 0L

        return Arena.ofConfined().use { arena ->
            val input = arena.allocate(bytes.size.toLong()).apply {
                // Copies the whole array into a segment of exactly bytes.size, starting at offset
                // 0.
                copyFrom(MemorySegment.ofArray(bytes))
            }
            val layouts = buildList {
                // Leading arguments map by runtime type: a Long becomes JAVA_LONG and anything
                // else becomes JAVA_INT. For linesOpen(pdfHandle, page, table) the descriptor is
                // (long, int, pointer, int) -> long.
                leading.forEach { add(if (it is Long) ValueLayout.JAVA_LONG else ValueLayout.JAVA_INT) }
                add(ValueLayout.ADDRESS)
                add(ValueLayout.JAVA_INT)
            }
            val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_LONG, *layouts.toTypedArray())
            // Leading values come first, then the pointer and the length, matching the order of
            // the layouts; the long result is the native handle.
            downcall(symbol, descriptor).invokeWithArguments(*leading, input, bytes.size) as Long
        }
    }

    /**
     * Empty bytes give 0 without opening anything.
     */
    fun pdfOpen(bytes: ByteArray): Long = openWith("bradania_pdf_open", bytes)

    /** Opens the PDF at [path]; only the path's UTF-8 bytes are passed. */
    fun pdfOpenPath(path: String): Long = openWith("bradania_pdf_open_path", path.toByteArray(Charsets.UTF_8))

    /**
     * Builds a (long) -> int descriptor on each call, but only the first one reaches the cache.
     */
    fun pdfPageCount(handle: Long): Int {
        val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG)
        return downcall("bradania_pdf_page_count", descriptor).invokeWithArguments(handle) as Int
    }

    /**
     * Uses the shape (long handle, int page, out_len) -> pointer via pdfBytes, and returns null
     * when the core returns null.
     */
    fun pdfPageGlyphs(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_pdf_page_glyphs", handle, page)

    /**
     * Built by hand because it mixes a byte input with the handle and page: (long, int, pointer,
     * int, out_len) -> pointer. Empty rectsJson gets the same one-byte placeholder as in call.
     */
    fun pdfGlyphRuns(handle: Long, page: Int, rectsJson: ByteArray): ByteArray? = Arena.ofConfined().use { arena ->
        val input = if (rectsJson.isEmpty()) arena.allocate(1)
        else arena.allocateFrom(ValueLayout.JAVA_BYTE, *rectsJson)
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
        // Values must follow the descriptor's order: handle, page, rects pointer, rects length,
        // then out_len.
        val out = downcall("bradania_pdf_glyph_runs", descriptor)
            .invokeWithArguments(handle, page, input, rectsJson.size, outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * Passes handle through exactly as given, including 0 from an empty open.
     */
    fun pdfClose(handle: Long) {
        val descriptor = FunctionDescriptor.ofVoid(ValueLayout.JAVA_LONG)
        downcall("bradania_pdf_close", descriptor).invokeWithArguments(handle)
    }

    /** Calls a `handle, ints…, out_len → ptr` symbol. */
    private fun pdfBytes(symbol: String, handle: Long, vararg ints: Int): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        // Parameters are the long handle, one JAVA_INT per element of ints, and the out_len
        // pointer. pdfFontNames(h, 5, 20) therefore binds (long, int, int, pointer) -> pointer.
        val layouts = arrayOf(ValueLayout.JAVA_LONG, *Array(ints.size) { ValueLayout.JAVA_INT }, ValueLayout.ADDRESS)
        val descriptor = FunctionDescriptor.of(ValueLayout.ADDRESS, *layouts)
        // The ints are boxed and spread between the handle and outLen to match that order.
        val out = downcall(symbol, descriptor)
            .invokeWithArguments(handle, *ints.toTypedArray(), outLen) as MemorySegment
        take(out, outLen)
    }

    fun pdfEmbeddedStructure(handle: Long, pageCount: Int): ByteArray? = pdfBytes("bradania_pdf_embedded_structure", handle, pageCount)

    fun pdfPageArtifacts(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_pdf_page_artifacts", handle, page)

    /**
     * Both limits travel as separate ints, maxPages first and then maxNames.
     */
    fun pdfFontNames(handle: Long, maxPages: Int, maxNames: Int): ByteArray? = pdfBytes("bradania_pdf_font_names", handle, maxPages, maxNames)

    fun linesAssemble(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_lines_assemble", handle, page)

    /**
     * The Long pdfHandle is passed as JAVA_LONG and page as JAVA_INT ahead of the table bytes; an
     * empty table returns 0 without a call.
     */
    fun linesOpen(pdfHandle: Long, page: Int, table: ByteArray): Long = openWith("bradania_lines_open", table, pdfHandle, page)

    fun linesCount(handle: Long): Int {
        val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG)
        // Returns the native int as is; no copy or free is involved.
        return downcall("bradania_lines_count", descriptor).invokeWithArguments(handle) as Int
    }

    fun linesUnits(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_units", handle, row)

    /**
     * Passes first and then count as two ints after the handle.
     */
    fun linesUnitsRange(handle: Long, first: Int, count: Int): ByteArray? = pdfBytes("bradania_lines_units_range", handle, first, count)

    fun linesBox(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_box", handle, row)

    fun linesDropped(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_dropped", handle, row)

    /**
     * Returns the native int directly. args travel as a pointer plus an element count, and ints
     * supplies a placeholder when args is empty.
     */
    fun linesCall(handle: Long, predicate: Int, args: IntArray): Int = Arena.ofConfined().use { arena ->
        val descriptor = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        )
        downcall("bradania_lines_call", descriptor)
            .invokeWithArguments(handle, predicate, ints(arena, args), args.size) as Int
    }

    fun linesClose(handle: Long) {
        val descriptor = FunctionDescriptor.ofVoid(ValueLayout.JAVA_LONG)
        // Like pdfClose, forwards the handle unchanged.
        downcall("bradania_lines_close", descriptor).invokeWithArguments(handle)
    }

    /**
     * Same openWith path with only the source handle as the leading argument, giving (long,
     * pointer, int) -> long; an empty table yields 0 without a call.
     */
    fun linesRestate(source: Long, table: ByteArray): Long = openWith("bradania_lines_restate", table, source)

    /**
     * Passes the handle, the predicate, the int array and the double array, each array followed by
     * its length, and returns the native double.
     */
    fun linesCallF64(handle: Long, predicate: Int, args: IntArray, reals: DoubleArray): Double = Arena.ofConfined().use { arena ->
        val descriptor = FunctionDescriptor.of(
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        )
        downcall("bradania_lines_call_f64", descriptor).invokeWithArguments(
            handle,
            predicate,
            ints(arena, args),
            args.size,
            doubles(arena, reals),
            reals.size,
        ) as Double
    }

    /**
     * Shape is (long, int pointer, count, out_len) -> pointer. The result goes through take, so it
     * is either copied and freed or null.
     */
    fun linesSpacing(handle: Long, codes: IntArray): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
        val out = downcall("bradania_lines_spacing", descriptor)
            .invokeWithArguments(handle, ints(arena, codes), codes.size, outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * Like linesCall, but returns bytes: the predicate comes before the int array, and take copies
     * the result out.
     */
    fun linesCallRows(handle: Long, predicate: Int, args: IntArray): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
        val out = downcall("bradania_lines_call_rows", descriptor)
            .invokeWithArguments(handle, predicate, ints(arena, args), args.size, outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * Same shape as linesSpacing, again without a predicate.
     */
    fun linesLearnBands(handle: Long, args: IntArray): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
        val out = downcall("bradania_lines_learn_bands", descriptor)
            .invokeWithArguments(handle, ints(arena, args), args.size, outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * bodySize is passed by value as a double, between the array length and out_len.
     */
    fun linesMarkPieces(handle: Long, args: IntArray, bodySize: Double): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_DOUBLE,
            ValueLayout.ADDRESS,
        )
        val out = downcall("bradania_lines_mark_pieces", descriptor)
            .invokeWithArguments(handle, ints(arena, args), args.size, bodySize, outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * Encodes the text as UTF-8, calls with one input and decodes the result as UTF-8; a null
     * result throws.
     */
    fun translationKey(unitText: String): String = String(
        call("bradania_translation_key", unitText.toByteArray(Charsets.UTF_8)) ?: error("translation key failed"),
        Charsets.UTF_8,
    )

    /**
     * Nullable two-input call; a null result is returned rather than thrown.
     */
    fun translationShareMerge(a: ByteArray, b: ByteArray): ByteArray? = call("bradania_translation_share_merge", a, b)

    // --- Bradania document ----------------------------------------------------------------
    // Every call takes the stored document and returns the stored document.

    fun inkEmpty(fileId: String): ByteArray = call("bradania_ink_empty", fileId.toByteArray(Charsets.UTF_8)) ?: error("ink empty failed")

    /**
     * Unlike the edit calls below, this returns null instead of throwing when the core gives no
     * result.
     */
    fun inkLoad(bytes: ByteArray): ByteArray? = call("bradania_ink_load", bytes)

    /**
     * The document is the first input and the params JSON the second, and the returned bytes are
     * the new document.
     */
    fun inkAddStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_add_stroke", doc, paramsJson) ?: error("ink add stroke failed")

    fun inkRemoveStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_remove_stroke", doc, paramsJson) ?: error("ink remove stroke failed")

    fun inkAddReadingStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_add_reading_stroke", doc, paramsJson)
        ?: error("ink add reading stroke failed")

    fun inkRewriteReadingBucket(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_rewrite_reading_bucket", doc, paramsJson)
        ?: error("ink rewrite reading bucket failed")

    fun inkSetReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_set_reading_state", doc, paramsJson)
        ?: error("ink set reading state failed")

    fun inkFoldReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_fold_reading_state", doc, paramsJson)
        ?: error("ink fold reading state failed")

    fun inkSetPaperCard(doc: ByteArray, cardJson: ByteArray): ByteArray = call("bradania_ink_set_paper_card", doc, cardJson)
        ?: error("ink set paper card failed")

    /**
     * Takes no inputs, so its descriptor is just (out_len) -> pointer.
     */
    fun inkSchema(): ByteArray = call("bradania_ink_schema") ?: error("ink schema failed")

    // --- Stickies ------------------------------------------------------------------------

    fun inkSetNoteStrokes(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_set_note_strokes", doc, paramsJson)
        ?: error("ink set note strokes failed")

    fun inkRetireNotes(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_retire_notes", doc, paramsJson) ?: error("ink retire notes failed")

    fun inkWithoutNotes(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_without_notes", doc, paramsJson) ?: error("ink without notes failed")

    /**
     * Encodes fileId as UTF-8 and sends it as the only input, as inkEmpty does.
     */
    fun annotationsEmpty(fileId: String): ByteArray = call("bradania_annotations_empty", fileId.toByteArray(Charsets.UTF_8))
        ?: error("annotations empty failed")

    /** Decodes a stored document for a read; null means the core returned nothing. */
    fun annotationsLoad(bytes: ByteArray): ByteArray? = call("bradania_annotations_load", bytes)

    fun annotationsAdd(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_add", doc, paramsJson)
        ?: error("annotations add failed")

    fun annotationsRestore(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_restore", doc, paramsJson) ?: error("restore failed")

    /**
     * Three inputs, so the descriptor has three (pointer, length) pairs before out_len.
     */
    fun archiveMake(doc: ByteArray, paramsJson: ByteArray, ink: ByteArray): ByteArray = call("bradania_archive_make", doc, paramsJson, ink) ?: error("archive make failed")

    /**
     * Nullable. The argument order is document, archive, params, unlike archiveMake, which takes
     * document, params, ink.
     */
    fun archiveApply(doc: ByteArray, archive: ByteArray, paramsJson: ByteArray): ByteArray? = call("bradania_archive_apply", doc, archive, paramsJson)

    fun annotationsUpdateText(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_update_text", doc, paramsJson)
        ?: error("update text failed")

    /**
     * The snapshot sits between the document and the params in the native argument order.
     */
    fun annotationsRevert(doc: ByteArray, snapshot: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_revert", doc, snapshot, paramsJson)
        ?: error("revert failed")

    fun annotationsSetColor(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_set_color", doc, paramsJson) ?: error("set color failed")

    fun annotationsMoveSticky(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_move_sticky", doc, paramsJson) ?: error("sticky move failed")

    /**
     * Takes the remote list as a third input after the params.
     */
    fun annotationsResolve(doc: ByteArray, paramsJson: ByteArray, remoteListJson: ByteArray): ByteArray = call("bradania_annotations_resolve", doc, paramsJson, remoteListJson)
        ?: error("resolve failed")

    fun annotationsDelete(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_delete", doc, paramsJson)
        ?: error("annotations delete failed")

    fun readingPrepare(astJson: ByteArray): ByteArray = call("bradania_reading_prepare", astJson) ?: error("reading prepare failed")

    /**
     * Nullable two-input call; a null result reaches the caller.
     */
    fun readingAudit(astJson: ByteArray, heightsJson: ByteArray): ByteArray? = call("bradania_reading_audit", astJson, heightsJson)

    fun readingEndnoteIds(astJson: ByteArray): ByteArray? = call("bradania_reading_endnote_ids", astJson)

    fun annotationsRename(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_rename", doc, paramsJson)
        ?: error("annotations rename failed")

    // --- sync ----------------------------------------------------------------------------

    fun syncMergeRemote(doc: ByteArray, remoteListJson: ByteArray, answeredByPairedPC: Boolean = false): ByteArray = call(
        "bradania_sync_merge_remote",
        doc,
        mergePull(remoteListJson, answeredByPairedPC),
    )
        ?: error("mergeRemote failed")

    /** bradania_sync_merge_remote's wire: a bare list, OR {remotes, answeredByPairedPC}. */
    private fun mergePull(remoteListJson: ByteArray, answeredByPairedPC: Boolean): ByteArray = if (!answeredByPairedPC) {
        // With the flag off, the list bytes pass through unchanged. With it on, the list text is
        // spliced unescaped into an object, so it must already be JSON: [] becomes
        // {"remotes":[],"answeredByPairedPC":true}.
        remoteListJson
    } else {
        """{"remotes":${remoteListJson.toString(Charsets.UTF_8)},"answeredByPairedPC":true}"""
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Two inputs, the document and then the remote list; a null result throws.
     */
    fun syncPlanDeletes(doc: ByteArray, remoteListJson: ByteArray): ByteArray = call("bradania_sync_plan_deletes", doc, remoteListJson)
        ?: error("planDeletes failed")

    /**
     * Single-input call on the document alone.
     */
    fun syncPendingPushes(doc: ByteArray): ByteArray = call("bradania_sync_pending_pushes", doc) ?: error("pendingPushes failed")

    fun syncCreateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_sync_create_body", doc, paramsJson) ?: error("createBody failed")

    fun syncUpdateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_sync_update_body", doc, paramsJson) ?: error("updateBody failed")

    /**
     * The op JSON is the second input after the document; a null result throws.
     */
    fun syncApply(doc: ByteArray, opJson: ByteArray): ByteArray = call("bradania_sync_apply", doc, opJson) ?: error("syncApply failed")

    fun annotationsAnchors(doc: ByteArray): ByteArray = call("bradania_annotations_anchors", doc)
        ?: error("annotations anchors failed")

    fun annotationsSetAnchors(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_set_anchors", doc, paramsJson)
        ?: error("annotations set anchors failed")

    fun annotationsSetGlyphs(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_set_glyphs", doc, paramsJson)
        ?: error("annotations set glyphs failed")

    /**
     * Document then params, in the same two-input shape as the other annotation edits.
     */
    fun annotationsTakeOutMarginStamps(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_take_out_margin_stamps", doc, paramsJson)
        ?: error("annotations take out margin stamps failed")

    fun annotationsReanchor(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_reanchor", doc, paramsJson)
        ?: error("annotations reanchor failed")

    fun annotationsUpdateGeometry(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_annotations_update_geometry", doc, paramsJson)
        ?: error("update geometry failed")

    fun inkSetZoteroKeys(doc: ByteArray, paramsJson: ByteArray): ByteArray = call("bradania_ink_set_zotero_keys", doc, paramsJson)
        ?: error("ink set zotero keys failed")

    // --- Zotero I/O ----------------------------------------------------------------------

    fun zoteroAnnotationsDecode(listing: ByteArray): ByteArray = call("bradania_zotero_annotations_decode", listing)
        ?: error("zotero annotations decode failed")

    /**
     * Like zoteroAnnotationsDecode, a single-input call whose null result throws.
     */
    fun zoteroInkDecode(listing: ByteArray): ByteArray = call("bradania_zotero_ink_decode", listing)
        ?: error("zotero ink decode failed")

    fun zoteroInkWrite(paramsJson: ByteArray): ByteArray = call("bradania_zotero_ink_write", paramsJson)
        ?: error("zotero ink write failed")

    /**
     * Params-only call. The result is returned as take copied it, and a null result throws.
     */
    fun zoteroInkPatch(paramsJson: ByteArray): ByteArray = call("bradania_zotero_ink_patch", paramsJson)
        ?: error("zotero ink patch failed")
}

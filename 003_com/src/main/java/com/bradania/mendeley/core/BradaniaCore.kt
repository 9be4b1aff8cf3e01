/*
 * Wraps a native core library behind Kotlin functions that pass bytes in and get bytes or numbers
 * back, using the Java foreign-function API. Document operations go through `call`: each input
 * becomes a pointer and length pair, a pointer to an int receives the result length, and
 * `take`-style copying returns a JVM array before freeing the native buffer. PDF and line
 * operations instead build a descriptor per call site and go through `downcall`, and `openWith`
 * covers the functions that return a `Long` handle. Handles from the open functions are later
 * passed to the count, query and close functions. Both paths share the `handles` cache and the
 * lazily loaded `lookup`, so the library loads on the first native call or on `ensureLoaded`.
 */
package com.bradania.mendeley.core

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.platform.NativeLibraries
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

/**
 * Bindings to the native BradaniaCore library through the foreign-function API.
 *
 * ABI: every entry takes a (pointer, length) pair per input plus a pointer to
 * an `int` that receives the result length, and returns a caller-freed buffer
 * (released with `bradania_free(ptr)`); failures return NULL.
 */
@StabilityInferred(parameters = 1)
object BradaniaCore {

    /**
     * The platform's C linker, used to build every downcall handle in this object, including the
     * lazy `free` handle.
     */
    private val linker = Linker.nativeLinker()
    /**
     * Lazy, so the library is loaded on first access from any entry point; if loading throws, each
     * later access tries again, because a failed `lazy` initializer isn't cached.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("BradaniaCore") }

    /** Loads the library now, so a load failure surfaces early. */
    fun ensureLoaded() { lookup }

    /** Merges two ink documents; throws if the core rejects the input. */
    fun mergeInk(a: ByteArray, b: ByteArray): ByteArray =
        call("bradania_merge_ink_documents", a, b)
            ?: error("BradaniaCore merge failed (undecodable input?)")

    /** Merges the local ink document with the remote one for a sync round; throws if the core
     * rejects the input. */
    fun mergeInkRound(local: ByteArray, remote: ByteArray): ByteArray =
        call("bradania_merge_ink_round", local, remote)
            ?: error("BradaniaCore round merge failed (undecodable input?)")

    /** Whether two ink documents hold the same content; null when the core rejects the input. */
    fun inkSameContent(a: ByteArray, b: ByteArray): ByteArray? =
        call("bradania_ink_same_content", a, b)

    /** The ink schema this core writes, as `{"currentSchema":n}`. */
    fun inkSchema(): ByteArray = call("bradania_ink_schema") ?: error("ink schema failed")

    /** A new ULID minted by the core. */
    fun ulid(): String = String(call("bradania_ulid") ?: error("ulid failed"), Charsets.UTF_8)

    /** The translation key for a unit's text. */
    fun translationKey(unitText: String): String =
        String(
            call("bradania_translation_key", unitText.toByteArray(Charsets.UTF_8))
                ?: error("translation key failed"),
            Charsets.UTF_8,
        )

    /** Merges a translation share into a document; null when the core rejects the input. */
    fun translationShareMerge(a: ByteArray, b: ByteArray): ByteArray? =
        call("bradania_translation_share_merge", a, b)

    /** The share's key for a unit's text: the same key as [translationKey]. */
    fun shareKey(unitText: String): String = translationKey(unitText)

    /** Merges two translation share files (older, newer); null when the core rejects the input. */
    fun mergeShare(a: ByteArray, b: ByteArray): ByteArray? = translationShareMerge(a, b)

    /** An empty ink document bound to a file id. */
    fun inkEmpty(fileId: String): ByteArray =
        call("bradania_ink_empty", fileId.toByteArray(Charsets.UTF_8))
            ?: error("ink empty failed")

    /** Loads an ink document; null when the content can't be decoded. */
    fun inkLoad(bytes: ByteArray): ByteArray? = call("bradania_ink_load", bytes)

    /** [doc] without the notes named in [paramsJson] ({"notes":[...]}). */
    fun inkWithoutNotes(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_without_notes", doc, paramsJson) ?: error("ink without notes failed")

    /**
     * This and the similar editing wrappers below return the core's new document bytes; a NULL
     * result becomes an IllegalStateException from `error`, unlike the nullable loaders.
     */
    fun inkAddStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_add_stroke", doc, paramsJson)
            ?: error("ink add stroke failed")

    fun inkRemoveStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_remove_stroke", doc, paramsJson)
            ?: error("ink remove stroke failed")

    fun inkAddReadingStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_add_reading_stroke", doc, paramsJson)
            ?: error("ink add reading stroke failed")

    fun inkRewriteReadingBucket(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_rewrite_reading_bucket", doc, paramsJson)
            ?: error("ink rewrite reading bucket failed")

    fun inkSetReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_set_reading_state", doc, paramsJson)
            ?: error("ink set reading state failed")

    fun inkFoldReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_ink_fold_reading_state", doc, paramsJson)
            ?: error("ink fold reading state failed")

    /**
     * Takes the card as a second JSON buffer, so `call` resolves a two-input signature of four
     * params plus out_len.
     */
    fun inkSetPaperCard(doc: ByteArray, cardJson: ByteArray): ByteArray =
        call("bradania_ink_set_paper_card", doc, cardJson)
            ?: error("ink set paper card failed")

    /**
     * The candidates JSON is the second input pair; a NULL result throws instead of returning
     * null.
     */
    fun readingInkSettle(doc: ByteArray, candidatesJson: ByteArray): ByteArray =
        call("bradania_reading_ink_settle", doc, candidatesJson)
            ?: error("reading ink settle failed")

    /** An empty annotations document bound to a file id. */
    fun annotationsEmpty(fileId: String): ByteArray =
        call("bradania_annotations_empty", fileId.toByteArray(Charsets.UTF_8))
            ?: error("annotations empty failed")

    /** Loads an annotations document; null when the content can't be decoded. */
    fun annotationsLoad(bytes: ByteArray): ByteArray? =
        call("bradania_annotations_load", bytes)

    /**
     * Two inputs, so the resolved native signature is `(ptr, int, ptr, int, ptr) -> ptr`.
     */
    fun annotationsAdd(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_add", doc, paramsJson)
            ?: error("annotations add failed")

    fun annotationsRestore(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_restore", doc, paramsJson)
            ?: error("restore failed")

    /**
     * Three inputs give seven native params: three (pointer, length) pairs and then the out_len
     * pointer.
     */
    fun archiveMake(doc: ByteArray, paramsJson: ByteArray, ink: ByteArray): ByteArray =
        call("bradania_archive_make", doc, paramsJson, ink)
            ?: error("archive make failed")

    /** Applies an archive to a document; null when the core rejects the input. */
    fun archiveApply(doc: ByteArray, archive: ByteArray, paramsJson: ByteArray): ByteArray? =
        call("bradania_archive_apply", doc, archive, paramsJson)

    fun annotationsUpdateText(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_update_text", doc, paramsJson)
            ?: error("update text failed")

    /**
     * The snapshot is a separate input between the document and the params, so the argument order
     * must match the native signature.
     */
    fun annotationsRevert(doc: ByteArray, snapshot: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_revert", doc, snapshot, paramsJson)
            ?: error("revert failed")

    fun annotationsSetColor(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_set_color", doc, paramsJson)
            ?: error("set color failed")

    fun annotationsMoveSticky(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_move_sticky", doc, paramsJson)
            ?: error("sticky move failed")

    /**
     * Three-input call; the remote list JSON is passed last, just before out_len.
     */
    fun annotationsResolve(doc: ByteArray, paramsJson: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_annotations_resolve", doc, paramsJson, remoteListJson)
            ?: error("resolve failed")

    fun annotationsDelete(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_delete", doc, paramsJson)
            ?: error("annotations delete failed")

    /**
     * Single input, so the native signature is `(ptr, int, ptr) -> ptr`.
     */
    fun readingPrepare(astJson: ByteArray): ByteArray =
        call("bradania_reading_prepare", astJson)
            ?: error("reading prepare failed")

    /** The native audit of the reading rows in [astJson] against the page heights; null when it fails. */
    fun readingAudit(astJson: ByteArray, heightsJson: ByteArray): ByteArray? = call("bradania_reading_audit", astJson, heightsJson)

    /**
     * Reads from the document without params; one input pair plus out_len.
     */
    fun annotationsAnchors(doc: ByteArray): ByteArray =
        call("bradania_annotations_anchors", doc)
            ?: error("annotations anchors failed")

    fun annotationsSetAnchors(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_set_anchors", doc, paramsJson)
            ?: error("annotations set anchors failed")

    fun annotationsRename(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_rename", doc, paramsJson)
            ?: error("annotations rename failed")

    fun annotationsReanchor(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_reanchor", doc, paramsJson)
            ?: error("annotations reanchor failed")

    /**
     * The remote list is the second buffer; a NULL result throws with the message given here.
     */
    fun syncMergeRemote(doc: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_sync_merge_remote", doc, remoteListJson)
            ?: error("mergeRemote failed")

    fun syncPlanDeletes(doc: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_sync_plan_deletes", doc, remoteListJson)
            ?: error("planDeletes failed")

    /**
     * One input; a NULL result throws instead of returning null.
     */
    fun syncPendingPushes(doc: ByteArray): ByteArray =
        call("bradania_sync_pending_pushes", doc)
            ?: error("pendingPushes failed")

    fun syncCreateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_sync_create_body", doc, paramsJson)
            ?: error("createBody failed")

    fun syncUpdateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_sync_update_body", doc, paramsJson)
            ?: error("updateBody failed")

    /**
     * The operation JSON is the second input; the returned bytes are the core's result for
     * applying it.
     */
    fun syncApply(doc: ByteArray, opJson: ByteArray): ByteArray =
        call("bradania_sync_apply", doc, opJson)
            ?: error("syncApply failed")

    // --- PDF -----------------------------------------------------------------------------

    private fun downcall(symbol: String, descriptor: FunctionDescriptor): MethodHandle = handles.computeIfAbsent(symbol) {
        // Runs only when the symbol isn't cached yet; a later call with a different descriptor for
        // the same symbol still gets this first handle.
        linker.downcallHandle(
            lookup.find(symbol).orElseThrow { UnsatisfiedLinkError(symbol) },
            descriptor,
        )
    }

    /** Calls a `leading…, ptr, len → i64` open symbol; empty input yields a 0 handle without a call. */
    private fun openWith(symbol: String, bytes: ByteArray, vararg leading: Number): Long {
        // A zero handle stands for "not opened" here; callers get 0 without the native open ever
        // running.
        if (bytes.isEmpty()) return 0L

        // The confined arena frees the copied input when `use` returns, so the pointer is valid
        // only during the downcall.
        return Arena.ofConfined().use { arena ->
            val input = arena.allocate(bytes.size.toLong()).apply {
                // Copies the heap array into native memory, because the downcall receives a native
                // address.
                copyFrom(MemorySegment.ofArray(bytes))
            }
            // Param layouts follow the runtime type of each leading number, then the data pointer
            // and its length.
            val layouts = buildList {
                // A `Long` maps to a 64-bit param and any other `Number` to a 32-bit int. For
                // example, `linesOpen(pdf, 3, table)` gives `(long, int, ptr, int) -> long`.
                leading.forEach { add(if (it is Long) ValueLayout.JAVA_LONG else ValueLayout.JAVA_INT) }
                add(ValueLayout.ADDRESS)
                add(ValueLayout.JAVA_INT)
            }
            // The return is always a 64-bit handle; the params are the list built above.
            val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_LONG, *layouts.toTypedArray())
            // The arguments follow the same order as the layouts; an `Int` page passed where the
            // layout says long would fail at invoke time, so the leading types must match.
            downcall(symbol, descriptor).invokeWithArguments(*leading, input, bytes.size) as Long
        }
    }

    /**
     * No leading params, so the native signature is `(ptr, int) -> long`.
     */
    fun pdfOpen(bytes: ByteArray): Long = openWith("bradania_pdf_open", bytes)

    /** Opens the PDF at [path]; only the path's UTF-8 bytes are passed. */
    fun pdfOpenPath(path: String): Long = openWith("bradania_pdf_open_path", path.toByteArray(Charsets.UTF_8))

    /**
     * Takes a handle from `pdfOpen` or `pdfOpenPath`.
     */
    fun pdfPageCount(handle: Long): Int {
        val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG)
        return downcall("bradania_pdf_page_count", descriptor).invokeWithArguments(handle) as Int
    }

    /**
     * One int after the handle, so the signature is `(long, int, ptr) -> ptr`.
     */
    fun pdfPageGlyphs(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_pdf_page_glyphs", handle, page)

    fun pdfGlyphRuns(handle: Long, page: Int, rectsJson: ByteArray): ByteArray? = Arena.ofConfined().use { arena ->
        val input = if (rectsJson.isEmpty()) arena.allocate(1)
        else arena.allocateFrom(ValueLayout.JAVA_BYTE, *rectsJson)
        // Out parameter the core fills with the result length, read by `take`.
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        val descriptor = FunctionDescriptor.of(
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
        )
        // An empty `rectsJson` still passes the 1-byte buffer's non-null pointer with length 0.
        val out = downcall("bradania_pdf_glyph_runs", descriptor)
            .invokeWithArguments(handle, page, input, rectsJson.size, outLen) as MemorySegment
        // Copies and frees the native result, or yields null when the core returned NULL.
        take(out, outLen)
    }

    /**
     * Releases a handle from the PDF open functions. The returned `Unit` is discarded, since the
     * descriptor has no return value.
     */
    fun pdfClose(handle: Long) {
        val descriptor = FunctionDescriptor.ofVoid(ValueLayout.JAVA_LONG)
        downcall("bradania_pdf_close", descriptor).invokeWithArguments(handle)
    }

    /** Calls a `handle, ints…, out_len → ptr` symbol. */
    private fun pdfBytes(symbol: String, handle: Long, vararg ints: Int): ByteArray? = Arena.ofConfined().use { arena ->
        val outLen = arena.allocate(ValueLayout.JAVA_INT)
        // Builds handle long, one int per vararg, then the out_len pointer. For example,
        // `pdfFontNames(h, 5, 20)` gives `(long, int, int, ptr)`.
        val layouts = arrayOf(ValueLayout.JAVA_LONG, *Array(ints.size) { ValueLayout.JAVA_INT }, ValueLayout.ADDRESS)
        val descriptor = FunctionDescriptor.of(ValueLayout.ADDRESS, *layouts)
        val out = downcall(symbol, descriptor)
            .invokeWithArguments(handle, *ints.toTypedArray(), outLen) as MemorySegment
        take(out, outLen)
    }

    /**
     * Passes the page count, not a page index, as the single int.
     */
    fun pdfEmbeddedStructure(handle: Long, pageCount: Int): ByteArray? = pdfBytes("bradania_pdf_embedded_structure", handle, pageCount)

    fun pdfPageArtifacts(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_pdf_page_artifacts", handle, page)

    /**
     * Two ints after the handle; the native side sees maxPages and then maxNames in that order.
     */
    fun pdfFontNames(handle: Long, maxPages: Int, maxNames: Int): ByteArray? = pdfBytes("bradania_pdf_font_names", handle, maxPages, maxNames)

    fun linesAssemble(handle: Long, page: Int): ByteArray? = pdfBytes("bradania_lines_assemble", handle, page)

    /**
     * Returns 0 without a native call when `table` is empty. The PDF handle goes first as a long,
     * then the page as an int.
     */
    fun linesOpen(pdfHandle: Long, page: Int, table: ByteArray): Long = openWith("bradania_lines_open", table, pdfHandle, page)

    /**
     * Takes a handle from `linesOpen` or `linesRestate`.
     */
    fun linesCount(handle: Long): Int {
        val descriptor = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG)
        return downcall("bradania_lines_count", descriptor).invokeWithArguments(handle) as Int
    }

    fun linesUnits(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_units", handle, row)

    fun linesUnitsRange(handle: Long, first: Int, count: Int): ByteArray? = pdfBytes("bradania_lines_units_range", handle, first, count)

    fun linesBox(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_box", handle, row)

    fun linesDropped(handle: Long, row: Int): ByteArray? = pdfBytes("bradania_lines_dropped", handle, row)

    /**
     * The returned int comes straight from the core, without the copy-and-free step used for
     * buffer results.
     */
    fun linesCall(handle: Long, predicate: Int, args: IntArray): Int = Arena.ofConfined().use { arena ->
        val descriptor = FunctionDescriptor.of(
            ValueLayout.JAVA_INT,
            ValueLayout.JAVA_LONG,
            ValueLayout.JAVA_INT,
            ValueLayout.ADDRESS,
            ValueLayout.JAVA_INT,
        )
        // `ints` gives a non-null pointer even for an empty `args`; the real count goes alongside
        // it.
        downcall("bradania_lines_call", descriptor)
            .invokeWithArguments(handle, predicate, ints(arena, args), args.size) as Int
    }

    /**
     * Releases a handle from `linesOpen` or `linesRestate`.
     */
    fun linesClose(handle: Long) {
        val descriptor = FunctionDescriptor.ofVoid(ValueLayout.JAVA_LONG)
        downcall("bradania_lines_close", descriptor).invokeWithArguments(handle)
    }

    /**
     * A single `Long` leading value gives `(long, ptr, int) -> long`; an empty table yields 0
     * without a call.
     */
    fun linesRestate(source: Long, table: ByteArray): Long = openWith("bradania_lines_restate", table, source)

    /**
     * The int array and the double array each travel as a pointer and count pair.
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
        // Argument order must match the descriptor: handle, predicate, int pointer and count,
        // double pointer and count.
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
     * No predicate, unlike the `linesCall` variants, so the codes pointer follows the handle
     * directly.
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
     * Same inputs as `linesCall`, but the result is a buffer copied out by `take` instead of a
     * scalar.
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
     * Handle, int array and out_len; a NULL result maps to null.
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
     * The double is passed by value between the array length and out_len.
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
        // Argument order matches the descriptor above; `bodySize` is boxed to `Double` for
        // `invokeWithArguments`.
        val out = downcall("bradania_lines_mark_pieces", descriptor)
            .invokeWithArguments(handle, ints(arena, args), args.size, bodySize, outLen) as MemorySegment
        take(out, outLen)
    }

    /** Copies a result out of the core's buffer and frees it; null when the symbol returned NULL. */
    private fun take(out: MemorySegment, outLen: MemorySegment): ByteArray? {
        // A NULL return means no buffer was allocated, so nothing is freed.
        if (out.address() == 0L) return null
        // Reads the length the core wrote through out_len. For example, 12 gives a 12-byte copy
        // below.
        val len = outLen.get(ValueLayout.JAVA_INT, 0)
        // An address returned by a downcall is a zero-length segment, so it is resized to `len`
        // before copying.
        val result = out.reinterpret(len.toLong()).toArray(ValueLayout.JAVA_BYTE)
        // Freed only after the copy, because the array must not read memory that has been
        // released.
        free.invokeWithArguments(out)
        return result
    }

    /**
     * An empty array still gets one int of backing memory so the pointer is non-null; the length
     * passed next to it is 0.
     */
    private fun ints(arena: Arena, values: IntArray): MemorySegment =
        if (values.isEmpty()) arena.allocate(4)
        else arena.allocateFrom(ValueLayout.JAVA_INT, *values)

    /**
     * Same as `ints`, but reserves eight bytes, one double, for the empty case.
     */
    private fun doubles(arena: Arena, values: DoubleArray): MemorySegment =
        if (values.isEmpty()) arena.allocate(8)
        else arena.allocateFrom(ValueLayout.JAVA_DOUBLE, *values)

    /** Invoke the symbol; copy any returned buffer back out and free it via
     * bradania_free. Returns null when the native call returns NULL — the
     * caller decides the failure message. */
    private fun call(symbol: String, vararg inputs: ByteArray): ByteArray? =
        Arena.ofConfined().use { arena ->
            // (ptr,len) pair per input.
            val args = ArrayList<Any>(inputs.size * 2 + 1)
            // Each input adds two arguments. For example, two inputs plus out_len make five,
            // matching the list capacity `2*2+1`.
            for (bytes in inputs) {
                // An empty input still needs a valid (non-null) base pointer.
                args.add(
                    if (bytes.isEmpty()) arena.allocate(1)
                    else arena.allocateFrom(ValueLayout.JAVA_BYTE, *bytes)
                )
                // The length is the JVM array size, not the allocation, so an empty input passes 0
                // next to its 1-byte pointer.
                args.add(bytes.size)
            }
            // One native int that the core may write; the arena frees it when the call ends.
            val outLen = arena.allocate(ValueLayout.JAVA_INT)
            args.add(outLen) // *mut c_int out_len

            // The handle is cached by symbol with the arity of its first use, so each symbol must
            // always be called with the same number of inputs.
            val out = handle(symbol, inputs.size).invokeWithArguments(args) as MemorySegment
            // A non-local return from the `use` lambda; the arena still closes and no free is
            // called.
            if (out.address() == 0L) return null

            val len = outLen.get(ValueLayout.JAVA_INT, 0)
            // Copy the result out of the native buffer, then release it via bradania_free.
            val result = out.reinterpret(len.toLong()).toArray(ValueLayout.JAVA_BYTE)
            free.invokeWithArguments(out)
            result
        }

    /**
     * Resolved on first successful native result; a missing bradania_free throws
     * NoSuchElementException at that point, after the native buffer was already returned.
     */
    private val free: MethodHandle by lazy {
        // Built with the shared linker; it is not stored in `handles`, so it lives apart from the
        // symbol cache.
        linker.downcallHandle(
            lookup.find("bradania_free").orElseThrow(),
            FunctionDescriptor.ofVoid(ValueLayout.ADDRESS),
        )
    }

    // Memoized per symbol: computeIfAbsent over ConcurrentHashMap so a symbol is
    // downcall-resolved once even under concurrent first use. A missing symbol
    // surfaces as UnsatisfiedLinkError.
    private val handles = ConcurrentHashMap<String, MethodHandle>()

    /**
     * Shares `handles` with `downcall`; the byte-call symbols and the PDF and line symbols used
     * here don't overlap, so each key holds one descriptor.
     */
    private fun handle(symbol: String, inputs: Int): MethodHandle =
        handles.computeIfAbsent(symbol) { makeHandle(symbol, inputs) }

    /**
     * Builds the signature shared by all `call` symbols. For example, `inputs` = 0, as in
     * `bradania_ulid`, gives `(ptr) -> ptr`.
     */
    private fun makeHandle(symbol: String, inputs: Int): MethodHandle {
        val args = mutableListOf<MemoryLayout>()
        // Adds one address and one int per input, in that order.
        repeat(inputs) { args.add(ValueLayout.ADDRESS); args.add(ValueLayout.JAVA_INT) }
        args.add(ValueLayout.ADDRESS) // out_len
        // Throws here, inside `computeIfAbsent`, so a missing symbol leaves no cache entry and is
        // looked up again next time.
        val symAddr = lookup.find(symbol).orElseThrow {
            UnsatisfiedLinkError(symbol)
        }
        // Returns an address; the caller resizes it with the length from out_len.
        return linker.downcallHandle(
            symAddr,
            FunctionDescriptor.of(ValueLayout.ADDRESS, *args.toTypedArray()),
        )
    }
}

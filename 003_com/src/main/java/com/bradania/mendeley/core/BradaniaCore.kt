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

    private val linker = Linker.nativeLinker()
    /**
     * Loading is deferred to first use; ensureLoaded only touches this property to trigger it.
     */
    private val lookup: SymbolLookup by lazy { NativeLibraries.load("BradaniaCore") }

    /** Loads the library now, so a load failure surfaces early. */
    fun ensureLoaded() { lookup }

    /** Merges two ink documents; throws if the core rejects the input. */
    fun mergeInk(a: ByteArray, b: ByteArray): ByteArray =
        call("bradania_merge_ink_documents", a, b)
            ?: error("BradaniaCore merge failed (undecodable input?)")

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

    /** An empty ink document bound to a file id. */
    fun inkEmpty(fileId: String): ByteArray =
        call("bradania_ink_empty", fileId.toByteArray(Charsets.UTF_8))
            ?: error("ink empty failed")

    /** Loads an ink document; null when the content can't be decoded. */
    fun inkLoad(bytes: ByteArray): ByteArray? = call("bradania_ink_load", bytes)

    /**
     * Returns the updated ink document; throws when the core returns NULL.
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

    fun inkSetPaperCard(doc: ByteArray, cardJson: ByteArray): ByteArray =
        call("bradania_ink_set_paper_card", doc, cardJson)
            ?: error("ink set paper card failed")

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

    fun annotationsAdd(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_add", doc, paramsJson)
            ?: error("annotations add failed")

    fun annotationsRestore(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_restore", doc, paramsJson)
            ?: error("restore failed")

    /**
     * The three inputs go in the order doc, params, ink, matching the native parameter order.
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
     * The snapshot is passed between doc and params; all three are passed as byte pairs in that
     * order.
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
     * Throws rather than returning null when the core rejects the remote list.
     */
    fun annotationsResolve(doc: ByteArray, paramsJson: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_annotations_resolve", doc, paramsJson, remoteListJson)
            ?: error("resolve failed")

    fun annotationsDelete(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        call("bradania_annotations_delete", doc, paramsJson)
            ?: error("annotations delete failed")

    /**
     * Takes a single JSON input, so its handle has one (ptr,len) pair plus out_len.
     */
    fun readingPrepare(astJson: ByteArray): ByteArray =
        call("bradania_reading_prepare", astJson)
            ?: error("reading prepare failed")

    /**
     * Single-input entry; the result is whatever bytes the core returns, copied into a new array.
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
     * Throws on a NULL result, unlike translationShareMerge and archiveApply, which return null.
     */
    fun syncMergeRemote(doc: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_sync_merge_remote", doc, remoteListJson)
            ?: error("mergeRemote failed")

    fun syncPlanDeletes(doc: ByteArray, remoteListJson: ByteArray): ByteArray =
        call("bradania_sync_plan_deletes", doc, remoteListJson)
            ?: error("planDeletes failed")

    /**
     * Single-input entry; an empty result from the core comes back as an empty array.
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
     * Returns the document after the operation is applied; throws if the core returns NULL.
     */
    fun syncApply(doc: ByteArray, opJson: ByteArray): ByteArray =
        call("bradania_sync_apply", doc, opJson)
            ?: error("syncApply failed")

    /** Invoke the symbol; copy any returned buffer back out and free it via
     * bradania_free. Returns null when the native call returns NULL — the
     * caller decides the failure message. */
    private fun call(symbol: String, vararg inputs: ByteArray): ByteArray? =
        Arena.ofConfined().use { arena ->
            // (ptr,len) pair per input.
            val args = ArrayList<Any>(inputs.size * 2 + 1)
            // Arguments are laid out pointer, length, pointer, length, ... in input order, which
            // must match the descriptor built in makeHandle.
            for (bytes in inputs) {
                // An empty input still needs a valid (non-null) base pointer.
                args.add(
                    if (bytes.isEmpty()) arena.allocate(1)
                    else arena.allocateFrom(ValueLayout.JAVA_BYTE, *bytes)
                )
                // Passed as a Kotlin Int so it matches the JAVA_INT layout in the handle; a size
                // above Int range cannot occur because ByteArray sizes are Ints.
                args.add(bytes.size)
            }
            // The out-length slot lives in the confined arena, so it is valid only inside this use
            // block, which is why it is read before the block ends.
            val outLen = arena.allocate(ValueLayout.JAVA_INT)
            args.add(outLen) // *mut c_int out_len

            // The handle's parameter count is fixed by the first call for a symbol; later calls
            // with a different number of inputs reuse that cached shape, so every caller of one
            // symbol must pass the same number of inputs.
            val out = handle(symbol, inputs.size).invokeWithArguments(args) as MemorySegment
            // A NULL return is the core's failure signal; outLen is not read in that case, and
            // there is no buffer to free.
            if (out.address() == 0L) return null

            val len = outLen.get(ValueLayout.JAVA_INT, 0)
            // Copy the result out of the native buffer, then release it via bradania_free.
            val result = out.reinterpret(len.toLong()).toArray(ValueLayout.JAVA_BYTE)
            // The free runs only after a successful copy; if toArray throws, the native buffer is
            // not released.
            free.invokeWithArguments(out)
            result
        }

    /**
     * Resolved on first successful native result; a missing bradania_free throws
     * NoSuchElementException at that point, after the native buffer was already returned.
     */
    private val free: MethodHandle by lazy {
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
     * computeIfAbsent runs makeHandle at most once per symbol, so concurrent first calls share one
     * handle; a failed lookup throws and leaves nothing cached, so the next call retries.
     */
    private fun handle(symbol: String, inputs: Int): MethodHandle =
        handles.computeIfAbsent(symbol) { makeHandle(symbol, inputs) }

    /**
     * For two inputs the descriptor is (ADDRESS, JAVA_INT, ADDRESS, JAVA_INT, ADDRESS) returning
     * ADDRESS: two (ptr,len) pairs plus out_len.
     */
    private fun makeHandle(symbol: String, inputs: Int): MethodHandle {
        val args = mutableListOf<MemoryLayout>()
        repeat(inputs) { args.add(ValueLayout.ADDRESS); args.add(ValueLayout.JAVA_INT) }
        args.add(ValueLayout.ADDRESS) // out_len
        // The first use of any symbol forces the lazy library load, so a load failure surfaces
        // here unless ensureLoaded ran first.
        val symAddr = lookup.find(symbol).orElseThrow {
            UnsatisfiedLinkError(symbol)
        }
        return linker.downcallHandle(
            symAddr,
            FunctionDescriptor.of(ValueLayout.ADDRESS, *args.toTypedArray()),
        )
    }
}

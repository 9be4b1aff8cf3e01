/*
 * Recognizes handwritten lines on Windows by driving COM ink objects through raw vtable calls, all
 * made on one daemon executor thread. A probe, run by status once or on refresh, initializes COM
 * on that thread, creates the recognizer collection, checks the vtable slots against the type
 * library and caches each recognizer item pointer by its index. readLine works only after a stored
 * Ready probe: it builds ink from the normalized strokes, hands it to a new recognizer context,
 * and collects the top string plus alternates. A timeout or an uncaught failure on the COM thread
 * sets broken, which then short-circuits both calls; close releases the cached pointers and
 * balances CoInitializeEx.
 */
package com.bradania.desktop.handwriting.win

import android.util.Log

import com.bradania.desktop.handwriting.EngineStatus
import com.bradania.desktop.handwriting.HandwritingEngine
import com.bradania.desktop.handwriting.InkPackets
import com.bradania.desktop.handwriting.InstalledRecognizer
import com.bradania.desktop.similar.OnnxNatives
import com.bradania.mendeley.handwriting.InkStroke

import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Windows handwriting recognition through the InkObj COM recognizers, reached with raw vtable
 * calls over Java's java.lang.foreign FFM API. Before recognizing, the vtable slots in use are
 * checked against the installed InkObj type library through [InkObjBinding].
 *
 * Threading: COM is apartment-threaded, so every call runs on one dedicated daemon thread for the
 * engine's whole lifetime. The calling coroutine suspends until the answer (or failure) comes back.
 */
class WindowsInkEngine(
    /** Bounds a wedged OS call. */
    private val probeTimeoutMillis: Long = 30_000,
    private val lineTimeoutMillis: Long = 20_000,
) : HandwritingEngine {

    /**
     * A single thread keeps every COM call in one apartment. Being a daemon, it does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bradania-ink-com").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Holds the HRESULT from this thread's CoInitializeEx, or null before the first probe. close
     * decides from it whether CoUninitialize is owed.
     */
    private var apartment: Int? = null

    /** Root IInkRecognizers collection; its items are cached per index in [recognizerPointers]. */
    private var recognizers: MemorySegment? = null
    /**
     * Keyed by the collection index stored in InstalledRecognizer. These pointers are released on
     * each re-probe and on close, and read looks them up by that index.
     */
    private val recognizerPointers = HashMap<Int, MemorySegment>()
    /**
     * The last probe result. readLine proceeds only when this is Ready, so callers must call
     * status first.
     */
    private var probed: EngineStatus? = null

    /**
     * Volatile because it is written from the waiting IO thread or from close, and read from
     * callers. Nothing in this class ever resets it to null.
     */
    @Volatile
    private var broken: EngineStatus.Unavailable? = null

    /**
     * A probe that returns Unavailable is only cached in probed; it does not set broken, so
     * status(refresh = true) can try again. Only timeouts, uncaught exceptions and close set
     * broken, and after that this returns without touching the COM thread.
     */
    override suspend fun status(refresh: Boolean): EngineStatus {
        broken?.let { return it }
        return onComThread(probeTimeoutMillis, "probe") {
            // probed is non-null here because it was either just assigned or already set.
            if (refresh || probed == null) probed = probe()
            probed!!
        } ?: broken
            ?: EngineStatus.Unavailable(EngineStatus.Reason.ENGINE_FAILED, "probe failed")
    }

    /**
     * Returns null when the engine is broken, closed or not Ready, or when the call fails. Returns
     * an empty list for no strokes or for a line that raised ComException. Otherwise it returns up
     * to maxCandidates strings.
     */
    override suspend fun readLine(
        recognizer: InstalledRecognizer,
        strokes: List<InkStroke>,
        maxCandidates: Int,
    ): List<String>? {
        if (broken != null) return null
        if (strokes.isEmpty()) return emptyList()

        return onComThread(lineTimeoutMillis, "recognize") {
            if (probed !is EngineStatus.Ready) return@onComThread null
            try {
                // The confined arena belongs to the COM thread, so every native buffer allocated
                // for this line is freed when the block exits.
                Arena.ofConfined().use { arena ->
                    read(recognizer, InkPackets.normalized(strokes), maxCandidates, arena)
                }
            } catch (e: ComException) {
                // One unreadable line must not turn off handwriting for the session.
                Log.w(TAG, "line not recognized: ${e.message}")
                // Only ComException is absorbed here. Any other exception reaches onComThread as
                // an ExecutionException and marks the engine broken.
                emptyList()
            }
        }
    }

    /**
     * Cleanup is submitted to the COM thread because the COM objects and CoUninitialize belong to
     * that apartment. The 5-second wait, along with a rejection on a second close, is swallowed by
     * runCatching. broken is then set either way, and shutdown makes later submissions throw
     * RejectedExecutionException.
     */
    fun close() {
        runCatching {
            executor.submit {
                recognizerPointers.values.forEach { runCatching { Com.release(it) } }
                recognizerPointers.clear()
                recognizers?.let { runCatching { Com.release(it) } }
                recognizers = null
                // S_OK (0) or S_FALSE (1): this thread's CoInitializeEx must be balanced.
                if (apartment == 0 || apartment == 1) {
                    runCatching { Com.coUninitialize.invokeWithArguments() }
                }
                apartment = null
            }.get(5, TimeUnit.SECONDS)
        }
        broken = EngineStatus.Unavailable(EngineStatus.Reason.ENGINE_FAILED, "closed")
        executor.shutdown()
    }

    /**
     * Runs [block] on the COM thread, bounded. Null means the engine was closed, or the call timed
     * out or failed.
     */
    private suspend fun <T> onComThread(timeoutMillis: Long, what: String, block: () -> T?): T? =
        runInterruptible(Dispatchers.IO) {
            // Cancelling the caller interrupts only this wait. The submitted block is not
            // cancelled and still runs on the COM thread.
            val future = try {
                executor.submit(Callable { block() })
            } catch (e: RejectedExecutionException) {
                return@runInterruptible null // closed
            }
            try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // A wedged COM call cannot be cancelled, only abandoned: mark the engine dead so no
                // later call queues behind the stuck thread.
                broken = EngineStatus.Unavailable(
                    EngineStatus.Reason.ENGINE_FAILED,
                    "$what timed out after $timeoutMillis ms",
                )
                Log.w(TAG, "handwriting engine: $what timed out; recognition is off for this session")
                null
            } catch (e: ExecutionException) {
                // An exception thrown by the block arrives wrapped here. For example, a
                // ComException thrown in probe yields the reason text "probe: ComException: <its
                // message>".
                val cause = e.cause ?: e
                broken = EngineStatus.Unavailable(
                    EngineStatus.Reason.ENGINE_FAILED,
                    "$what: ${cause::class.simpleName}: ${cause.message}",
                )
                Log.w(TAG, "handwriting engine: $what failed: ${cause::class.simpleName}")
                null
            }
        }

    // -- All of the following run on the COM thread ----------------------------------------

    private fun probe(): EngineStatus {
        // A failure to preload is ignored, and probing goes on.
        runCatching { OnnxNatives.preloadOnWindows() }
        // CoInitializeEx runs once per thread. apartment stays set across re-probes, so a refresh
        // does not initialize COM again.
        if (apartment == null) {
            // 6: apartment-threaded, OLE1 DDE disabled.
            val hr = Com.coInitializeEx.invokeWithArguments(MemorySegment.NULL, 6) as Int
            // Stored before the failure check. With RPC_E_CHANGED_MODE the probe continues on the
            // existing apartment, and close will not uninitialize because the value is neither 0
            // nor 1.
            apartment = hr
            // -2147417850 is RPC_E_CHANGED_MODE: COM is already initialized in another mode.
            if (Com.failed(hr) && hr != -2147417850) {
                return EngineStatus.Unavailable(EngineStatus.Reason.ENGINE_FAILED, "CoInitializeEx ${Com.hex(hr)}")
            }
        }

        // Re-probing must not leak: release the previous collection and its cached item pointers
        // before fetching the fresh set.
        recognizerPointers.values.forEach { runCatching { Com.release(it) } }
        recognizerPointers.clear()
        recognizers?.let { Com.release(it) }
        recognizers = null

        Arena.ofConfined().use { arena ->
            val out = arena.allocate(ValueLayout.ADDRESS)
            val created = Com.coCreateInstance.invokeWithArguments(
                Com.guid(arena, "9FD4E808-F6E6-4E65-98D3-AA39054C1255"),
                MemorySegment.NULL,
                1, // in-process server
                Com.guid(arena, InkObjBinding.Iface.IInkRecognizers.iid),
                out,
            ) as Int
            // This HRESULT is reported when no recognizers are registered.
            if (created == -2147220939) {
                return EngineStatus.Ready(emptyList(), "no recognizers registered")
            }
            if (Com.failed(created)) {
                return EngineStatus.Unavailable(EngineStatus.Reason.NO_INK_PLATFORM, "CoCreateInstance(InkRecognizers) ${Com.hex(created)}")
            }

            // Stored before verification, so if the checks below return early, the collection is
            // still released by the next re-probe or by close.
            val collection = Com.pointerIn(out)
                ?: return EngineStatus.Unavailable(EngineStatus.Reason.NO_INK_PLATFORM, "InkRecognizers: null")
            recognizers = collection

            // Check the vtable slots used below against the installed type library, so a mismatch
            // fails closed before any call.
            val verification = try {
                // slotsFromOffsets returning null for any entry leaves the whole probe through a
                // non-local return out of the inline mapValues lambda.
                val reported = TypeLibCheck.read(arena).mapValues { (_, found) ->
                    InkObjBinding.slotsFromOffsets(found)
                        ?: return EngineStatus.Unavailable(
                            EngineStatus.Reason.BINDING_MISMATCH,
                            "type library offsets not in pointer units",
                        )
                }
                val mismatches = InkObjBinding.mismatches(reported)
                if (mismatches.isNotEmpty()) {
                    return EngineStatus.Unavailable(EngineStatus.Reason.BINDING_MISMATCH, mismatches.joinToString("; "))
                }
                "${InkObjBinding.methods.size} vtable slots match the installed InkObj type library"
            } catch (e: ComException) {
                return EngineStatus.Unavailable(EngineStatus.Reason.BINDING_MISMATCH, "type library: ${e.message}")
            }

            // If getInt throws here, probe does not catch it, so it surfaces through onComThread
            // and marks the engine broken.
            val count = getInt(collection, InkObjBinding.RecognizersCount, arena)
            val result = ArrayList<InstalledRecognizer>()
            // An item whose fetch fails or yields null is skipped, so indexes can have gaps. With
            // three items where item 1 fails, the result holds indexes 0 and 2, matching the keys
            // in recognizerPointers.
            for (index in 0 until count) {
                val slot = arena.allocate(ValueLayout.ADDRESS)
                val hr = Com.call(collection, InkObjBinding.RecognizersItem.slot, Com.hr(Com.i, Com.p), index, slot) as Int
                val item = Com.pointerIn(slot)
                if (item == null || Com.failed(hr)) continue
                recognizerPointers[index] = item
                // Each property falls back on its own ("", 0 or an empty list), so one unreadable
                // property does not drop the recognizer.
                val name = runCatching { getString(item, InkObjBinding.RecognizerName, arena) }.getOrDefault("")
                val capability = runCatching { getInt(item, InkObjBinding.RecognizerCapabilities, arena) }.getOrDefault(0)
                val supported = runCatching { languages(item, arena) }.getOrDefault(emptyList())
                result.add(InstalledRecognizer(index, name, supported, capability))
            }
            return EngineStatus.Ready(result, verification)
        }
    }

    /**
     * The getter fills a VARIANT whose integers are masked to their low 16 bits; for example
     * 0x12345678 becomes 0x5678. The finally clears the variant even if reading throws.
     */
    private fun languages(recognizer: MemorySegment, arena: Arena): List<Int> {
        val output = Com.emptyVariant(arena)
        val hr = Com.call(recognizer, InkObjBinding.RecognizerLanguages.slot, Com.hr(Com.p), output) as Int
        hr.orThrow("Languages")
        return try {
            Com.readIntegers(output, arena).map { it and 0xFFFF }
        } finally {
            Com.clear(output)
        }
    }

    /**
     * The steps run in a fixed order: create ink, add each stroke, fetch the Strokes collection,
     * create a context, set its flags, attach the strokes, end input, recognize, then read the top
     * string and alternates. Objects kept in borrowed are released in the finally. The result is
     * trimmed, non-empty, free of duplicates and capped at max.
     */
    private fun read(
        installed: InstalledRecognizer,
        strokes: List<InkStroke>,
        max: Int,
        arena: Arena,
    ): List<String> {
        // An index that the current probe skipped or never cached gives an empty result rather
        // than an error.
        val recognizer = recognizerPointers[installed.index] ?: return emptyList()
        val borrowed = ArrayList<MemorySegment>() // released reversed

        try {
            val inkOut = arena.allocate(ValueLayout.ADDRESS)
            val created = Com.coCreateInstance.invokeWithArguments(
                Com.guid(arena, "937C1A34-151D-4610-9CA6-A8CC9BDB5D83"),
                MemorySegment.NULL,
                1, // in-process server
                Com.guid(arena, InkObjBinding.Iface.IInkDisp.iid),
                inkOut,
            ) as Int
            created.orThrow("CoCreateInstance(InkDisp)")
            val ink = inkOut.readHold(borrowed, "InkDisp")

            // Add strokes as packet data.
            for (stroke in strokes) {
                // The packet variant is cleared in the finally after each stroke, whether
                // CreateStroke succeeds or throws.
                val packetData = Com.int32ArrayVariant(arena, InkPackets.packets(stroke))
                val strokeOut = arena.allocate(ValueLayout.ADDRESS)
                try {
                    val hr = Com.call(
                        ink,
                        InkObjBinding.DispCreateStroke.slot,
                        Com.hr(Com.v, Com.v, Com.p),
                        packetData,
                        Com.emptyVariant(arena),
                        strokeOut,
                    ) as Int
                    hr.orThrow("CreateStroke")
                    val item = Com.pointerIn(strokeOut)
                    if (item != null) Com.release(item) // the returned stroke is not needed here
                } finally {
                    Com.clear(packetData)
                }
            }

            val strokesOut = arena.allocate(ValueLayout.ADDRESS)
            val hr = Com.call(ink, InkObjBinding.DispStrokes.slot, Com.hr(Com.p), strokesOut) as Int
            hr.orThrow("InkDisp.Strokes")
            val inkStrokes = strokesOut.readHold(borrowed, "Strokes")

            val contextOut = arena.allocate(ValueLayout.ADDRESS)
            val hr2 = Com.call(recognizer, InkObjBinding.RecognizerCreateContext.slot, Com.hr(Com.p), contextOut) as Int
            hr2.orThrow("CreateRecognizerContext")
            val context = contextOut.readHold(borrowed, "RecognizerContext")

            // Recognition mode flags for the context; the result of this call is not checked.
            Com.call(context, InkObjBinding.ContextRecognitionFlags.slot, Com.hr(Com.i), 16)
            val hr3 = Com.call(context, InkObjBinding.ContextStrokes.slot, Com.hr(Com.p), inkStrokes) as Int
            hr3.orThrow("putref_Strokes")
            // Called after the strokes are attached and before Recognize, and its return value is
            // ignored as well.
            Com.call(context, InkObjBinding.ContextEndInkInput.slot, Com.hr())

            // Receives the recognition status, which nothing reads afterwards.
            val status = arena.allocate(ValueLayout.JAVA_INT)
            val resultOut = arena.allocate(ValueLayout.ADDRESS)
            val hr4 = Com.call(context, InkObjBinding.ContextRecognize.slot, Com.hr(Com.p, Com.p), status, resultOut) as Int
            hr4.orThrow("Recognize")
            // A null result gives an empty list, and the finally still releases the ink, strokes
            // and context.
            val recognitionResult = Com.pointerIn(resultOut) ?: return emptyList()
            borrowed.add(recognitionResult)

            val candidates = ArrayList<String>()
            // The top string goes in first, so it leads the candidate list.
            val top = getString(recognitionResult, InkObjBinding.ResultTopString, arena).trim()
            if (top.isNotEmpty()) candidates.add(top)

            // Alternates for the whole result (start 0, length -1), at most `max` of them.
            val alternatesOut = arena.allocate(ValueLayout.ADDRESS)
            val hr5 = Com.call(
                recognitionResult,
                InkObjBinding.ResultAlternatesFromSelection.slot,
                Com.hr(Com.i, Com.i, Com.i, Com.p),
                0,
                -1,
                max,
                alternatesOut,
            ) as Int
            // Alternates are optional: a null pointer or a failed HRESULT simply skips this
            // section.
            val alternates = Com.pointerIn(alternatesOut)?.takeIf { !Com.failed(hr5) }?.also { borrowed.add(it) }
            if (alternates != null) {
                val count = runCatching { getInt(alternates, InkObjBinding.AlternatesCount, arena) }.getOrDefault(0)
                // Bounded by both the reported count and max; for example, a count of 10 with max
                // 5 reads 5 items.
                for (index in 0 until minOf(count, max)) {
                    val itemOut = arena.allocate(ValueLayout.ADDRESS)
                    val hrItem = Com.call(alternates, InkObjBinding.AlternatesItem.slot, Com.hr(Com.i, Com.p), index, itemOut) as Int
                    val alternate = Com.pointerIn(itemOut) ?: continue
                    if (Com.failed(hrItem)) continue
                    try {
                        val text = getString(alternate, InkObjBinding.AlternateString, arena).trim()
                        // Skips blanks and any text equal to the top string or an earlier
                        // alternate.
                        if (text.isNotEmpty() && text !in candidates) candidates.add(text)
                    } finally {
                        // Each alternate is released right after its string is read, rather than
                        // being added to borrowed.
                        Com.release(alternate)
                    }
                }
            }

            // The top string plus up to max alternates can exceed max. For example, max 3 with a
            // top string and three new alternates gives 4 strings, cut here to 3.
            return candidates.take(max)
        } finally {
            // Reverse order releases the result and context before the strokes and ink they were
            // built from. Each release is wrapped in runCatching, so one failure does not stop the
            // others.
            borrowed.asReversed().forEach { runCatching { Com.release(it) } }
        }
    }

    /**
     * Calls a getter whose only argument is an out int, and throws through orThrow, tagged with
     * the method's header name, when the HRESULT fails.
     */
    private fun getInt(self: MemorySegment, method: InkObjBinding.Method, arena: Arena): Int {
        val out = arena.allocate(ValueLayout.JAVA_INT)
        val hr = Com.call(self, method.slot, Com.hr(Com.p), out) as Int
        hr.orThrow(method.headerName)
        return out.get(ValueLayout.JAVA_INT, 0)
    }

    private fun getString(self: MemorySegment, method: InkObjBinding.Method, arena: Arena): String {
        val out = arena.allocate(ValueLayout.ADDRESS)
        val hr = Com.call(self, method.slot, Com.hr(Com.p), out) as Int
        hr.orThrow(method.headerName)
        // A null out pointer reads as an empty string.
        return Com.pointerIn(out)?.let { Com.takeBstr(it) }.orEmpty()
    }

    /**
     * Reads the interface pointer from an out slot and registers it for release at the end of
     * read. A null pointer throws a ComException with code 0, which readLine turns into an empty
     * result.
     */
    private fun MemorySegment.readHold(borrowed: ArrayList<MemorySegment>, what: String): MemorySegment {
        val pointer = Com.pointerIn(this) ?: throw ComException(0, "$what (null)")
        borrowed.add(pointer)
        return pointer
    }

    private companion object {
        const val TAG = "BradaniaHandwriting"
    }
}

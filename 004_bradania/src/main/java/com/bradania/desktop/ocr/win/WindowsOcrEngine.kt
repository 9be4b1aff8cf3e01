/*
 * Runs Windows OCR through WinRT COM interfaces called with the Java foreign-function API, and
 * keeps every native call on one worker thread. Public calls go through onThread, which submits a
 * block and waits with a deadline. A timeout or failure turns off the engine for the session, but
 * a single page that fails during recognition comes back as PageNotRead. availability runs probe,
 * which checks this machine's WinMetadata, initialises the runtime once and caches the OcrEngine
 * statics. recognize depends on that probe having returned Available. Each COM reference is
 * released in finally blocks, in reverse order of acquisition.
 */
package com.bradania.desktop.ocr.win

import android.util.Log
import com.bradania.desktop.ocr.OcrAvailability
import com.bradania.desktop.ocr.OcrImage
import com.bradania.desktop.ocr.OcrLanguage
import com.bradania.desktop.ocr.OcrWordBox
import com.bradania.desktop.ocr.TextRecognitionEngine
import com.bradania.desktop.ocr.WindowsOcrLines
import com.bradania.desktop.ocr.win.WinRt.RO_INIT_MULTITHREADED
import com.bradania.desktop.ocr.win.WinRt.S_FALSE
import com.bradania.desktop.ocr.win.WinRt.S_OK
import com.bradania.zotero.pdf.ocr.RawLine
import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The Windows OCR engine, and the single owner of the COM apartment under it.
 *
 * Every COM call this class makes — creation, use, `Close`, `Release` and
 * `RoUninitialize` — runs on one dedicated worker thread. Every public entry
 * point submits to that thread and waits for the answer with a deadline.
 *
 * Recognition returns `null` when there is no OCR result for the page.
 */
class WindowsOcrEngine(
    private val windowsDir: File =
        File(System.getenv("SystemRoot") ?: System.getenv("windir") ?: "C:\\Windows"),
    private val probeTimeoutMillis: Long = 30_000,
    private val pageTimeoutMillis: Long = 60_000,
) : TextRecognitionEngine {

    /**
     * One thread, so the apartment joined by RoInitialize and every object created in it are
     * always used from the same thread. A daemon thread does not keep the JVM alive if close is
     * never called, and the lowered priority keeps OCR behind interactive work.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lectern-ocr-winrt").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 2
        }
    }

    // Every field below is read and written only on [executor]'s thread.
    private var apartment: Int? = null // RoInitialize's result once it succeeded
    /**
     * OcrEngine statics from the first successful probe. Later probes and engineFor reuse it, and
     * only close releases it.
     */
    private var statics: MemorySegment? = null
    /**
     * Engines keyed by language tag. A null value caches a language for which
     * TryCreateFromLanguage produced no engine, so that tag is not retried until the next probe.
     */
    private val engines = HashMap<String, MemorySegment?>()
    /**
     * The last probe result. recognize checks it is Available, and availability(refresh = false)
     * returns it without probing again.
     */
    private var probed: OcrAvailability? = null

    // Once this trips, every later call answers it without touching COM again.
    @Volatile private var broken: OcrAvailability.Unavailable? = null

    /**
     * Returns the broken reason at once, without queuing work. Otherwise it probes on the worker
     * when asked to refresh or when nothing has been probed yet.
     */
    override fun availability(refresh: Boolean): OcrAvailability {
        broken?.let { return it }
        return onThread(probeTimeoutMillis, what = "probe") {
            if (refresh || probed == null) probed = probe()
            // Not null here, because the line above assigns it whenever it was null.
            probed!!
        } ?: broken ?: OcrAvailability.Unavailable(
            OcrAvailability.Reason.ENGINE_FAILED, "probe failed",
        )
    }

    /**
     * Skips COM entirely once broken and reports no result.
     */
    override fun recognize(image: OcrImage, languageTag: String): List<RawLine>? {
        if (broken != null) return null
        // Waits 15 s longer than the polling deadline in recognizeAsync, so a slow page normally
        // fails there as PageNotRead first. With the defaults, polling gives up at 60 s and the
        // outer wait at 75 s.
        return onThread(pageTimeoutMillis + 15_000, "recognize") {
            // availability must have returned Available first. This error is neither PageNotRead
            // nor WinRtException, so onThread treats it as an engine failure and sets broken.
            if (probed !is OcrAvailability.Available) error("not probed")
            // A confined arena is tied to the worker thread and frees every buffer allocated for
            // this page when read returns.
            Arena.ofConfined().use { a -> read(image, languageTag, a) }
        }
    }

    /** Releases every COM object on the worker thread, then shuts the worker down. */
    fun close() {
        // Failure, rejection or a 5 s timeout of the teardown is swallowed, so the broken state
        // and shutdown below always happen.
        runCatching {
            executor.submit {
                // Engines are released before the statics, and both before RoUninitialize, so no
                // reference outlives the apartment.
                engines.values.forEach { WinRt.release(it) }
                engines.clear()
                WinRt.release(statics)
                statics = null
                // RoInitialize returns either of these success codes when it succeeded, and each
                // such call is balanced by one RoUninitialize. apartment is set only after a
                // non-failing RoInitialize.
                if (apartment == S_OK || apartment == S_FALSE) {
                    runCatching { WinRt.roUninitialize.invokeWithArguments() }
                }
                apartment = null
            }.get(5, TimeUnit.SECONDS)
        }
        // Set after the teardown, so every later availability or recognize call answers at once
        // without submitting to the stopped executor.
        broken = OcrAvailability.Unavailable(OcrAvailability.Reason.ENGINE_FAILED, "closed")
        executor.shutdown()
    }

    /**
     * Runs block on the worker and waits at most timeoutMillis. It returns null when the executor
     * rejects the task, the wait times out, the block fails or the caller is interrupted. For
     * "recognize", a page-level failure is rethrown to the caller instead.
     */
    private fun <T> onThread(timeoutMillis: Long, what: String, block: () -> T): T? {
        val future =
            try {
                executor.submit(Callable { block() })
            } catch (rejected: RejectedExecutionException) {
                // The executor refuses work after close's shutdown, and the caller then gets null.
                return null
            }
        return try {
            // On timeout the future is not cancelled. The block keeps running on the worker, while
            // broken stops any new work from being queued behind it.
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // A timeout switches recognition off for the rest of the session.
            broken = OcrAvailability.Unavailable(
                OcrAvailability.Reason.ENGINE_FAILED,
                "$what did not return in ${timeoutMillis} ms",
            )
            Log.w(TAG, "ocr: $what timed out; recognition is off for this session")
            null
        } catch (failed: ExecutionException) {
            // ExecutionException wraps what the block threw. Its cause is what gets classified
            // below.
            val cause = failed.cause ?: failed
            // A page that would not read fails only that page, not the engine.
            if (what == "recognize" && cause is PageNotRead) throw cause
            // Any WinRT failure during recognition counts against that page only, except this
            // HRESULT. The code itself raises it when queryInterface returns null, so a missing
            // interface disables the engine instead.
            if (what == "recognize" && cause is WinRtException &&
                cause.hresult != 0x80004002.toInt()
            ) {
                throw PageNotRead(cause.message ?: "failed")
            }
            // Anything else, including every probe failure, disables OCR for the session.
            broken = OcrAvailability.Unavailable(
                OcrAvailability.Reason.ENGINE_FAILED,
                "$what: ${cause::class.simpleName}: ${cause.message}",
            )
            Log.w(TAG, "ocr: $what failed: ${cause::class.simpleName}")
            null
        } catch (interrupted: InterruptedException) {
            // The caller stops waiting, but a block already running is not interrupted (false).
            // The thread's interrupt flag is restored for the caller.
            future.cancel(false)
            Thread.currentThread().interrupt()
            null
        }
    }

    /**
     * Thrown for a single page Windows could not read — never cached broken.
     * It does not make the next page unreadable too.
     */
    class PageNotRead(message: String) : RuntimeException(message)

    // ---- probing (executor thread) -----------------------------------------

    private fun probe(): OcrAvailability {
        // A re-probe drops the cached engines first.
        engines.values.forEach { WinRt.release(it) }
        /**
         * The engines were created from the previous statics and language list, so a refresh
         * rebuilds them on demand.
         */
        engines.clear()
        /**
         * A metadata mismatch returns before RoInitialize, so no COM call runs against a binding
         * whose vtable slots may be wrong.
         */
        verifyMetadata()?.let { return it }
        /**
         * RoInitialize runs once for the worker thread. A re-probe keeps the apartment that is
         * already open.
         */
        if (apartment == null) {
            val hr = WinRt.roInitialize.invokeWithArguments(RO_INIT_MULTITHREADED) as Int
            if (WinRt.failed(hr)) {
                return OcrAvailability.Unavailable(
                    OcrAvailability.Reason.NO_RUNTIME, "RoInitialize ${WinRt.hex(hr)}",
                )
            }
            // Keeps the exact success code, because close uses it to decide whether to call
            // RoUninitialize.
            apartment = hr
        }
        /**
         * Every out-parameter below lives in this arena and is freed when probe returns, so only
         * COM pointers (statics) outlive it.
         */
        Arena.ofConfined().use { a ->
            val staticsRef = statics ?: run {
                val activated =
                    try {
                        WinRt.activationFactory(
                            OcrWinRtBinding.RuntimeClass.OcrEngine.fullName,
                            OcrWinRtBinding.iOcrEngineStatics.iid,
                            a,
                        )
                    } catch (threw: WinRtException) {
                        // The runtime class cannot be activated on this system, which is reported
                        // as a missing runtime rather than a broken engine.
                        return OcrAvailability.Unavailable(
                            OcrAvailability.Reason.NO_RUNTIME, threw.message ?: "no OcrEngine",
                        )
                    }
                statics = activated
                activated
            }

            // Out-parameter that receives the engine's image-size limit, reported as
            // maxImageDimension.
            val maxDimension = a.allocate(ValueLayout.JAVA_INT)
            WinRt.invoke(
                staticsRef, OcrWinRtBinding.iOcrEngineStatics, "get_MaxImageDimension",
                WinRt.hr(WinRt.p), maxDimension,
            ).orThrow("get_MaxImageDimension")

            val languagesVector = a.allocate(ValueLayout.ADDRESS)
            WinRt.invoke(
                staticsRef, OcrWinRtBinding.iOcrEngineStatics, "get_AvailableRecognizerLanguages",
                WinRt.hr(WinRt.p), languagesVector,
            ).orThrow("get_AvailableRecognizerLanguages")
            // A null vector pointer after a successful call is turned into a WinRtException. Like
            // any exception thrown in probe, it reaches onThread and sets broken.
            val vector = WinRt.pointerIn(languagesVector)
                ?: throw WinRtException(0, "AvailableRecognizerLanguages (null)")
            val languages =
                try {
                    vectorItems(vector, OcrWinRtBinding.vectorOfLanguagesIid, a) { language ->
                        val tag = a.allocate(ValueLayout.ADDRESS)
                        val displayName = a.allocate(ValueLayout.ADDRESS)
                        WinRt.invoke(
                            language, OcrWinRtBinding.iLanguage, "get_LanguageTag",
                            WinRt.hr(WinRt.p), tag,
                        ).orThrow("get_LanguageTag")
                        WinRt.invoke(
                            language, OcrWinRtBinding.iLanguage, "get_DisplayName",
                            WinRt.hr(WinRt.p), displayName,
                        ).orThrow("get_DisplayName")
                        // takeHstring receives each HSTRING handle read from the out-parameters
                        // and yields the Kotlin string used for the tag and display name.
                        OcrLanguage(
                            tag = WinRt.takeHstring(tag.get(ValueLayout.ADDRESS, 0), a),
                            displayName = WinRt.takeHstring(
                                displayName.get(ValueLayout.ADDRESS, 0), a,
                            ),
                        )
                    }
                } finally {
                    // The vector is released even when reading an item throws part way.
                    WinRt.release(vector)
                }
            // Entries whose tag is blank are dropped, since a blank tag could not be passed to
            // CreateLanguage later.
            return OcrAvailability.Available(
                languages = languages.filter { it.tag.isNotBlank() },
                maxImageDimension = maxDimension.get(ValueLayout.JAVA_INT, 0),
                binding = "${OcrWinRtBinding.interfaces.sumOf { it.methods.size }} vtable slots and " +
                    "${OcrWinRtBinding.interfaces.size} IIDs match this PC's WinMetadata",
            )
        }
    }

    /**
     * Reads the WinMetadata on this machine and reports where the binding
     * disagrees with it; `null` when everything matches.
     */
    private fun verifyMetadata(): OcrAvailability.Unavailable? {
        // Checks that all metadata files exist before parsing any. Missing files point to a
        // Windows install without the runtime, not to a binding mismatch.
        val files = OcrWinRtBinding.metadataFiles(windowsDir)
        val missing = files.filterNot { it.isFile }
        if (missing.isNotEmpty()) {
            return OcrAvailability.Unavailable(
                OcrAvailability.Reason.NO_RUNTIME,
                "no ${missing.joinToString { it.name }} in ${missing.first().parent}",
            )
        }
        val metadata =
            try {
                // Any parse failure counts as a mismatch, because the binding cannot be checked
                // against metadata that cannot be read.
                WinMd.readAll(files)
            } catch (trouble: Exception) {
                return OcrAvailability.Unavailable(
                    OcrAvailability.Reason.BINDING_MISMATCH,
                    "metadata not readable: ${trouble::class.simpleName}: ${trouble.message}",
                )
            }
        val problems = OcrWinRtBinding.mismatches(metadata)
        if (problems.isEmpty()) return null
        // The full problem list goes to the log, while the reason keeps only the first three. For
        // example, five mismatches give a reason joining the first three with "; ".
        Log.w(TAG, "ocr binding does not match this PC: ${problems.joinToString("; ")}")
        return OcrAvailability.Unavailable(
            OcrAvailability.Reason.BINDING_MISMATCH, problems.take(3).joinToString("; "),
        )
    }

    // ---- recognition (executor thread) -------------------------------------

    private fun engineFor(tag: String, a: Arena): MemorySegment? {
        // containsKey is used instead of a null check, so a cached null (no engine for that
        // language) is returned without trying again.
        if (engines.containsKey(tag)) return engines[tag]
        // Without statics there is nothing to create from. This returns null without caching, and
        // read turns it into PageNotRead.
        val staticsRef = statics ?: return null
        // The Language factory is activated for every new tag and released in the outer finally.
        // Only the engine itself is cached.
        val factory =
            WinRt.activationFactory(
                OcrWinRtBinding.RuntimeClass.Language.fullName,
                OcrWinRtBinding.iLanguageFactory.iid,
                a,
            )
        val engine =
            try {
                val languageOut = a.allocate(ValueLayout.ADDRESS)
                // The HSTRING is created from the arena and deleted right after CreateLanguage,
                // whether that call succeeded or threw.
                val tagHandle = WinRt.hstring(tag, a)
                try {
                    WinRt.invoke(
                        factory, OcrWinRtBinding.iLanguageFactory, "CreateLanguage",
                        WinRt.hr(WinRt.p, WinRt.p), tagHandle, languageOut,
                    ).orThrow("CreateLanguage $tag")
                } finally {
                    WinRt.windowsDeleteString.invokeWithArguments(tagHandle)
                }
                val language = WinRt.pointerIn(languageOut)
                    ?: throw WinRtException(0, "CreateLanguage $tag (null)")
                try {
                    val engineOut = a.allocate(ValueLayout.ADDRESS)
                    WinRt.invoke(
                        staticsRef, OcrWinRtBinding.iOcrEngineStatics, "TryCreateFromLanguage",
                        WinRt.hr(WinRt.p, WinRt.p), language, engineOut,
                    ).orThrow("TryCreateFromLanguage $tag")
                    // May be null when no engine can be made for this language. That null is
                    // cached below and makes each page in this language fail as PageNotRead.
                    WinRt.pointerIn(engineOut)
                } finally {
                    // The engine needs no reference to the Language kept here, so it is released
                    // once TryCreateFromLanguage returns.
                    WinRt.release(language)
                }
            } finally {
                WinRt.release(factory)
            }
        // Cached only after every step succeeded. A throw above leaves the tag uncached, so the
        // next page tries again.
        engines[tag] = engine
        return engine
    }

    /**
     * Turns the image into a SoftwareBitmap, recognises it and converts the result into lines.
     * Each object is released in reverse order of creation, even when a later step throws.
     */
    private fun read(image: OcrImage, tag: String, a: Arena): List<RawLine> {
        val engine = engineFor(tag, a) ?: throw PageNotRead("no OCR engine for $tag")
        val bitmap = softwareBitmap(image, a)
        try {
            // Despite its name, this holds the result object that recognizeAsync fetched with
            // GetResults. recognizeAsync has already released the async operation.
            val operation = recognizeAsync(engine, bitmap, a)
            return try {
                lines(operation, a)
            } finally {
                WinRt.release(operation)
            }
        } finally {
            // Close and release the bitmap whether or not recognition succeeded.
            val closable = WinRt.queryInterface(bitmap, OcrWinRtBinding.iClosable.iid, a)
            if (closable != null) {
                runCatching {
                    WinRt.invoke(
                        closable, OcrWinRtBinding.iClosable, "Close", WinRt.hr(),
                    )
                }
                WinRt.release(closable)
            }
            WinRt.release(bitmap)
        }
    }

    private fun softwareBitmap(image: OcrImage, a: Arena): MemorySegment {
        // Copies the Kotlin byte array into native memory aligned to 16 bytes, which
        // CreateFromByteArray reads as length plus pointer.
        val bytes = a.allocate(image.bgra.size.toLong(), 16)
        MemorySegment.copy(
            image.bgra, 0, bytes, ValueLayout.JAVA_BYTE, 0, image.bgra.size,
        )

        // CryptographicBuffer wraps the native bytes as a WinRT buffer, which is the input
        // CreateCopyFromBuffer takes.
        val crypto =
            WinRt.activationFactory(
                OcrWinRtBinding.RuntimeClass.CryptographicBuffer.fullName,
                OcrWinRtBinding.iCryptographicBufferStatics.iid,
                a,
            )
        val buffer =
            try {
                val bufferOut = a.allocate(ValueLayout.ADDRESS)
                WinRt.invoke(
                    crypto, OcrWinRtBinding.iCryptographicBufferStatics, "CreateFromByteArray",
                    WinRt.hr(WinRt.i, WinRt.p, WinRt.p),
                    image.bgra.size, bytes, bufferOut,
                ).orThrow("CreateFromByteArray")
                WinRt.pointerIn(bufferOut) ?: throw WinRtException(0, "CreateFromByteArray (null)")
            } finally {
                WinRt.release(crypto)
            }
        // CreateCopyFromBuffer copies the pixels, so the buffer is released in the outer finally
        // whether or not the bitmap was created. The caller owns the returned bitmap.
        return try {
            val factory =
                WinRt.activationFactory(
                    OcrWinRtBinding.RuntimeClass.SoftwareBitmap.fullName,
                    OcrWinRtBinding.iSoftwareBitmapStatics.iid,
                    a,
                )
            try {
                val bitmapOut = a.allocate(ValueLayout.ADDRESS)
                // 87 is BitmapPixelFormat.Bgra8.
                WinRt.invoke(
                    factory, OcrWinRtBinding.iSoftwareBitmapStatics, "CreateCopyFromBuffer",
                    WinRt.hr(WinRt.p, WinRt.i, WinRt.i, WinRt.i, WinRt.p),
                    buffer, 87, image.width, image.height, bitmapOut,
                ).orThrow("CreateCopyFromBuffer")
                WinRt.pointerIn(bitmapOut) ?: throw WinRtException(0, "CreateCopyFromBuffer (null)")
            } finally {
                WinRt.release(factory)
            }
        } finally {
            WinRt.release(buffer)
        }
    }

    /**
     * Starts recognition and polls `IAsyncInfo` until it completes, fails, or
     * runs past [pageTimeoutMillis].
     */
    private fun recognizeAsync(
        engine: MemorySegment, bitmap: MemorySegment, a: Arena,
    ): MemorySegment {
        // The returned pointer is the result from GetResults and is owned by the caller. The async
        // operation and its IAsyncInfo are closed and released here on every path.
        val operationOut = a.allocate(ValueLayout.ADDRESS)
        WinRt.invoke(
            engine, OcrWinRtBinding.iOcrEngine, "RecognizeAsync",
            WinRt.hr(WinRt.p, WinRt.p), bitmap, operationOut,
        ).orThrow("RecognizeAsync")
        val operation = WinRt.pointerIn(operationOut)
            ?: throw WinRtException(0, "RecognizeAsync (null)")
        try {
            val info = WinRt.queryInterface(operation, OcrWinRtBinding.iAsyncInfo.iid, a)
                ?: throw WinRtException(0x80004002.toInt(), "IAsyncInfo")
            try {
                val status = a.allocate(ValueLayout.JAVA_INT)
                // Deadline in nanoseconds. The default 60_000 ms gives 60_000_000_000 ns, well
                // within Long.
                val deadline = System.nanoTime() + pageTimeoutMillis * 1_000_000
                // The sleep between polls doubles up to a cap: 5, 10, 20, 40, then 50 ms for every
                // later poll.
                var backoff = 5L
                while (true) {
                    WinRt.invoke(
                        info, OcrWinRtBinding.iAsyncInfo, "get_Status",
                        WinRt.hr(WinRt.p), status,
                    ).orThrow("get_Status")
                    when (status.get(ValueLayout.JAVA_INT, 0)) {
                        OcrWinRtBinding.ASYNC_STARTED -> {
                            // The deadline is checked only while the operation is still running,
                            // before the next sleep. A page can therefore overrun by up to one 50
                            // ms sleep and one status call.
                            if (System.nanoTime() > deadline) {
                                // A failed Cancel is ignored, because the page is abandoned either
                                // way.
                                runCatching {
                                    WinRt.invoke(
                                        info, OcrWinRtBinding.iAsyncInfo, "Cancel",
                                        WinRt.hr(),
                                    )
                                }
                                throw PageNotRead(
                                    "recognition took longer than $pageTimeoutMillis ms",
                                )
                            }
                            Thread.sleep(backoff)
                            backoff = (backoff * 2).coerceAtMost(50)
                        }
                        OcrWinRtBinding.ASYNC_COMPLETED -> {
                            // IAsyncInfo has no GetResults, so the same operation is queried again
                            // for the typed interface.
                            val typed =
                                WinRt.queryInterface(
                                    operation, OcrWinRtBinding.asyncOcrResultIid, a,
                                ) ?: throw WinRtException(
                                    0x80004002.toInt(), "IAsyncOperation<OcrResult>",
                                )
                            return try {
                                val resultOut = a.allocate(ValueLayout.ADDRESS)
                                WinRt.invoke(
                                    typed, OcrWinRtBinding.iAsyncOperation, "GetResults",
                                    WinRt.hr(WinRt.p), resultOut,
                                ).orThrow("GetResults")
                                WinRt.pointerIn(resultOut)
                                    ?: throw WinRtException(0, "GetResults (null)")
                            } finally {
                                WinRt.release(typed)
                            }
                        }
                        OcrWinRtBinding.ASYNC_ERROR -> {
                            val errorCode = a.allocate(ValueLayout.JAVA_INT)
                            // Its HRESULT is not checked, because the page fails below whatever
                            // the call returns.
                            WinRt.invoke(
                                info, OcrWinRtBinding.iAsyncInfo, "get_ErrorCode",
                                WinRt.hr(WinRt.p), errorCode,
                            )
                            throw PageNotRead(
                                "recognition failed: " +
                                    WinRt.hex(errorCode.get(ValueLayout.JAVA_INT, 0)),
                            )
                        }
                        else -> throw PageNotRead("recognition was cancelled")
                    }
                }
            } finally {
                // Close runs for every exit from the polling loop, including exceptions, before
                // the references are released.
                runCatching {
                    WinRt.invoke(
                        info, OcrWinRtBinding.iAsyncInfo, "Close", WinRt.hr(),
                    )
                }
                WinRt.release(info)
            }
        } finally {
            WinRt.release(operation)
        }
    }

    /**
     * Converts an OCR result into one RawLine per line through WindowsOcrLines.rawLine. A null
     * lines vector gives an empty list, and a line whose words vector is null is left out.
     */
    private fun lines(result: MemorySegment, a: Arena): List<RawLine> {
        val linesOut = a.allocate(ValueLayout.ADDRESS)
        WinRt.invoke(
            result, OcrWinRtBinding.iOcrResult, "get_Lines",
            WinRt.hr(WinRt.p), linesOut,
        ).orThrow("get_Lines")
        val vector = WinRt.pointerIn(linesOut) ?: return emptyList()
        return try {
            vectorItems(vector, OcrWinRtBinding.vectorOfLinesIid, a) { line ->
                val wordsOut = a.allocate(ValueLayout.ADDRESS)
                WinRt.invoke(
                    line, OcrWinRtBinding.iOcrLine, "get_Words",
                    WinRt.hr(WinRt.p), wordsOut,
                ).orThrow("get_Words")
                val words = WinRt.pointerIn(wordsOut) ?: return@vectorItems null
                try {
                    WindowsOcrLines.rawLine(
                        vectorItems(words, OcrWinRtBinding.vectorOfWordsIid, a) { word ->
                            val rect = a.allocate(16, 4)
                            val text = a.allocate(ValueLayout.ADDRESS)
                            WinRt.invoke(
                                word, OcrWinRtBinding.iOcrWord, "get_BoundingRect",
                                WinRt.hr(WinRt.p), rect,
                            ).orThrow("get_BoundingRect")
                            WinRt.invoke(
                                word, OcrWinRtBinding.iOcrWord, "get_Text",
                                WinRt.hr(WinRt.p), text,
                            ).orThrow("get_Text")
                            val r = WinRt.readRect(rect)
                            OcrWordBox(
                                text = WinRt.takeHstring(text.get(ValueLayout.ADDRESS, 0), a),
                                x = r[0], y = r[1], width = r[2], height = r[3],
                            )
                        },
                    )
                } finally {
                    // The words vector is released after rawLine has consumed the boxes, even when
                    // reading a word throws.
                    WinRt.release(words)
                }
            }
        } finally {
            WinRt.release(vector)
        }
    }

    /**
     * Walks an `IVectorView`. The count is bounded before anything is
     * allocated from it, and a `null` from [read] skips that item.
     */
    private fun <T> vectorItems(
        vector: MemorySegment,
        vectorIid: String,
        a: Arena,
        read: (MemorySegment) -> T?,
    ): List<T> {
        // Queries the typed view for the given element type. A missing interface throws the same
        // HRESULT that onThread treats as fatal.
        val typed = WinRt.queryInterface(vector, vectorIid, a)
            ?: throw WinRtException(0x80004002.toInt(), "IVectorView $vectorIid")
        try {
            val size = a.allocate(ValueLayout.JAVA_INT)
            WinRt.invoke(
                typed, OcrWinRtBinding.iVectorView, "get_Size",
                WinRt.hr(WinRt.p), size,
            ).orThrow("get_Size")
            val count = size.get(ValueLayout.JAVA_INT, 0)
            // Checks the native count before it sizes the ArrayList. A negative count or one above
            // MAX_ITEMS fails, so a bad value cannot force a huge allocation.
            if (count < 0 || count > MAX_ITEMS) throw WinRtException(0, "IVectorView size $count")
            val out = ArrayList<T>(count)
            for (index in 0 until count) {
                // A new out-parameter is allocated per item and stays in the arena until the
                // caller's arena closes.
                val itemOut = a.allocate(ValueLayout.ADDRESS)
                WinRt.invoke(
                    typed, OcrWinRtBinding.iVectorView, "GetAt",
                    WinRt.hr(WinRt.i, WinRt.p), index, itemOut,
                ).orThrow("GetAt $index")
                // A null item pointer is skipped without calling read.
                val item = WinRt.pointerIn(itemOut) ?: continue
                try {
                    // The item is released as soon as read returns, so read must copy out what it
                    // needs and not keep the pointer.
                    read(item)?.let(out::add)
                } finally {
                    WinRt.release(item)
                }
            }
            return out
        } finally {
            WinRt.release(typed)
        }
    }

    private companion object {
        const val TAG = "LecternOcr"

        /**
         * The upper bound vectorItems accepts from get_Size before allocating its list.
         */
        const val MAX_ITEMS = 100_000
    }
}

/*
 * Supplies OCR pages for a PDF on the desktop by rendering each page to an image and reading it
 * with a recognition engine in one script. It may read the page a second time in Japanese when the
 * chooser asks for a second opinion. Page count, visible text counts and rendering come from
 * injected functions. The companion's `over` builds these around one lazily opened document that
 * shares a mutex and a closed flag. Language tags that were actually used build up in a set read
 * under its own lock, and close() runs the injected callback.
 */
package com.bradania.desktop.ocr

import com.bradania.desktop.library.UserActivity
import com.bradania.desktop.reader.BackgroundWork
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.ocr.DisplayFrame
import com.bradania.zotero.pdf.ocr.OcrLine
import com.bradania.zotero.pdf.ocr.OcrLineAssembler
import com.bradania.zotero.pdf.ocr.OcrPage
import com.bradania.zotero.pdf.ocr.OcrPageSource
import com.bradania.zotero.pdf.ocr.OcrScript
import com.bradania.zotero.pdf.ocr.OcrScriptChooser
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DesktopOcrPageSource(
    private val pageCountOf: suspend () -> Int,
    private val textCharacters: suspend (Int) -> Int,
    private val renderer: RecognitionRenderer,
    private val file: File?,
    private val engine: TextRecognitionEngine,
    private val plan: OcrLanguagePlan,
    private val maxImageDimension: Int,
    private val onClose: () -> Unit = {},
    private val idle: suspend () -> Unit = { UserActivity.awaitPause() },
) : OcrPageSource {

    // Holds script state across pages, starting at the plan's start script; its current script
    // decides which reading each page gets first.
    private val chooser = OcrScriptChooser(plan.start)
    // Insertion-ordered, so languages lists tags in the order they were first used, each once.
    private val used = LinkedHashSet<String>()

    override val languages: List<String>
        get() = synchronized(used) { used.toList() }

    override suspend fun pageCount(): Int = pageCountOf()

    override suspend fun visibleTextCharacters(pageIndex: Int): Int = textCharacters(pageIndex)

    // Returns null when there is no file; otherwise the hash is computed on the background
    // dispatcher.
    override suspend fun contentSha1(): String? {
        val file = file ?: return null
        return withContext(BackgroundWork.dispatcher) { contentSha1OrNull(file) }
    }

    override suspend fun awaitIdle() = idle()

    override suspend fun recognize(pageIndex: Int): OcrPage {
        // Caps the long side at 2800 px, and a positive maxImageDimension can lower it further:
        // 4000 gives 2800, 1500 gives 1500, 0 gives 2800.
        val longestSide = minOf(MAX_LONG_SIDE_PX, if (maxImageDimension > 0) maxImageDimension else MAX_LONG_SIDE_PX)
        val (image, frame) = renderer.render(pageIndex, TARGET_SCALE, longestSide)
            ?: error("page $pageIndex did not render")

        val firstScript = chooser.current
        val firstLines = read(image, frame, firstScript)
        if (firstScript != OcrScript.LATIN) {
            // The Japanese opinion is only ever asked of a Latin reading.
            if (plan.latin != null) chooser.afterCjk(OcrScriptChooser.reading(firstLines))
            return OcrPage(pageIndex, firstLines)
        }

        val firstReading = OcrScriptChooser.reading(firstLines)
        // Read the page again only when the installed languages make that possible and the page invites it.
        if (plan.cjk == null || plan.latin == null || !chooser.wantsJapaneseOpinion(firstReading)) return OcrPage(pageIndex, firstLines)

        // Reuses the already rendered image and frame, so the second reading does not render the
        // page again.
        val cjkLines = read(image, frame, OcrScript.JAPANESE)
        // The Latin lines are kept unless the chooser picks Japanese.
        val chosen = chooser.pick(firstReading, OcrScriptChooser.reading(cjkLines))
        return OcrPage(pageIndex, if (chosen == OcrScript.JAPANESE) cjkLines else firstLines)
    }

    private suspend fun read(image: OcrImage, frame: DisplayFrame, script: OcrScript): List<OcrLine> {
        // Falls back from the script's own engine to Latin, then to the CJK language, and throws
        // when the plan has none.
        val language: OcrLanguage = plan.engineFor(script) ?: plan.latin ?: plan.cjk ?: error("no OCR language")
        // The blocking engine call runs on the IO dispatcher and is interruptible on cancellation;
        // a null result is turned into an error.
        val readings = runInterruptible(Dispatchers.IO) { engine.recognize(image, language.tag) }
            ?: error("the recogniser stopped")
        // A tag is recorded only after its reading succeeded.
        synchronized(used) { used += language.tag }
        return OcrLineAssembler.lines(readings, frame)
    }

    override fun close() = onClose()

    companion object {
        const val TARGET_SCALE = 2.5f

        const val MAX_LONG_SIDE_PX = 2_800

        /** Closing the source closes the document, so a recognise after close throws "closed". */
        fun over(
            file: File,
            open: suspend () -> OpenPdfDocument,
            engine: TextRecognitionEngine,
            plan: OcrLanguagePlan,
            maxImageDimension: Int,
        ): DesktopOcrPageSource {
            // These three values are shared by every closure below; the Ref cells give the lambdas
            // a mutable, captured state.
            val lock = Mutex()
            val document = Ref.ObjectRef<OpenPdfDocument?>()
            val closed = Ref.BooleanRef()

            suspend fun doc(): OpenPdfDocument = lock.withLock {
                if (closed.element) error("closed")
                document.element ?: open().also { document.element = it }
            }

            // onClose sets the closed flag, then closes and forgets any opened document.
            return DesktopOcrPageSource(
                pageCountOf = { overPageCount(lock, closed, document, open) },
                textCharacters = { overVisibleTextCount(lock, closed, document, open, it) },
                renderer = OverRecognitionRenderer(lock, closed, document, open),
                file = file,
                engine = engine,
                plan = plan,
                maxImageDimension = maxImageDimension,
                onClose = {
                    closed.element = true
                    document.element?.close()
                    document.element = null
                },
            )
        }
    }
}

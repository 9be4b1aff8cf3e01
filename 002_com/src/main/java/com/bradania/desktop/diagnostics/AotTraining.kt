/*
 * Runs a scripted, time-limited reading session on a sample PDF copied from the classpath and
 * reports the result through the exit status. main points the data directory at a temporary
 * scratch folder, calls train, deletes the folder and exits. train sets up preferences, the core
 * library, pdfium and billing, builds a ReaderState and an offscreen scene, then drives them
 * through fixed steps. Steps advance a virtual frame clock, and all waits share one wall-clock
 * deadline. Cleanup closes the scene and state, flushes paper sessions, then cancels the coroutine
 * scope.
 */
package com.bradania.desktop.diagnostics

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.PaperSessions
import com.bradania.desktop.reader.ReaderPane
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Drives the real ReaderState and ReaderPane against a bundled sample paper in an offscreen
 * [ImageComposeScene], opening, scrolling, zooming and switching modes, so that the code paths
 * taken after a paper opens get exercised.
 */
object AotTraining {
    /**
     * Two minutes (120,000 ms) shared by every wait in train, not granted to each one separately.
     */
    private const val TIMEOUT_MILLIS = 2 * 60_000L

    /** Exits with status 0 when training succeeds and 1 when it fails. */
    @JvmStatic
    fun main(args: Array<String>) {
        val started = System.currentTimeMillis()
        val scratch = Files.createTempDirectory("bradania-aot-training").toFile()
        // A data directory given by the caller is kept; otherwise data goes under scratch and is
        // removed with it.
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", File(scratch, "data").path)
        }

        // A thrown exception is printed and counts as failure, the same as train returning false.
        val ok = runCatching { train(scratch) }.onFailure { it.printStackTrace() }.getOrDefault(false)
        // Runs before exitProcess, which never returns.
        scratch.deleteRecursively()
        println("AOT training ${if (ok) "done" else "FAILED"} in ${System.currentTimeMillis() - started} ms")
        exitProcess(if (ok) 0 else 1)
    }

    internal fun train(scratch: File): Boolean {
        AppPrefs.init(DesktopPlatform.context)
        BradaniaCore.ensureLoaded()
        check(PdfiumEngine.available) { "pdfium not available" }
        PaperSessions.backendFor = { null }
        BillingStore.entitlements = Entitlements(signedIn = true)

        val pdf = File(scratch, "sample.pdf")
        // The stream is copied to a real file because OpenPaper is given a File.
        checkNotNull(AotTraining::class.java.classLoader.getResourceAsStream("sample/bert-v1.pdf")) {
            "sample paper missing"
        }.use { input -> FileOutputStream(pdf).use { input.copyTo(it) } }

        // SupervisorJob keeps one failing child coroutine from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = ReaderState(
            OpenPaper("local:aot-training", "BERT", pdf, "local-aot-training", null, null),
            scope,
        )
        // At density 1.25 the 1280x800 pixel scene is 1024x640 dp.
        val scene = ImageComposeScene(
            width = 1280,
            height = 800,
            density = Density(1.25f),
            content = { BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}, modifier = Modifier.fillMaxSize()) } },
        )

        val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
        var time = 0L

        fun frames(n: Int) {
            // Each frame moves the scene clock 16,000,000 ns (16 ms) and sleeps 4 ms of real time
            // so background work can progress. Each rendered image is closed at once.
            repeat(n) { scene.render(time).close(); time += 16_000_000L; Thread.sleep(4) }
        }
        // The condition is checked before any frame, so a condition that is already true renders
        // nothing.
        fun until(condition: () -> Boolean): Boolean {
            while (!condition()) {
                if (System.currentTimeMillis() > deadline) return false
                frames(1)
            }
            return true
        }

        return try {
            runBlocking { state.open() }
            // --- startup: wait until the first pages have rendered ---------------------------
            if (!until { (state.cache?.sizeBytes ?: 0L) > 0L }) return false

            // --- scrolling down the column ---------------------------------------------------
            for (page in 1..4) {
                // Items 1 to 4 with 10 frames each: 160 ms of scene time in total.
                state.listState.requestScrollToItem(page)
                frames(10)
            }

            // --- zoom in and back out --------------------------------------------------------
            state.zoom = 4f
            frames(40)
            state.zoom = null
            frames(10)

            // --- other mode, until reading is ready or has failed ----------------------------
            state.toggleMode()
            // The result is not checked, so reaching the deadline here still lets train return
            // true.
            until { state.readingStatus == ReaderState.ReadingStatus.Ready || state.readingStatus == ReaderState.ReadingStatus.Failed }
            frames(20)

            true
        } finally {
            // Wrapped so that a failing close does not skip the remaining cleanup.
            runCatching { scene.close() }
            state.close()
            PaperSessions.flushBlocking()
            scope.cancel()
        }
    }
}

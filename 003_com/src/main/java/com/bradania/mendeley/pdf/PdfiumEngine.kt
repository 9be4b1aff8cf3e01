/*
 * Funnels every PDFium call onto one worker, choosing between its view and background dispatchers.
 * call picks the background lane when asked, or when the coroutine context carries a background
 * PdfiumLane, and the view lane otherwise. open goes through call too, so library initialisation
 * always runs on the worker before any document opens.
 */
package com.bradania.mendeley.pdf

import com.bradania.desktop.reader.PdfiumLane
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

// The one thread pdfium runs on. Pdfium is not thread-safe, and every open document's
// page cache is touched only from pdfium work, so all calls go through here.
object PdfiumEngine {

    private val worker = PdfiumWorker("pdfium")

    // True when the bundled pdfium library loads and every required symbol binds.
    val available: Boolean get() = PdfiumNative.available

    /**
     * Initialises the library once, on the pdfium thread, before the first document opens.
     */
    private val initialised: Unit by lazy { PdfiumNative.initLibrary() }

    /**
     * Opens [file], unlocked with [password] when given. A missing or wrong password throws
     * [PdfPasswordException]; any other failure [PdfOpenException].
     */
    suspend fun open(file: File, password: String? = null): OpenPdfDocument = call {
        // Reading the lazy value runs initLibrary only on the first open.
        initialised
        OpenPdfDocument(DocumentSource.open(file, password))
    }

    /**
     * Runs [block] on the pdfium thread. [background] work, and work launched in a
     * [PdfiumLane] background context, waits behind what the user is looking at.
     */
    suspend fun <T> call(background: Boolean = false, block: () -> T): T {
        // Either the explicit flag or a background lane in the caller's context is enough. A
        // context without a PdfiumLane uses the view lane.
        val lane = background || currentCoroutineContext()[PdfiumLane]?.background == true
        return withContext(if (lane) worker.backgroundDispatcher else worker.viewDispatcher) { block() }
    }

    // Runs [block] on the pdfium thread and waits for it; inline when already there.
    fun blocking(block: () -> Unit) = worker.blocking(block)
}

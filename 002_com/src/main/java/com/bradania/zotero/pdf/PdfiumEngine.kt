/*
 * Routes PDFium work onto one worker thread with two dispatchers, a view lane and a background
 * lane; open, call and blocking all run there.
 */
package com.bradania.zotero.pdf

import com.bradania.desktop.reader.PdfiumLane
import com.bradania.mendeley.pdf.PdfiumWorker
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * The one thread PDFium runs on.
 *
 * PDFium is not thread-safe, and an open document's page cache is touched only from
 * PDFium work, so every call into [PdfiumNative] goes through [call] or [blocking].
 */
object PdfiumEngine {
    /**
     * Both lanes' dispatchers come from this single worker.
     */
    private val worker = PdfiumWorker("pdfium")

    /** `true` when the bundled PDFium library loads and every eagerly bound symbol resolves. */
    val available: Boolean
        get() = PdfiumNative.available

    /** Initialises the library once, on the PDFium thread, before the first document opens. */
    private val initialised: Unit by lazy { PdfiumNative.initLibrary() }

    /**
     * Opens [file], unlocked with [password] when given. A missing or wrong password
     * throws [PdfPasswordException]; any other failure [PdfOpenException].
     */
    suspend fun open(
        file: File,
        password: String? = null,
    ): OpenPdfDocument =
        call {
            // Reading the lazy value inside call makes initLibrary run on the PDFium thread, once,
            // before the first document is opened.
            initialised
            OpenPdfDocument(DocumentSource.open(file, password))
        }

    /**
     * Runs [block] on the PDFium thread. [background] work, and work launched in a
     * [PdfiumLane] background context, waits behind what the user is looking at.
     */
    suspend fun <T> call(
        background: Boolean = false,
        block: () -> T,
    ): T {
        // The background lane is chosen by the argument or by a PdfiumLane element in the caller's
        // context that is marked background; otherwise the view lane is used.
        val lane = background || currentCoroutineContext()[PdfiumLane]?.background == true
        return withContext(if (lane) worker.backgroundDispatcher else worker.viewDispatcher) { block() }
    }

    /** Runs [block] on the PDFium thread and waits for it; inline when already on it. */
    fun blocking(block: () -> Unit) = worker.blocking(block)
}

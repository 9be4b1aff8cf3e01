package com.bradania.desktop.companion

import android.util.Log
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NoteMarginStampsOnOpen {

    /** The opened files that are markdown notes and not themes, one per canonical path. */
    fun notes(candidates: List<File?>): List<File> =
        candidates
            .filterNotNull()
            .filter { it.isFile && NoteDocument.isMarkdown(it) && !ResearchThemes.isTheme(it) }
            .distinctBy { MarginStampNoteFiles.canonical(it) }

    /** The notes a margin stamp was indeed taken out of. An empty list means nothing happened and made no write. */
    suspend fun takeOut(
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
        notes: List<File>,
    ): List<File> {
        // Returning early with no notes skips the file reads and the stamps lookup.
        if (notes.isEmpty()) return emptyList()
        // Files are read on the IO dispatcher. A note that can't be read maps to null and is
        // skipped from here on, so it is never written.
        val texts = withContext(Dispatchers.IO) { notes.associateWith { MarginStampNoteFiles.read(it)?.text } }
        // Pages are gathered across every note, so the stamps lookup runs once for the whole set
        // rather than once per note.
        val pages = buildSet { texts.values.forEach { text -> text?.let { addAll(ThemeMarginStamps.pages(it, ThemeMarginStamps.passages(it), paper)) } } }
        if (pages.isEmpty()) return emptyList()
        // distinct() keeps an identifier shared by several pages from being downloaded twice.
        val found = MarginStampQuotation.downloadRecords(stamps(pages).values.flatten().distinct())
        if (found.isEmpty()) return emptyList()
        // The same download removes the same margin from any number of notes.
        return notes.filter { note ->
            texts[note]?.let { clean(found, paper, it) } != null &&
                MarginStampNoteFiles.cleanThrough(note) { clean(found, paper, it) } != null
        }
    }

    /**
     * Takes a margin stamp out of the notes written beside a paper; failures
     * are logged rather than thrown, cancellation excepted.
     */
    suspend fun run(
        paper: ThemeMarginStamps.Paper,
        notes: List<File>,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ) {
        if (notes.isEmpty()) return
        try {
            val cleaned = takeOut(paper, stamps, notes)
            if (cleaned.isNotEmpty()) {
                DiagnosticLog.record("notes", "margin stamp taken out of ${cleaned.size} notes beside a paper")
            }
        } catch (e: CancellationException) {
            // Cancellation has to propagate so the enclosing coroutine actually stops. Without
            // this rethrow, the general catch below would log it as a failure and swallow it.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, never its message.
            Log.w("BradaniaStamps", "notes: ${e::class.simpleName}")
            DiagnosticLog.recordFailure("notes", "margin stamps failed", e::class.simpleName ?: "")
        }
    }

    private fun clean(
        found: List<String>,
        paper: ThemeMarginStamps.Paper,
        text: String,
    ): String = ThemeMarginStamps.removing(found, text, ThemeMarginStamps.passages(text), paper) ?: text
}

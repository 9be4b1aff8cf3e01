package com.bradania.desktop.companion

import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.zotero.ThemeMarginStampResend
import com.bradania.zotero.zotero.ThemeMarginStampZoteroFlow
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import com.bradania.zotero.zotero.ThemeZoteroSend
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Entry points for cleaning theme margin stamps out of note files and resending the cleaned notes
 * to Zotero.
 */
object ThemeMarginStampsOnOpen {

    /** A cleaned note file with its text before and after cleaning. */
    data class Cleaned(val file: File, val before: String, val after: String, val success: Boolean)

    suspend fun afterCleaning(
        cleaned: List<Cleaned>,
        account: String,
        resender: (NoteDocument) -> ThemeMarginStampResend,
    ) {
        /**
         * Cleaned notes are keyed by their file, so each note is reopened by path before its
         * resend runs.
         */
        val resends = object : ThemeMarginStampZoteroFlow.Resends<Cleaned, File> {
            override fun key(cleaned: Cleaned): File = cleaned.file
            override suspend fun withResend(theme: File, work: suspend (String, ThemeMarginStampResend) -> Unit) {
                // The work runs inside withNote, so the note model is only used while the file is
                // held open.
                MarginStampNoteFiles.withNote(theme) { model -> work(model.file.absolutePath, resender(model)) }
            }
        }
        ThemeMarginStampZoteroFlow.afterCleaning(cleaned, account, resends)
    }

    /** Builds the resend for one note: how to read it, where its marks live, and how to send it. */
    fun resender(
        model: NoteDocument,
        account: String,
        referencesHeading: String? = null,
        writer: ThemeZoteroNoteWriter? = null,
        maker: ThemeZoteroSend.Maker? = null,
    ): ThemeMarginStampResend = ThemeMarginStampResend(
        { model.zoteroRead() },
        object : ThemeMarginStampResend.Marks {
            override fun get() = ResearchThemes.marginStampResend(model.file, account)
            override fun set(mark: ThemeMarginStampResend.Mark) = ResearchThemes.setMarginStampResend(model.file, account, mark)
        },
        { ThemeZoteroNotes.sync(model, referencesHeading, account, writer, maker).send() },
    )

    /**
     * Adds a note to out only when it was read, is editable, clean returned text and the write
     * succeeded; a null from clean means nothing to write.
     */
    private suspend fun CoroutineScope.cleanAndWrite(copy: File, clean: (String) -> String?, out: ArrayList<Cleaned>) {
        val note = MarginStampNoteFiles.read(copy) ?: return
        if (!note.editable) return
        val after = clean(note.text) ?: return
        // A failed write is swallowed here, and that note is left out of the cleaned list.
        val written = runCatching { NoteDocument.write(copy, note.encode(after)) }
        if (written.isSuccess) out.add(Cleaned(copy, note.text, after, success = true))
    }

    private suspend fun onTaken(
        paper: ThemeMarginStamps.Paper,
        taken: ThemeMarginStampsFlow.TakenOut<Cleaned>,
    ) {
        // Without a signed-in account nothing is resent or synced, not even the stamps that were
        // read.
        val account = ThemeZoteroSend.signedInAccountId() ?: return
        // The resend step is skipped when nothing was cleaned, but zoteroNotes still runs.
        if (taken.cleaned.isNotEmpty()) {
            afterCleaning(taken.cleaned, account) { model -> resender(model, account) }
        }
        zoteroNotes(paper, taken.stampsRead, taken.cleaned, account)
    }
}

package com.bradania.desktop.companion

import android.content.Context
import android.util.Log
import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.ai.PaperCardZoteroSend
import com.bradania.zotero.ai.ZoteroPaperCardWriter
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.MarginStampZoteroNotes
import com.bradania.zotero.zotero.ThemeMarginStampResend
import com.bradania.zotero.zotero.ThemeMarginStampZoteroFlow
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import com.bradania.zotero.zotero.ThemeZoteroSend
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNoteMarginStamps
import com.bradania.zotero.zotero.ZoteroThemeNoteWriter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry points for cleaning theme margin stamps out of note files and resending the cleaned notes
 * to Zotero.
 */
object ThemeMarginStampsOnOpen {
    /** One cleaned note: its file, its text before and after cleaning, and whether it is
     *  a `.history/` copy. */
    data class Cleaned(
        val file: File,
        override val before: String,
        override val after: String,
        override val isHistory: Boolean,
    ) : ThemeMarginStampsFlow.Cleaned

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
        ThemeMarginStampZoteroFlow.afterCleaning(resends, cleaned, account)
    }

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
        if (written.isSuccess) out.add(Cleaned(copy, note.text, after, isHistory = true))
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

    /** The account signed in to Zotero, or null when none is. */
    internal val signedInAccount: () -> String? = { ThemeZoteroSend.signedInAccountId() }

    /** A Zotero client for an account. */
    internal val zoteroOf: (String) -> ZoteroClient = { ZoteroClient(DesktopPlatform.context, it) }

    /** The theme notes to check: the Markdown files in the themes folder plus the known
     *  themes, deduped by canonical path so a theme that is both is scanned once. */
    fun themes(): List<File> {
        // listFiles gives null when the folder is missing or unreadable, and orEmpty turns that
        // into no themes.
        val inFolder = ResearchThemes.folder()
            .listFiles { file -> file.isFile && NoteDocument.isMarkdown(file) }.orEmpty().toList()
        // Known themes whose file no longer exists are dropped here. A theme listed in both places
        // is kept once, by its canonical path.
        return (inFolder + ResearchThemes.themes)
            .filter { it.isFile }
            .distinctBy(MarginStampNoteFiles::canonical)
    }

    /** The Markdown `.history/` copies kept next to every theme, hidden files skipped. */
    fun historyCopies(themes: List<File>): List<File> = themes
        .mapNotNull { it.absoluteFile.parentFile }
        .distinctBy(MarginStampNoteFiles::canonical)
        .flatMap { folder ->
            File(folder, ".history")
                .listFiles { file ->
                    file.isFile && NoteDocument.isMarkdown(file) && !file.name.startsWith(".")
                }.orEmpty().toList()
        }

    /** Takes [paper]'s margin stamps out of [themes] and their `.history` copies and
     *  returns what was cleaned. */
    suspend fun takeOut(
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
        themes: List<File> = themes(),
    ): List<Cleaned> =
        ThemeMarginStampsFlow.takingOut(FileThemes(themes), paper, stamps).cleaned

    /** Cleans [paper]'s margin stamps from the theme notes on disk; a failure is logged
     *  by its exception type. */
    suspend fun run(
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ) {
        // A failure is logged by its class name only, under the "BradaniaStamps" tag.
        ThemeMarginStampsFlow.run(
            FileThemes(themes()), paper, stamps,
            { Log.w("BradaniaStamps", "themes: ${it::class.simpleName}") },
            { taken ->
                val account = signedInAccount() ?: return@run
                zoteroNotes(paper, taken.stampsRead, taken.cleaned, account)
            },
        )
    }

    /** Removes [paper]'s stamps from the Zotero theme notes of [account]. */
    suspend fun zoteroNotes(
        paper: ThemeMarginStamps.Paper,
        found: List<String>,
        cleaned: List<Cleaned>,
        account: String,
        ledger: MarginStampZoteroNotes.Ledger = ledger(),
        themes: List<File> = themes(),
        referencesHeading: String = Strings.get("theme.references"),
        writer: ThemeZoteroNoteWriter = ZoteroThemeNoteWriter(ZoteroClient(DesktopPlatform.context, account)),
    ): List<ZoteroNoteMarginStamps.Outcome> {
        // This binds the theme list and the resend for each note to this one account and writer,
        // so every resend goes to the same client.
        val notes = ThemeNotesSource(themes, account, referencesHeading, writer)
        return ThemeMarginStampZoteroFlow.zoteroNotes(notes, paper, found, cleaned, account, ledger)
    }

    /** Cleans the paper card notes of a document of its margin stamps; does nothing when no
     *  account is signed in, and logs any failure but a cancellation. */
    suspend fun paperNotes(
        documentId: String,
        fileId: String,
        groupId: String?,
        signedIn: () -> String? = signedInAccount,
        zotero: (String) -> ZoteroClient = zoteroOf,
        stamps: suspend () -> List<String>,
    ) {
        // With no account signed in, this returns before any client, preferences or ledger is
        // touched.
        val account = signedIn() ?: return
        val context = DesktopPlatform.context
        try {
            val client = zotero(account)
            val notesKey = AccountStore.notesKeys(context, client.userId).getString(documentId, null)
            MarginStampZoteroNotes.paperNotes(
                stamps, account, fileId, groupId,
                PaperCardZoteroSend.Records.prefs(context.getSharedPreferences("paper_card_notes", Context.MODE_PRIVATE)),
                notesKey,
                ZoteroPaperCardWriter(client),
                ledger(),
            )
        } catch (e: CancellationException) {
            // A cancellation is rethrown so the coroutine still stops. Only other failures fall
            // through to the log.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, never its message.
            DiagnosticLog.record("zotero-note", "paper notes not cleaned of a margin stamp: ${e::class.simpleName}")
        }
    }

    /** The ledger of margin stamps sent to Zotero notes. */
    fun ledger(): MarginStampZoteroNotes.Ledger =
        MarginStampZoteroNotes.ledger(
            DesktopPlatform.context.getSharedPreferences("zotero_note_stamps", Context.MODE_PRIVATE)
        )

    /** The resend for a theme note: how to read it, where its marks live, and how to send it,
     *  with a writer bound to [account]'s client and a maker for the note's name. */
    fun resender(
        model: NoteDocument,
        account: String,
        referencesHeading: String = Strings.get("theme.references"),
        writer: ThemeZoteroNoteWriter = ZoteroThemeNoteWriter(ZoteroClient(DesktopPlatform.context, account)),
        maker: ThemeZoteroSend.Maker = ThemeZoteroNotes.Maker(account, model.file.nameWithoutExtension, referencesHeading),
    ) = ThemeMarginStampResend(
        { model.zoteroRead() },
        ResearchThemes.zoteroNoteRecords(model.file, account),
        object : ThemeMarginStampResend.Marks {
            // The mark is read again each time it is asked for, so it reflects the records
            // for this file and account at that moment.
            override fun get() = ResearchThemes.marginStampResend(model.file, account)
            override fun set(mark: ThemeMarginStampResend.Mark?) = ResearchThemes.setMarginStampResend(model.file, account, mark)
        },
        writer,
        maker,
        { ThemeZoteroNotes.sync(model, referencesHeading, account, writer, maker).send() },
    )

    private class FileThemes(private val themes: List<File>) : ThemeMarginStampsFlow.Themes<Cleaned> {
        private var copies: List<File> = emptyList()
        // A null map means nothing has been read yet. Inside the map, a null value marks a file
        // that could not be read.
        private var texts: Map<File, String?>? = null

        /** Reads every theme and its `.history` copies once, on IO, and keeps the texts. */
        private suspend fun read(): Map<File, String?> = texts ?: withContext(Dispatchers.IO) {
            // The copies are found inside the same read as the texts, so copies stays empty until
            // read() has run once. takeOut calls read() before it walks the copies for this
            // reason.
            copies = historyCopies(themes)
            (themes + copies).associateWith { MarginStampNoteFiles.read(it)?.text }
        }.also { texts = it }

        // Texts of unreadable files are dropped, so only files that could be read are searched for
        // stamps.
        override suspend fun texts(): List<String> = read().values.filterNotNull()

        override suspend fun takeOut(clean: (String) -> String): List<Cleaned> {
            val texts = read()
            val out = ArrayList<Cleaned>()
            // The flow hands a text back unchanged when there is nothing to take out of it.
            val taken: (String) -> String? = { text -> clean(text).takeIf { it != text } }
            for (theme in themes) {
                // The check runs clean on the cached text, and clean returns null when there is
                // nothing to take out. Themes without this paper's stamps are therefore never
                // rewritten.
                if (texts[theme]?.let(taken) != null) {
                    // cleanThrough gives null when it writes nothing. A theme only counts as
                    // cleaned when it returns a before and after pair.
                    MarginStampNoteFiles.cleanThrough(theme, clean)?.let { (before, after) ->
                        out += Cleaned(theme, before, after, false)
                    }
                }
            }
            for (copy in copies) {
                if (texts[copy]?.let(taken) != null) {
                    withContext(Dispatchers.IO) {
                        // The copy is read again from disk instead of using the cached text. The
                        // text that gets cleaned and written is whatever the file holds now.
                        val before = copy.readText()
                        // If the fresh text no longer has the stamps, this copy is skipped and not
                        // written.
                        val after = taken(before) ?: return@withContext
                        copy.writeText(after)
                        out += Cleaned(copy, before, after, true)
                    }
                }
            }
            return out
        }
    }
}

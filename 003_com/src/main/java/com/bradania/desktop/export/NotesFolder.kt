package com.bradania.desktop.export

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.desktop.cite.PaperBibliography
import com.bradania.desktop.companion.CompanionDocuments
import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.NoteText
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.platform.readBytesShared
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One Markdown file per annotated paper inside a folder the user chose. */
object NotesFolder {
    private const val TAG = "BradaniaNotesFolder"
    private const val PREFS = "desktop_notes_folder"
    private const val KEY_FOLDER = "folder"
    private const val KEY_FILE_PREFIX = "file."

    /**
     * Null when no platform context is available, for example in tests; every use then skips
     * persistence.
     */
    private val prefs: SharedPreferences? by lazy {
        runCatching { DesktopPlatform.context.getSharedPreferences(PREFS, 0) }.getOrNull()
    }

    /** How many numbered name variants are tried for one stem. */
    private const val MAX_SAME_NAME = 50

    /**
     * A stored path that no longer parses starts the feature as off instead of throwing.
     */
    var folder: Path? by mutableStateOf(
        runCatching { prefs?.getString(KEY_FOLDER, null)?.let { Path.of(it) } }.getOrNull()
    )
        private set

    /** How the last write came out: `null` means nothing to say (off, filtered, unchanged). */
    sealed interface Status {
        data class Written(val name: String) : Status
        object Unavailable : Status
        object Failed : Status
    }

    var status: Status? by mutableStateOf(null)
        private set

    /** Whether a write has already been reported to analytics. */
    @Volatile
    private var writeCounted = false

    /** Points the feature at [chosen] and starts the backfill. */
    fun choose(chosen: Path) {
        // Only an off-to-on change is reported.
        if (folder == null) Analytics.settingChanged(Analytics.Setting.NOTES_FOLDER, true)
        // The path stored here and the one held in state are both absolute and normalised, so a
        // restart restores the same folder.
        prefs?.edit()?.putString(KEY_FOLDER, chosen.toAbsolutePath().normalize().toString())?.apply()
        status = null
        folder = chosen.toAbsolutePath().normalize()
        HintCenter.featureUsed(HintId.NOTES_FOLDER)
        Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_SET, Analytics.Via.BUTTON)
        NotesFolderBackfill.start()
    }

    fun stop() {
        // Only an on-to-off change is reported.
        if (folder != null) Analytics.settingChanged(Analytics.Setting.NOTES_FOLDER, false)
        prefs?.edit()?.remove(KEY_FOLDER)?.apply()
        status = null
        folder = null
    }

    /** Drops the file names remembered for documents written under [accountId]. */
    fun forget(accountId: String) {
        val stored = prefs ?: return
        // The trailing "/" keeps one account id from matching another that only starts with it,
        // such as "a1" and "a12".
        val mine = stored.all.keys.filter { it.startsWith("$KEY_FILE_PREFIX$accountId/") }
        if (mine.isNotEmpty()) stored.edit { mine.forEach { remove(it) } }
    }

    /** Preference key for the file this document was last written to, per active account. */
    private fun fileKey(paper: OpenPaper): String =
        "$KEY_FILE_PREFIX${AccountStore.activeIdOrAnonymous}/${paper.documentId}"

    /** Whether a note file has been recorded for this document under the active account. */
    internal fun knows(paper: OpenPaper): Boolean = prefs?.getString(fileKey(paper), null) != null

    /**
     * Merge this paper's accepted highlights into its note file.
     *
     * With [createOnly], a file that already exists is left untouched and only a missing one is
     * created.
     */
    suspend fun write(
        paper: OpenPaper,
        highlights: List<StoredHighlight>,
        askMendeley: Boolean = true,
        createOnly: Boolean = false,
    ): Outcome {
        val dir = folder ?: return Outcome.OFF
        // A companion document is itself the note.
        if (paper.isCompanion) return Outcome.NOTHING_TO_WRITE
        // The recorded name is read before the lock is taken. A file recorded by a concurrent
        // write in between is found again by its region id in writeLocked.
        val known = prefs?.getString(fileKey(paper), null)
        // No highlights and no file yet: nothing to create.
        if (highlights.isEmpty() && known == null) return Outcome.NOTHING_TO_WRITE
        // A file is already recorded for this document, so there is nothing to create.
        if (createOnly && known != null) return Outcome.UNCHANGED
        // Make sure bibliographic details are present before the note is built.
        if (askMendeley && !paper.isLocal && BillingStore.entitlements.isUnlocked()) {
            PaperBibliography.ensure(paper)
        }
        // The document's own label convention, the way the Markdown would cite it.
        val labels = runCatching { PageLabels.of(paper.file) }.getOrDefault(PageLabels.NONE)

        val facts = NotesExport.Paper.of(paper)
        val body = NotesExport(highlights, facts, labels).markdown()
        val hint = Strings["notesFolder.marker"]

        // The mutex serialises writes so that two papers resolving to the same stem cannot both
        // claim one free name. Building the note happens outside the lock, and only the file work
        // runs on the IO dispatcher.
        return lock.withLock {
            try {
                val (outcome, name) = withContext(Dispatchers.IO) {
                    writeLocked(dir, paper, known, facts, body, hint, highlights.isEmpty(), createOnly)
                }
                when (outcome) {
                    Outcome.WRITTEN -> {
                        status = Status.Written(name.orEmpty())
                        // Only the first successful write since the process started is counted;
                        // the flag is not reset by stop or choose.
                        if (!writeCounted) {
                            writeCounted = true
                            Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_WRITE)
                        }
                    }
                    Outcome.UNAVAILABLE -> status = Status.Unavailable
                    Outcome.FAILED -> status = Status.Failed
                    // Nothing to report: keep a previous write's result visible.
                    else -> if (status !is Status.Written) status = null
                }
                outcome
            } catch (e: CancellationException) {
                // Structured concurrency: swallowing this leaves the job believing it was never asked
                // to stop.
                throw e
            } catch (e: Exception) {
                // Failures are reported through [status] instead of thrown.
                Log.w(TAG, "note not written: ${e::class.simpleName}")
                status = Status.Failed
                Outcome.FAILED
            }
        }
    }

    private val lock = Mutex()

    private suspend fun writeLocked(
        dir: Path,
        paper: OpenPaper,
        known: String?,
        facts: NotesExport.Paper,
        body: String,
        hint: String,
        empty: Boolean,
        createOnly: Boolean = false,
    ): Pair<Outcome, String?> {
        // The folder is not recreated: a missing folder is reported as unavailable.
        if (!Files.isDirectory(dir)) return Outcome.UNAVAILABLE to null
        val id = regionId(paper)

        // The file this document wrote to before, if its region still carries this document's id.
        var file: File? = known
            ?.let { File(dir.toFile(), it) }
            ?.takeIf { it.isFile && regionIdOf(it) == id }

        // Names derive from the cite key or title; the first free or already-ours numbered variant
        // is used.
        val stem = NotesExport.safeName(facts.citationKey ?: paper.title)
        if (file == null) {
            // Nothing to clean up: this document has no file and no annotations.
            if (empty) return Outcome.NOTHING_TO_WRITE to null
            // A numbered name is taken only if it is free or its region already carries this
            // document's id, so a note belonging to another paper is never overwritten. When all
            // 50 names are taken by others, the write fails.
            file = candidates(dir.toFile(), stem).firstOrNull { !it.exists() || regionIdOf(it) == id }
                ?: return Outcome.FAILED to null
            // With [createOnly], an existing file is only recorded, never written into.
            if (createOnly && file.exists()) {
                // An existing file is adopted by recording its name only. Its contents, including
                // the region of a numbered variant that is already ours, are left as they were.
                prefs?.edit()?.putString(fileKey(paper), file.name)?.apply()
                return Outcome.UNCHANGED to file.name
            }
        } else {
            // A file whose name no longer fits the stem is moved to a free matching name, unless
            // it is open as a document.
            val mine = file
            if (!isNamed(mine, stem) && CompanionDocuments.held(mine) == null) {
                val renamed = candidates(dir.toFile(), stem)
                    .firstOrNull { !it.exists() }
                    ?.let { if (runCatching { Files.move(mine.toPath(), it.toPath()) }.isSuccess) it else null }
                if (renamed != null) file = renamed
            }
        }

        // Save any open, unsaved copy of the file before reading it.
        (CompanionDocuments.held(file) as? NoteDocument)?.save()

        // Reading happens after the save above, so the merge starts from what the open document
        // last held rather than an older copy on disk.
        val existing = if (file.isFile) NoteText.decode(file.readBytesShared()) else null
        // A file that cannot be edited is not written into.
        if (existing != null && !existing.editable) return Outcome.FAILED to null
        val updated = NotesRegion.merged(existing?.text, id, hint, body, frontMatter(facts))
            ?: return Outcome.FAILED to null
        // Remember the file for this document under the active account.
        prefs?.edit()?.putString(fileKey(paper), file.name)?.apply()

        // The file name is recorded even when the text is unchanged, so a file found by its region
        // id is remembered for the next write.
        if (updated == existing?.text) return Outcome.UNCHANGED to file.name
        // Keep the existing file's encoding.
        NoteDocument.write(file, (existing ?: NoteText("")).encode(updated))
        return Outcome.WRITTEN to file.name
    }

    /**
     * The filenames this document may use, most likely first: `Author-2016.md`, then
     * `Author-2016-2.md` … up to [MAX_SAME_NAME].
     */
    private fun candidates(dir: File, stem: String): Sequence<File> = (1..MAX_SAME_NAME).asSequence().map { i ->
        File(dir, if (i == 1) "$stem.md" else "$stem-$i.md")
    }

    /** `Author-2016.md` or `Author-2016-7.md` -- anything else was renamed by hand. */
    private fun isNamed(file: File, stem: String): Boolean = file.name == "$stem.md" || Regex("${Regex.escape(stem)}-\\d+\\.md").matches(file.name)

    /** The document id reduced to characters that are safe in a region marker. */
    private fun regionId(paper: OpenPaper): String = paper.documentId.replace(Regex("[^A-Za-z0-9._:-]"), "_").replace("--", "__")

    /**
     * Any file that cannot be read or decoded counts as carrying no region id, so it is never
     * taken as this document's file.
     */
    private fun regionIdOf(file: File): String? = runCatching { NotesRegion.idOf(NoteText.decode(file.readBytesShared()).text) }.getOrNull()

    /** YAML front matter with the paper's title, authors, year, cite key and DOI. */
    internal fun frontMatter(paper: NotesExport.Paper): String = buildString {
        append("---\n")
        append("title: ${yamlQuote(paper.title)}\n")
        // An empty author list omits the key rather than writing "authors: []".
        if (paper.authors.isNotEmpty()) append("authors: [${paper.authors.joinToString(", ") { yamlQuote(it) }}]\n")
        paper.year?.let { append("year: $it\n") }
        paper.citationKey?.let { append("citekey: ${yamlQuote(it)}\n") }
        paper.doi?.let { append("doi: ${yamlQuote(it)}\n") }
        append("---\n\n")
    }

    /** Double-quoted YAML string with backslashes and quotes escaped and whitespace collapsed. */
    private fun yamlQuote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace(Regex("\\s+"), " ").trim() + "\""

    internal fun setForTests(chosen: Path?) {
        status = null
        folder = chosen
    }

    enum class Outcome { OFF, NOTHING_TO_WRITE, UNCHANGED, WRITTEN, UNAVAILABLE, FAILED }

    const val QUIET_MILLIS = 2000L
}

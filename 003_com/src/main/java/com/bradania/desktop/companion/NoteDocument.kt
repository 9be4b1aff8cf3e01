package com.bradania.desktop.companion

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.readBytesShared
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One open note: its text, its sync state, and the file it lives in.
 *
 *  - Saves write through a temp file plus an atomic replace, falling back to a direct write.
 *  - On save we re-check the file against what was last read: if someone else changed it, the
 *    note is marked conflicted instead of clobbering their work. Our unsaved text stays in
 *    memory, so Reload or Keep mine are still possible.
 *  - An external change arriving while we hold unsaved work is adopted only when the incoming text
 *    already equals our draft; anything else is the same conflict, not a silent deletion.
 *  - Polling drives refresh.
 */
class NoteDocument(
    override val file: File,
    private val scope: CoroutineScope,
    private val saveDelayMillis: Long = SAVE_DELAY_MILLIS,
) : CompanionDocument {
    enum class Status { LOADING, SAVED, UNSAVED, SAVE_FAILED, CONFLICT, LOAD_FAILED }

    var text by mutableStateOf("")
        private set
    var status by mutableStateOf(Status.LOADING)
        private set

    /** Bumped whenever text is replaced from disk (the first load included), so listeners can
     *  tell a load apart from in-editor typing without diffing text. */
    var loads by mutableStateOf(0)
        private set

    /** False when the note as read may not be written back. */
    var editable by mutableStateOf(true)
        private set

    /** Bumped for every append. Read [lastAppendAtEnd] to say how the block landed. */
    var appends by mutableStateOf(0)
        private set

    /** Whether the last append went to the end of the document (always true for an unknown
     *  section). */
    var lastAppendAtEnd: Boolean = true
        private set

    /**
     * Append a block as a complete paragraph. With a section title, the text lands at the end of
     * that section. Unknown sections append at the end of the document.
     */
    fun append(block: String, section: String? = null): Appended {
        when (status) {
            Status.LOADING, Status.LOAD_FAILED -> return Appended.NOT_LOADED
            else -> Unit
        }
        if (!editable) return Appended.READ_ONLY
        if (status == Status.CONFLICT) return Appended.CONFLICT
        // Null when there is no section, or when no section has that title. In both cases the
        // block goes to the end of the document.
        val anchored = section?.let { title ->
            val outline = NoteOutline.parse(text)
            outline.sectionTitled(title)?.let { outline.appendToSection(it.id, block) }
        }
        if (anchored != null) {
            lastAppendAtEnd = false
            edit(anchored)
        } else {
            lastAppendAtEnd = true
            // An empty or whitespace-only note gets no blank-line separator. For example, "a\n\n "
            // plus "b\n" becomes "a\n\nb\n".
            val separator = if (text.trimEnd('\n', ' ', '\t').isEmpty()) "" else "\n\n"
            val appended = text.trimEnd('\n', ' ', '\t') + separator + block.trimEnd('\n') + "\n"
            edit(appended)
        }
        // Counted after edit(), so listeners that see the bump can read the new text. An append
        // whose text equals the current text still counts.
        appends++
        return Appended.DONE
    }

    enum class Appended { DONE, NOT_LOADED, READ_ONLY, CONFLICT }

    /** Which view of the note is shown. */
    var view by mutableStateOf(View.TEXT)

    /** The line holding the editor caret; null until it is set. */
    var caretLine by mutableStateOf<Int?>(null)

    /** Per-section collapsed state for the outline. Session state: not persisted. */
    val collapsed = mutableStateMapOf<String, Boolean>()

    /** A conflict the user never resolved, preserved as a sibling .bradania-* file at quit.
     *  Null when nothing was rescued. */
    var conflictCopy: File? = null
        private set

    /** Scroll position (anchor plus offset) kept so a view can be restored at the same point. */
    override var scrollAnchor: Int = 0
    override var scrollOffset: Int = 0

    enum class View { TEXT, OUTLINE }

    val isMarkdown: Boolean get() = Companion.isMarkdown(file)

    /** Serialises poll, reload, save and the conflict rescue at quit. */
    private val lock = Mutex()
    internal var format = NoteText("")
    @Volatile private var diskText: String? = null
    private var diskStamp: FileStamp? = null
    private var saveJob: Job? = null

    override val hasUnsavedWork: Boolean get() = diskText?.let { it != text } == true

    /**
     * The place the text view shows at scroll [position], as the workspace keeps it for the pane
     * (restored into [scrollAnchor] when the note is shown again).
     */
    fun revealedAt(position: Int): Int = position.coerceAtLeast(0)

    /** Called by the editor on every change. Replaces [text] and schedules an autosave, unless
     *  the note is conflicted, in which case the text is kept but not saved. */
    fun edit(newText: String) {
        // Read-only notes and notes that are not loaded ignore edits, so text always matches
        // something that can be saved.
        if (!editable) return
        when (status) {
            Status.LOADING, Status.LOAD_FAILED -> return
            else -> Unit
        }
        if (newText == text) return
        text = newText
        // While conflicted the draft is kept but no autosave is scheduled. Only keepMine or a
        // reload moves it forward.
        if (status != Status.CONFLICT) {
            status = Status.UNSAVED
            saveJob?.cancel()
            // Each edit restarts the delay, so a burst of typing leads to a single save
            // saveDelayMillis after the last keystroke.
            saveJob = scope.launch {
                delay(saveDelayMillis)
                save()
            }
        }
    }

    /** Read from disk, or become conflicted when our draft differs from the new text. */
    suspend fun poll(): Unit = lock.withLock {
        val fetchedStamp = withContext(Dispatchers.IO) { FileStamp.of(file) }
        // A missing or unreadable file leaves the buffer untouched. Only a note that never loaded
        // is marked LOAD_FAILED.
        if (fetchedStamp == null) {
            // No stamp: keep the buffer as it is.
            if (status == Status.LOADING) status = Status.LOAD_FAILED
            return
        }
        // An unchanged stamp normally means nothing to do, but after a failed load the read is
        // retried even when the stamp matches.
        if (fetchedStamp == diskStamp && status != Status.LOAD_FAILED) return
        val fetched = withContext(Dispatchers.IO) {
            runCatching { NoteText.decode(file.readBytesShared()) }
        }.getOrElse { e ->
            Log.i(TAG, "note not read: ${e::class.simpleName}")
            // A read failure after a good load keeps the current status and text, so a passing
            // error does not discard anything.
            if (diskText == null) status = Status.LOAD_FAILED
            return
        }
        val first = diskText == null
        when {
            // The first read, or a read with no draft pending, simply replaces the buffer. There
            // is nothing of ours to lose.
            first || !hasUnsavedWork -> adopt(fetched, fetchedStamp)
            fetched.text == text -> {
                // Someone else wrote exactly what we're holding. We are now synchronised, not
                // conflicted; cancel any autosave that would repeat an identical write.
                saveJob?.cancel()
                // Keeps the decoded format (encoding, line endings and similar) with an empty
                // body, so later saves encode our text the way the file was read.
                format = fetched.copy("")
                diskText = fetched.text
                diskStamp = fetchedStamp
                status = Status.SAVED
            }
            // Our draft differs from disk, but the file still holds the text we last read. Only
            // the stamp is updated, and the pending autosave still writes the draft.
            fetched.text == diskText -> {
                // Our draft changed, the file's text did not: only the stamp moved.
                format = fetched.copy("")
                diskStamp = fetchedStamp
            }
            else -> {
                // A foreign change with unsaved work: freeze. Autosave must not contend for the
                // new stamp; only Reload / Keep mine resolve this.
                saveJob?.cancel()
                status = Status.CONFLICT
            }
        }
    }

    private fun adopt(fetched: NoteText, fetchedStamp: FileStamp) {
        format = fetched.copy("")
        editable = fetched.editable
        diskText = fetched.text
        diskStamp = fetchedStamp
        // loads is bumped on the first load even when the file is empty and text is already "", so
        // listeners always see one load.
        if (text != fetched.text || loads == 0) {
            text = fetched.text
            loads++
        }
        status = Status.SAVED
    }

    /** Discard the draft and re-read. */
    suspend fun reloadFromDisk() {
        // Clearing the disk state makes the following poll take the first-load branch, which
        // overwrites the draft.
        lock.withLock {
            saveJob?.cancel()
            forgetDisk()
        }
        // poll takes the lock itself, so it is called after the lock is released. Mutex is not
        // reentrant.
        poll()
    }

    /** Overwrite the disk with our draft, even when conflicted. */
    suspend fun keepMine(): Unit = save(force = true)

    /** Manual / autosave. Never touches disk when [status] is [Status.CONFLICT] unless forced. */
    suspend fun save(force: Boolean = false): Unit = lock.withLock {
        if (!editable) return
        // This also returns before the first load, because diskText is null then, so an empty
        // buffer never overwrites the file.
        if (!hasUnsavedWork) return
        if (status == Status.CONFLICT && !force) return
        val snapshot = text
        val writeResult = withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                val nowStamp = FileStamp.of(file)
                // The file changed to text that is neither our last read nor our draft.
                val foreign = !force && nowStamp != null && nowStamp != diskStamp &&
                    NoteText.decode(file.readBytesShared()).text.let { it != diskText && it != snapshot }
                if (foreign) {
                    null
                } else {
                    Companion.write(file, format.encode(snapshot))
                    FileStamp.of(file)
                }
            }
        }
        writeResult.onSuccess { stamp ->
            if (stamp == null) {
                status = Status.CONFLICT
            } else {
                diskText = snapshot
                diskStamp = stamp
                // Typing can continue while the write runs off the lock's caller. If text moved on
                // since the snapshot, the note stays UNSAVED, and the autosave that edit scheduled
                // will write the rest.
                status = if (text == snapshot) Status.SAVED else Status.UNSAVED
            }
        }
        writeResult.onFailure { error ->
            Log.w(TAG, "note not saved: ${error::class.simpleName}")
            status = Status.SAVE_FAILED
        }
    }

    override suspend fun flush(appClosing: Boolean) {
        // Cancelled first so that a pending autosave cannot race with this final save or with the
        // conflict copy.
        saveJob?.cancel()
        if (status == Status.CONFLICT) {
            // A conflict is only resolved by the user, except at quit, where the draft is
            // preserved as a sibling copy instead of being written over the file.
            if (!appClosing) return
            lock.withLock {
                val snapshot = text
                val copy = conflictCopyFile()
                val wrote = withContext(Dispatchers.IO) {
                    runCatching { Companion.write(copy, format.encode(snapshot)) }.isSuccess
                }
                if (wrote) {
                    conflictCopy = copy
                    Log.i(TAG, "unsettled conflict kept as a copy")
                    // Once the copy exists, the state is reset to LOADING so that no later save
                    // can push the draft over the file.
                    forgetDisk()
                }
            }
            return
        }
        save()
    }

    private fun conflictCopyFile(): File {
        // The timestamp is to the second, so two rescues in the same second share one name.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val extension = file.extension.let { if (it.isEmpty()) "" else ".$it" }
        return File(file.parentFile, "${file.nameWithoutExtension}.bradania-$stamp$extension")
    }

    private fun forgetDisk() {
        diskText = null
        diskStamp = null
        status = Status.LOADING
    }

    companion object {
        const val SAVE_DELAY_MILLIS = 800L

        private const val TAG = "BradaniaCompanion"

        fun isMarkdown(file: File): Boolean = file.extension.lowercase() in setOf("md", "markdown")

        /** Writes through a hidden temp file next to the real target, falling back to a direct
         *  write when staging or the atomic replace fails. */
        internal fun write(target: File, bytes: ByteArray) {
            // Resolving symlinks lets the atomic replace swap the link's target rather than the
            // link itself. If resolving fails, the plain absolute path is used.
            val real = runCatching { target.toPath().toRealPath().toFile() }.getOrDefault(target.absoluteFile)
            val temp = File(real.parentFile, ".${real.name}.bradania-tmp")
            val staged = runCatching { Files.write(temp.toPath(), bytes) }.isSuccess
            if (staged && AtomicFiles.replace(temp, real)) return
            // A partly written temp file is removed. The direct write then goes straight to the
            // target and may throw, which callers turn into SAVE_FAILED.
            temp.delete()
            Files.write(real.toPath(), bytes)
        }
    }
}

/*
 * Keeps a read-only preview of one file up to date. poll takes the mutex and compares the file's
 * stamp with the stamp of the bytes on screen and with the stamp of the last failed parse. Only a
 * new stamp leads to a read and parse on the IO dispatcher. Results land in Compose state that the
 * UI observes, while the volatile counters and pollStep only feed diagnostics. unlock stores a
 * password under the same mutex and clears both stamps, so the poll it then runs must read the
 * file again.
 */
package com.bradania.desktop.companion

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.readBytesShared
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.Volatile

/**
 * One document shown read-only in the companion's preview pane. Each poll checks the file's
 * stamp and re-reads and re-parses the file only when its bytes have changed.
 */
class DocumentPreview(override val file: File) : CompanionDocument {
    /**
     * LOADING lasts until a poll reaches a verdict; a null stamp gives MISSING, a render or an
     * unchanged stamp gives CURRENT, a password failure gives PROTECTED, and any other failure
     * gives UNREADABLE.
     */
    enum class State { LOADING, CURRENT, MISSING, UNREADABLE, PROTECTED }

    /**
     * A file whose format DocumentFormat.of does not recognise is parsed as DOCX.
     */
    val format: DocumentFormat = DocumentFormat.of(file) ?: DocumentFormat.DOCX

    /**
     * A failed poll never clears this, so the last good render stays on screen beside the new
     * state.
     */
    var document: RichDocument? by mutableStateOf(null)
        private set
    var state: State by mutableStateOf(State.LOADING)
        private set
    var updatedAtMillis: Long? by mutableStateOf(null)
        private set

    /** How many times a fresh [document] has been produced. */
    var renders: Int by mutableStateOf(0)
        private set

    /**
     * Copied from the PasswordRequiredException on a locked file, and reset by the next successful
     * render.
     */
    var wrongPassword: Boolean by mutableStateOf(false)
        private set
    /** A retry with the password the user typed is in flight. */
    var unlocking: Boolean by mutableStateOf(false)
        private set

    /** The password handed to the parser on the next read, set by [unlock]. */
    @Volatile private var password: String? = null

    // --- values below are reported by [diagnostics] ---

    /** Polls that have started. */
    @Volatile var pollsStarted: Int = 0
        private set

    /** Polls that have ended, normally or with an exception. */
    @Volatile var pollsFinished: Int = 0
        private set

    /** Where the poll is right now, as a readable note. */
    @Volatile var pollStep: String = "never polled"
        private set

    /** Wall-clock cost of the last parse in milliseconds; -1 before the first one. */
    @Volatile var lastParseMillis: Long = -1
        private set

    /**
     * Serialises pollLocked with unlock's reset, so password, shown and failedParse never change
     * halfway through a poll.
     */
    private val lock = Mutex()

    /** Identity of the bytes [document] was rendered from. */
    private var shown: FileStamp? = null

    /** Stamp of bytes that refused to parse, so a broken save is not re-read on every poll. */
    private var failedParse: FileStamp? = null

    /** Scroll position of the pane. */
    override var scrollAnchor: Int = 0
    override var scrollOffset: Int = 0

    /** A preview has no edits, so nothing can be lost by closing the window. */
    override val hasUnsavedWork: Boolean get() = false
    override suspend fun flush(appClosing: Boolean) {}

    /** A one-line dump of the preview's state, for troubleshooting. */
    val diagnostics: String
        get() = "state=$state renders=$renders document=${document != null} " +
            "polls=$pollsStarted/$pollsFinished step=\"$pollStep\" lastParseMillis=$lastParseMillis " +
            "wrongPassword=$wrongPassword unlocking=$unlocking lockHeld=${lock.isLocked} " +
            "file=${file.path} exists=${file.exists()} length=${file.length()} " +
            "stamp=${FileStamp.of(file)} shown=$shown failedParse=$failedParse"

    /**
     * Stores the password the user typed and polls again with it; [unlocking] is true while
     * that poll runs.
     */
    suspend fun unlock(typed: String) {
        lock.withLock {
            password = typed
            // Both stamps are cleared because the locked file's stamp is still in failedParse;
            // without this, the retry would stop at the same-bytes check and never use the typed
            // password.
            shown = null
            failedParse = null
            unlocking = true
        }
        try {
            // Called after withLock has released the mutex, because kotlinx Mutex is not reentrant
            // and poll takes it again.
            poll()
        } finally {
            // Cleared in finally so the flag drops even when the poll throws or is cancelled.
            unlocking = false
        }
    }

    /** Reads, parses and publishes — but only once per change of our bytes, and never twice at once. */
    suspend fun poll() {
        // Counted before waiting for the lock, so started minus finished counts polls that are
        // queued or running.
        pollsStarted++
        pollStep = "waiting for the lock"
        try {
            lock.withLock {
                pollLocked()
            }
        } finally {
            pollsFinished++
        }
    }

    private suspend fun pollLocked() {
        pollStep = "reading the stamp"
        val fileStamp = withContext(Dispatchers.IO) { FileStamp.of(file) }
        if (fileStamp == null) { pollStep = "the file is missing"; state = State.MISSING; return }
        if (fileStamp == shown) { pollStep = "unchanged"; state = State.CURRENT; return }
        val tried = password
        // Bytes that already failed to parse are not parsed again.
        if (fileStamp == failedParse) { pollStep = "same bytes as the last failure"; return }
        // Reached only for a stamp that was neither shown nor failed; the same-bytes return above
        // leaves state as the earlier failure set it.
        pollStep = "reading and parsing"
        val parsed = withContext(Dispatchers.IO) {
            runCatching {
                val begun = System.nanoTime()
                val bytes = file.readBytesShared()
                // Stamp taken right after the read, to tell whether the file moved meanwhile.
                val after = FileStamp.of(file)
                try {
                    format.parse(bytes, tried) to after
                } finally {
                    // Covers the read and the parse, and is set in finally so failures are timed
                    // too; 2_700_000 ns becomes 2 ms by integer division.
                    lastParseMillis = (System.nanoTime() - begun) / 1_000_000
                }
            }
        }
        pollStep = "back from the parse"
        parsed
            .onSuccess { (doc, after) ->
                document = doc
                // The stamp is only remembered if the file did not change while it was read.
                shown = fileStamp.takeIf { after == fileStamp }
                failedParse = null
                // Taken from the stamp read before the bytes, not from the after stamp.
                updatedAtMillis = fileStamp.modifiedMillis
                // Counts every successful parse, including one whose stamp was not kept because
                // the file moved during the read.
                renders++
                wrongPassword = false
                state = State.CURRENT
                pollStep = "rendered"
            }
            .onFailure { e ->
                pollStep = "failed: ${e::class.simpleName}"
                // Only the exception's class name is logged, never its message.
                Log.i(TAG, "preview not refreshed: ${e::class.simpleName}")
                // Only the two known exceptions record failedParse; any other error, such as a
                // failed read, leaves the stamp free so the next poll tries again.
                when (e) {
                    is PasswordRequiredException -> {
                        // Forget the password that failed, unless another one was set meanwhile.
                        if (password == tried) password = null
                        wrongPassword = e.wrongPassword
                        // Blocks further attempts on these bytes until unlock clears the stamp or
                        // the file changes.
                        failedParse = fileStamp
                        state = State.PROTECTED
                    }
                    is UnreadableDocumentException -> {
                        failedParse = fileStamp
                        state = State.UNREADABLE
                    }
                    else -> state = State.UNREADABLE
                }
            }
    }

    private companion object {
        /**
         * Tag for the Log.i line written when a refresh fails.
         */
        const val TAG = "BradaniaCompanion"
    }
}

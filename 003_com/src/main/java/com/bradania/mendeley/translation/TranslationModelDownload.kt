package com.bradania.mendeley.translation

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads, verifies and installs a single translation model, and removes it again.
 *
 * The download is written to a `.part` file next to the target. A partial that survives a cancel or
 * a failure is resumed with a `Range` request on the next [start]. Once complete, its size (and its
 * SHA-256, when the catalogue has one) is checked before it replaces the installed model.
 */
class TranslationModelDownload(
    val model: TranslationModel,
    private val directory: () -> File,
    private val freeSpace: (File) -> Long,
    private val releaseEngine: () -> Unit,
    private val modelChanged: () -> Unit,
    private val setChanging: (Boolean) -> Unit,
    private val afterInstall: () -> Unit,
    private val schedule: () -> Unit = {},
    private val http: OkHttpClient = defaultClient,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    sealed interface State {
        data object Absent : State

        /** [done] bytes are kept in the partial file; [start] resumes from them. */
        data class Paused(val done: Long, val total: Long) : State

        data class Downloading(val done: Long, val total: Long) : State

        data class Verifying(val done: Long, val total: Long) : State

        data object Installed : State

        data class Failed(
            val reason: Reason,
            val done: Long = 0L,
            val total: Long = 0L,
            /** Bytes required for the download, including [SPACE_MARGIN]. */
            val needed: Long = 0L,
            val available: Long = 0L,
            /** HTTP status of a refused reply, or 0. */
            val httpStatus: Int = 0,
        ) : State
    }

    enum class Reason { NETWORK, SPACE, CORRUPT, DISK }

    var state: State by mutableStateOf(initialState())
        private set

    /** True while [remove] is deleting the model files. */
    var removing: Boolean by mutableStateOf(false)
        private set

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    @Volatile private var job: Job? = null

    /** So [cancel] can abort the running request instead of waiting for the current read to return. */
    @Volatile private var call: Call? = null

    private val lock = Any()

    private val part get() = File(directory(), "${model.fileName}.part")
    private val target get() = File(directory(), model.fileName)

    val active: Boolean get() = job?.isActive == true

    private fun initialState(): State = when {
        target.isFile -> State.Installed
        // The total is the catalogue estimate, since the real length is only known from a reply.
        part.isFile && part.length() > 0L -> State.Paused(part.length(), model.approximateBytes)
        else -> State.Absent
    }

    /** Only the current, still active job may change the state. */
    private fun publish(owner: Job, next: State) {
        synchronized(lock) {
            // A cancelled or replaced job is ignored, so a late write from an old run can never
            // overwrite Paused, Absent or a newer download's state.
            if (job === owner && owner.isActive) state = next
        }
    }

    fun refresh() {
        if (job?.isActive == true || removing) return
        state = initialState()
    }

    fun start() {
        synchronized(lock) {
            if (job?.isActive == true || removing || state is State.Installed) return
            val total = model.approximateBytes
            val have = if (part.isFile) part.length() else 0L
            state = State.Downloading(have, total)
            // Launched lazily so the job is stored in `job` before its body runs; otherwise an
            // early `publish` could compare against a stale `job` and drop the update.
            job = scope.launch(start = CoroutineStart.LAZY) { run(total, coroutineContext.job) }.also {
                it.start()
            }
        }
        schedule()
    }

    fun cancel() {
        synchronized(lock) {
            val running = job?.takeIf { it.isActive } ?: return
            running.cancel()
            job = null
            // The state is read after the job is cancelled, so Paused shows the bytes on disk at
            // that moment; for example, 30 MB kept gives Paused(30 MB, approximateBytes).
            val done = part.length()
            state = if (done > 0L) State.Paused(done, model.approximateBytes) else State.Absent
        }
        // Runs outside the lock; cancelling the call makes a blocked `read` or `execute` throw, so
        // the coroutine ends without waiting for the next buffer.
        call?.cancel()
    }

    suspend fun join() {
        job?.join()
    }

    /** Runs [remove] off the calling thread and reports whether the files are gone. */
    fun removeAsync(onDone: (Boolean) -> Unit = {}) {
        // Only a quick check; two calls made at nearly the same moment can both launch `remove`.
        if (removing) return
        scope.launch { onDone(remove()) }
    }

    /**
     * Cancels any download, releases the engine and deletes the model and its partial file, retrying
     * a few times. Blocks, so it must not be called from the main thread; see [removeAsync].
     *
     * @return true if both files are gone.
     */
    fun remove(): Boolean {
        cancel()
        // Set after `cancel`, so `start` and `refresh` stay out until the finally block clears it.
        removing = true
        setChanging(true)
        try {
            // A failed release is only logged; the delete still runs and may be retried below.
            runCatching { releaseEngine() }.onFailure {
                logw("engine release failed: ${it.message}")
            }
            var gone = false
            for (attempt in 0 until DELETE_ATTEMPTS) {
                // A file that is already missing counts as gone, so repeated calls succeed.
                gone = (!target.exists() || target.delete()) && (!part.exists() || part.delete())
                if (gone) break
                Thread.sleep(DELETE_RETRY_MILLIS)
            }
            synchronized(lock) {
                // Not checked with `publish`: `cancel` has already cleared `job`, and this
                // reflects the files on disk.
                state = if (gone) State.Absent else State.Installed
            }
            if (gone) {
                logi("model removed")
            } else {
                logw("model file would not go")
            }
            return gone
        } finally {
            setChanging(false)
            removing = false
            modelChanged()
        }
    }

    private suspend fun run(total: Long, owner: Job) {
        val dir = directory()
        dir.mkdirs()
        try {
            try {
                var have = if (part.isFile) part.length() else 0L

                // A partial larger than the catalogue's size cannot be resumed.
                if (have > total) {
                    // Deleted only when it is larger than the catalogue size; a partial of exactly
                    // `total` skips the fetch and goes straight to verification.
                    part.delete()
                    have = 0L
                }

                // Require room for the remaining bytes plus a safety margin before fetching.
                if (have < total) {
                    // Worked example: total 500 MB with 100 MB already kept needs 400 MB +
                    // SPACE_MARGIN, which is about 600 MB free.
                    val needed = total - have + SPACE_MARGIN
                    val available = freeSpace(dir)
                    // A negative `available` (unknown free space) is outside the range, so the
                    // check passes and the download goes ahead.
                    if (available in 0 until needed) {
                        publish(owner, State.Failed(Reason.SPACE, have, total, needed, available))
                        return
                    }
                    if (!fetch(have, total, owner)) return
                }
                verifyAndInstall(total, owner)
            } catch (e: IOException) {
                logw("download failed: ${e.javaClass.simpleName}: ${e.message}")
                // The partial is kept so the next attempt can resume with `Range`.
                publish(owner, State.Failed(Reason.NETWORK, done = part.length(), total = total))
            }
        } finally {
            // Cleared on every exit, so a later `cancel` cannot abort a call that no longer
            // belongs to a running download.
            call = null
        }
    }

    /** Fetches the model into the partial file, resuming at [from]; false if it failed. */
    private suspend fun fetch(from: Long, total: Long, owner: Job): Boolean {
        val request = Request.Builder().url(model.downloadUrl).get().apply {
            if (from > 0L) header("Range", "bytes=$from-")
        }.build()
        val current = http.newCall(request)
        call = current
        // Cancelled before the request was registered: make it fail right away.
        if (!owner.isActive) current.cancel()
        return current.execute().use { response ->
            val append = when {
                // A 200 sends the whole file, so the partial is truncated and writing restarts at
                // byte 0.
                response.code == 200 -> false
                // Only append when the server resumes exactly where the partial ends.
                response.code == 206 -> {
                    val begins = Regex("bytes (\\d+)-").find(response.header("Content-Range") ?: "")
                        ?.groupValues?.get(1)?.toLongOrNull()
                    // A 206 starting anywhere other than `from` would leave a gap or an overlap if
                    // appended, so it fails and the partial is left as it is.
                    if (begins == null || begins != from) {
                        publish(
                            owner,
                            State.Failed(Reason.NETWORK, done = from, total = total, httpStatus = 206),
                        )
                        return@use false
                    }
                    true
                }
                // 416 means the requested range starts at or past the end, so the partial is
                // treated as complete and its size and hash are checked next.
                response.code == 416 -> return@use true // the partial is the whole file; on to hashing
                else -> {
                    publish(
                        owner,
                        State.Failed(Reason.NETWORK, done = from, total = total, httpStatus = response.code),
                    )
                    return@use false
                }
            }

            var done = if (append) from else 0L
            var shown = 0L
            val buffer = ByteArray(BUFFER)
            response.body.byteStream().use { input ->
                FileOutputStream(part, append).use { output ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        try {
                            output.write(buffer, 0, read)
                        } catch (_: IOException) {
                            // Tell a full disk apart from any other write error.
                            runCatching { output.flush() }
                            val available = freeSpace(directory())
                            publish(
                                owner,
                                if (available in 0 until (total - done)) {
                                    State.Failed(
                                        Reason.SPACE,
                                        done,
                                        total,
                                        total - done + SPACE_MARGIN,
                                        available,
                                    )
                                } else {
                                    State.Failed(Reason.DISK, done, total)
                                },
                            )
                            return false
                        }
                        done += read
                        // Progress is published every PROGRESS_STEP bytes, not per buffer.
                        if (done - shown >= PROGRESS_STEP || done == total) {
                            shown = done
                            publish(owner, State.Downloading(done, total))
                        }
                    }
                }
            }
            // Covers a body that ends before `total` bytes; the size check in verifyAndInstall
            // then decides.
            publish(owner, State.Downloading(done, total))
            true
        }
    }

    private suspend fun verifyAndInstall(total: Long, owner: Job) {
        val size = part.length()
        // The size must match the catalogue exactly; a wrong length is deleted rather than kept
        // for resuming, since a Range request would not repair it.
        if (size != total) {
            logw("downloaded $size bytes, the catalog says $total")
            part.delete()
            publish(owner, State.Failed(Reason.CORRUPT, total = total))
            return
        }
        publish(owner, State.Verifying(0L, total))
        // With no catalogue hash, only the size check guards the install.
        model.sha256?.let { expected ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER)
            var read = 0L
            var shown = 0L
            part.inputStream().use { input ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val ok = input.read(buffer)
                    if (ok < 0) break
                    digest.update(buffer, 0, ok)
                    read += ok
                    if (read - shown >= PROGRESS_STEP) {
                        shown = read
                        publish(owner, State.Verifying(read, total))
                    }
                }
            }
            // Lowercase hex, and the comparison ignores case, so the catalogue may use either
            // case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) {
                logw("SHA-256 mismatch: $actual")
                part.delete()
                publish(owner, State.Failed(Reason.CORRUPT, total = total))
                return
            }
        }

        setChanging(true)
        try {
            // The engine is released before an installed file is replaced, so the old model is not
            // held open during the swap.
            if (target.exists()) runCatching { releaseEngine() }
            // On failure the partial is left in place and the state becomes DISK with the full
            // size, so a later start retries the replace.
            if (!AtomicFiles.replace(part, target)) {
                publish(owner, State.Failed(Reason.DISK, size, total))
                return
            }
        } finally {
            setChanging(false)
        }
        publish(owner, State.Installed)
        logi("model installed: ${model.id}")
        modelChanged()
        // Best effort.
        runCatching { afterInstall() }
    }

    companion object {
        private const val TAG = "BradaniaTranslate"
        private const val BUFFER = 64 * 1024

        /** Bytes between progress updates. */
        private const val PROGRESS_STEP = 8L * 1024 * 1024
        /**
         * About 200 MB, added on top of the remaining bytes before a download is allowed.
         */
        const val SPACE_MARGIN = 200_000_000L

        private const val DELETE_ATTEMPTS = 20
        private const val DELETE_RETRY_MILLIS = 100L

        private val defaultClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Wrapped so that logging outside a running Android runtime, such as in unit tests, cannot
         * throw.
         */
        private fun logi(message: String) =
            runCatching { Log.i(TAG, message) }.let {}

        private fun logw(message: String) =
            runCatching { Log.w(TAG, message) }.let {}
    }
}

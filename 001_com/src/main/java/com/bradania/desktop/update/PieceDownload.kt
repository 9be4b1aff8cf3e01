package com.bradania.desktop.update

import android.util.Log
import com.bradania.mendeley.update.PieceRules
import com.bradania.mendeley.update.PieceState
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The desktop download. The file comes in pieces, several at once, each
 * written into its own place in a part file, with a state file beside it that
 * lets a later try go on from the pieces that already came.
 */
class PieceDownload(
    private val http: OkHttpClient,
    private val partialDir: File,
    /** The connections at once. Each runs a piece at a time, one stream each. */
    private val parallel: Int = 6,
    /** Four mebibytes. */
    private val chunkBytes: Long = 4L * 1024 * 1024,
    private val maxConsecutiveFailures: Int = 40,
    private val retryDelayMillis: (failuresInARow: Int) -> Long =
        PieceRules::backoff,
) {
    /**
     * Downloads [url] into [dest]. True when the file is whole and on its place.
     * False when it could not be finished, and then the pieces that came are
     * kept, for the next try to go on from them: a download that stalls halfway
     * loses nothing that was paid for.
     */
    fun fetch(url: String, dest: File, onProgress: (received: Long, total: Long) -> Unit): Boolean {
        val files = PartFiles(dest.name)
        try {
            files.prepareFolder()

            // The server can change the file between the pieces, and then the
            // pieces that remain would be of something else. One go over is
            // enough: the pieces are thrown away and the file is begun once more.
            for (attempt in 1 until 3) {
                try {
                    fetchInto(url, files, onProgress)
                    break
                } catch (e: ChangedOnServer) {
                    Log.i(TAG, "the file on the server changed under the download")
                    // Clearing here makes the next attempt find no state and begin a fresh part.
                    files.clear()
                    if (attempt == 2) throw e
                }
            }
            files.moveInto(dest)
            return true
        } catch (e: IOException) {
            // No connection, a proxy in between, a place that answers with a
            // stub: these are what stop a download. The pieces that came stay,
            // for the next try.
            Log.i(TAG, "download failed: ${e.javaClass.simpleName}: ${e.message}")
            return false
        } catch (e: InterruptedException) {
            // The try was given up while it waited somewhere. The pieces that
            // came stay for the next one.
            Thread.currentThread().interrupt()
            return false
        }
    }

    private fun fetchInto(url: String, files: PartFiles, onProgress: (Long, Long) -> Unit) {
        val probe = probe(url)

        // One long stream, when the server gives no ranges, is chunks nobody can
        // take up cleanly: the whole stored state is then a single block.
        val blockBytes = if (probe.ranges) chunkBytes else probe.total
        // A saved state is taken only when size, tag and block size still match and the part is
        // whole in size; otherwise begin clears both files.
        val state = files.resumable(probe, blockBytes)
        if (state != null) {
            Log.i(TAG, "going on from ${state.doneBytes()} of ${state.total} bytes")
        }
        val base = state ?: files.begin(probe, blockBytes)

        val missing = base.missing()
        // At least one connection, and never more than the pieces left, so no idle thread is
        // started.
        val connections = if (probe.ranges) minOf(parallel, missing.size).coerceAtLeast(1) else 1
        val progress = Progress(base.doneBytes(), probe.total, connections, onProgress)
        progress.publish(force = true)

        // With nothing missing, no space check runs and no worker is started; only the size check
        // below decides.
        if (missing.isNotEmpty()) {
            val free = partialDir.usableSpace
            val needed = probe.total - base.doneBytes()
            // Below one byte nothing is known, not even that there is none.
            if (free in 1 until needed + SPACE_MARGIN) {
                throw DiskException(IOException("$free bytes free, $needed to come"))
            }
            Transfer(url, probe, base, files, progress, missing).run(connections)
        }

        // Not by the state file: that one ending therein is what save has written
        // last, which is not yet the file standing correct.
        if (files.part.length() != probe.total) {
            throw IOException("the part is ${files.part.length()} bytes, the server said ${probe.total}")
        }
    }

    /** Asks for the size and for whether ranges are given. Retries what no answer came for. */
    private fun probe(url: String): Probe {
        // The last try is outside the loop so its IOException goes up to fetch instead of being
        // swallowed.
        repeat(PROBE_ATTEMPTS - 1) { attempt ->
            try {
                return probeOnce(url)
            } catch (e: IOException) {
                // The delay grows with the attempt number, starting from 1.
                Thread.sleep(retryDelayMillis(attempt + 1))
            }
        }
        return probeOnce(url)
    }

    private fun probeOnce(url: String): Probe {
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=0-0")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            // A proxy that strips ranges is met at once, not on every piece.
            val etag = PieceRules.tagOf(response.header("ETag"))
            return when (response.code) {
                // The total comes from Content-Range, since the Content-Length of a 206 is only
                // the one byte asked for.
                206 -> Probe(PieceRules.contentRange(response).total, etag, ranges = true)
                200 -> {
                    val total = response.header("Content-Length")?.toLongOrNull()
                        ?.takeIf { it > 0 } ?: throw IOException("no Content-Length")
                    Probe(total, etag, ranges = false)
                }
                else -> throw HttpException(response.code)
            }
        }
    }

    private class Probe(val total: Long, val etag: String?, val ranges: Boolean)

    /**
     * The pieces that is. Claiming one is taking it off the queue; there is no
     * lock. Each one writes only within its own place, and two enter their piece
     * not at all.
     */
    private inner class Transfer(
        private val url: String,
        private val probe: Probe,
        private val saved: PieceState,
        private val files: PartFiles,
        private val progress: Progress,
        missing: List<Int>,
    ) {
        private val pending = ConcurrentLinkedQueue(missing)
        private val failures = AtomicInteger()
        private val stopped = AtomicReference<IOException?>()
        private val channel = try {
            FileChannel.open(files.part.toPath(), StandardOpenOption.WRITE)
        } catch (e: IOException) {
            throw DiskException(e)
        }

        /**
         * Downloads what is missing. The part is left with its position for the
         * next download when it gives way, because a decision between the two
         * is somebody else's to take.
         */
        fun run(connections: Int) {
            val workers = Executors.newFixedThreadPool(connections) { task ->
                Thread(task, "bradania-update-piece").apply { isDaemon = true }
            }
            try {
                // Each slot is its own index in inFlight, so workers never write each other's
                // progress.
                List(connections) { slot -> workers.submit { work(slot) } }
                    .forEach {
                        try {
                            it.get()
                        } catch (e: ExecutionException) {
                            // Only an error that went past work can end here. It
                            // is stopped for, not said onward, so the file keeps
                            // its position for the next one.
                            stop(IOException("a piece's worker failed", e.cause))
                        }
                    }
            } finally {
                // shutdownNow interrupts workers still sleeping between retries, so the try ends
                // without waiting out their delays.
                workers.shutdownNow()
                // Forcing before close gets written pieces onto the disk, so the state file that
                // names them does not run ahead of the part.
                runCatching { channel.force(false) }
                runCatching { channel.close() }
            }
            // Only the first cause is thrown; a ChangedOnServer from any worker reaches fetch and
            // starts the file over.
            stopped.get()?.let { throw it }
        }

        private fun work(slot: Int) {
            while (stopped.get() == null) {
                val piece = pending.poll() ?: return
                if (!fetchWithRetries(piece, slot)) return
                markDone(piece, slot)
            }
        }

        private fun fetchWithRetries(piece: Int, slot: Int): Boolean {
            // How much of this piece is already written survives a go over, and
            // is asked from.
            var received = 0L
            while (stopped.get() == null) {
                try {
                    fetchPiece(piece, received) { got ->
                        received = got
                        progress.inFlight.set(slot, got)
                        progress.publish()
                    }
                    // Any piece that goes through resets the count shared by all workers, so only
                    // failures with no success between them add up.
                    failures.set(0)
                    return true
                } catch (e: Unrecoverable) {
                    stop(e)
                    return false
                } catch (e: IOException) {
                    // Once stopped, the cancelled calls throw too; these are not counted as
                    // failures of their own.
                    if (stopped.get() != null) return false
                    val inARow = failures.incrementAndGet()
                    Log.i(TAG, "piece $piece failed ($inARow in a row): ${e.javaClass.simpleName}")
                    // So many failures in a row, with none between that went
                    // through, end the whole try.
                    if (inARow >= maxConsecutiveFailures) {
                        stop(e)
                        return false
                    }
                    try {
                        Thread.sleep(retryDelayMillis(inARow))
                    } catch (interrupted: InterruptedException) {
                        // An interrupt here comes from shutdownNow; the worker leaves without
                        // setting stopped.
                        return false
                    }
                }
            }
            return false
        }

        private fun fetchPiece(piece: Int, received: Long, onProgress: (Long) -> Unit) {
            val start = saved.startOf(piece)
            val size = saved.sizeOf(piece)
            // Without ranges every go over starts the single block from its first byte, because
            // the server cannot be asked for the rest.
            var got = if (probe.ranges) received else 0L
            val from = start + got

            val request = Request.Builder().url(url).get()
            // The end is inclusive. Example: piece start 8388608 and size 4194304 asks
            // bytes=8388608-12582911.
            if (probe.ranges) request.header("Range", "bytes=$from-${start + size - 1}")

            execute(request.build()) { response ->
                checkAnswer(response, from)
                val buffer = ByteArray(64 * 1024)
                response.body.byteStream().use { stream ->
                    while (got < size) {
                        // Reads never reach past the piece's end, so a server that sends more
                        // cannot write into the next piece's place.
                        val read = stream.read(buffer, 0, minOf(buffer.size.toLong(), size - got).toInt())
                        if (read < 0) break
                        writeAt(start + got, buffer, read)
                        got += read
                        onProgress(got)
                    }
                }
                // A stream that ended early is an ordinary IOException, so it is retried from what
                // was written rather than stopping the try.
                if (got != size) throw IOException("piece came short: $got of $size")
            }
        }

        private fun checkAnswer(response: Response, from: Long) {
            if (probe.ranges) {
                // With a range asked, a full answer or a refused range means the file no longer
                // has the size or shape the pieces were laid out for.
                if (response.code == 200 || response.code == 416) throw ChangedOnServer()
                if (response.code != 206) throw HttpException(response.code)
                val range = PieceRules.contentRange(response)
                // A range answer whose total differs from the probe's is a different file, even
                // when the range itself fits.
                if (range.total != probe.total) throw ChangedOnServer()
                if (range.start != from) throw IOException("range starts at ${range.start}, not $from")
            } else if (response.code != 200) {
                throw HttpException(response.code)
            }
            // Both tags are compared on every piece, so a file swapped between pieces is caught
            // before its bytes are written.
            if (!PieceRules.sameTag(PieceRules.tagOf(response.header("ETag")), probe.etag)) {
                throw ChangedOnServer()
            }
        }

        private fun writeAt(position: Long, buffer: ByteArray, length: Int) {
            try {
                val bytes = ByteBuffer.wrap(buffer, 0, length)
                var at = position
                while (bytes.hasRemaining()) at += channel.write(bytes, at)
            } catch (e: IOException) {
                throw DiskException(e)
            }
        }

        private fun markDone(piece: Int, slot: Int) {
            // Marking, progress and the state write are held together so two workers never write
            // the state file at once, and the file never lists a piece before it is counted.
            synchronized(saved) {
                saved.done[piece] = true
                progress.pieceDone(slot, saved.sizeOf(piece))
                files.write(saved)
            }
            progress.publish(force = true)
        }

        private fun stop(cause: IOException) {
            if (stopped.compareAndSet(null, cause)) {
                // Cancelling the calls under the same lock that add and remove use means no call
                // registered before the stop is missed.
                synchronized(calls) { calls.forEach { it.cancel() } }
            }
        }

        private val calls = HashSet<Call>()

        /**
         * One request, held so that a decision elsewhere can make it let go.
         * Against a server that keeps its stream open, a piece would otherwise
         * never be let go, and with it the try.
         */
        private fun execute(request: Request, block: (Response) -> Unit) {
            val call = http.newCall(request)
            synchronized(calls) { calls.add(call) }
            try {
                // A call registered after stop already cancelled the others is cancelled here, so
                // it cannot start a stream that would keep its worker.
                if (stopped.get() != null) call.cancel()
                call.execute().use(block)
            } finally {
                synchronized(calls) { calls.remove(call) }
            }
        }
    }

    /** The files of one target. */
    private inner class PartFiles(name: String) {
        val part = File(partialDir, "$name.part")
        val state = File(partialDir, "$name.state")

        /**
         * The pieces for other targets are removed: a version that could not go
         * on would otherwise keep its pieces in the folder.
         */
        fun prepareFolder() {
            if (!partialDir.mkdirs() && !partialDir.isDirectory) {
                throw IOException("no folder for the pieces")
            }
            // Only the two files of this target survive; anything else in the folder, folders too,
            // is deleted.
            partialDir.listFiles()
                ?.filter { it.name != part.name && it.name != state.name }
                ?.forEach { it.deleteRecursively() }
        }

        /** The state of an earlier try, when it still belongs to this file and its part is whole in size. */
        fun resumable(probe: Probe, blockBytes: Long): PieceState? {
            val saved = state.takeIf(File::isFile)
                ?.let { runCatching { PieceState.decode(it.readText()) }.getOrNull() }
                ?: return null
            return saved.takeIf {
                it.matches(probe.total, probe.etag, blockBytes) &&
                    part.isFile &&
                    part.length() == probe.total
            }
        }

        /** Sizes the part to the file, and writes the state of pieces that are all missing. */
        fun begin(probe: Probe, blockBytes: Long): PieceState {
            // Old part and state go first, so a stale state never describes the new part.
            clear()
            val fresh = PieceState.begun(probe.etag, probe.total, blockBytes)
            try {
                // Sparse, by setLength: the zeros are not written.
                RandomAccessFile(part, "rw").use { it.setLength(probe.total) }
            } catch (e: IOException) {
                throw DiskException(e)
            }
            // A state that fails to write is only logged, so the download still goes on from a
            // fresh start.
            write(fresh)
            return fresh
        }

        fun clear() {
            part.delete()
            state.delete()
        }

        /** A state that cannot be written costs time, not content, and is therefore not for a failure. */
        fun write(saved: PieceState) {
            try {
                if (!AtomicFiles.writeText(state, saved.encode())) throw IOException("not replaced")
            } catch (e: IOException) {
                Log.i(TAG, "the state file would not write: ${e.javaClass.simpleName}")
            }
        }

        /** Puts the part on its place, and only then removes the state. */
        fun moveInto(dest: File) {
            try {
                dest.parentFile?.mkdirs()
                if (!AtomicFiles.replace(part, dest)) throw IOException("${dest.name} not placed")
            } catch (e: IOException) {
                throw DiskException(e)
            }
            // The state is removed only after the part is in place; a failed move keeps both for
            // the next try.
            state.delete()
        }
    }

    /**
     * Leads the total over all connections at once, and reports on every
     * [PROGRESS_INTERVAL_NANOS].
     */
    private class Progress(
        private var completed: Long,
        private val total: Long,
        connections: Int,
        private val onProgress: (Long, Long) -> Unit,
    ) {
        /** What each worker last wrote in beyond its finished pieces. */
        val inFlight = AtomicLongArray(connections)

        private var lastNanos = 0L

        @Synchronized
        fun pieceDone(slot: Int, bytes: Long) {
            completed += bytes
            // The slot's in-flight bytes are zeroed as they enter completed, so a finished piece
            // is never counted twice.
            inFlight.set(slot, 0)
        }

        /** Reports at most once every interval, unless asked to. A failing report counts for nothing. */
        @Synchronized
        fun publish(force: Boolean = false) {
            val now = System.nanoTime()
            // The first call always reports, since lastNanos starts at zero.
            if (!force && now - lastNanos < PROGRESS_INTERVAL_NANOS) return
            lastNanos = now
            var received = completed
            for (i in 0 until inFlight.length()) received += inFlight.get(i)
            // The sum is capped at total, because in-flight bytes of a retried piece can count
            // twice for a moment.
            runCatching { onProgress(minOf(received, total), total) }
        }
    }

    private class HttpException(code: Int) : IOException("http $code")

    /** Starting it once more will not have it better, and is therefore not tried. */
    private sealed class Unrecoverable(message: String?, cause: Throwable? = null) :
        IOException(message, cause)

    /** The file on the server is a different one than the pieces were begun on. */
    private class ChangedOnServer : Unrecoverable("changed on the server")

    private class DiskException(cause: IOException) : Unrecoverable(cause.message, cause)

    companion object {
        private const val TAG = "BradaniaUpdate"
        private const val PROBE_ATTEMPTS = 5
        private const val SPACE_MARGIN = 200L * 1_000_000
        private const val PROGRESS_INTERVAL_NANOS = 300_000_000L
    }
}

package com.bradania.mendeley.pdf

import com.bradania.desktop.reader.BackgroundWork
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * All pdfium access runs on one background thread.
 *
 * The worker has two lanes:
 *  - [view] receives everything the user is currently looking at. This lane preempts.
 *  - [background] receives work the user did not ask for.
 *
 * The background lane yields to the viewing lane:
 *  - While [quietRemainingMillis] reports that the UI is not yet quiet, background requests queue but nothing is taken
 *    from them.
 *  - There remains a starvation limit: under continuous scrolling the background lane would otherwise never run. After
 *    [StarvationMillis] its work runs as well.
 */
class PdfiumWorker(name: String, private val quietRemainingMillis: () -> Long = { BackgroundWork.scrollQuietRemainingMillis() }) {
    private val lock = ReentrantLock()
    private val work = lock.newCondition()
    private val view = ArrayDeque<Runnable>()
    private val background = ArrayDeque<Runnable>()
    private var deferredSince = 0L

    /** The worker's thread — [blocking] runs its block directly when called from here. */
    val thread: Thread = Thread({ loop() }, name).apply {
        // Daemon, so the worker never keeps the process alive.
        isDaemon = true
        priority = Thread.NORM_PRIORITY
        start()
    }

    /** Everything the user is currently looking at. */
    val viewDispatcher: CoroutineDispatcher = LaneDispatcher(background = false)

    /** Everything the user did not ask for; runs when nothing is in the view lane. */
    val backgroundDispatcher: CoroutineDispatcher = LaneDispatcher(background = true)

    /** Task count of (view, background). */
    val queued: Pair<Int, Int> get() = lock.withLock { view.size to background.size }

    fun submit(backgroundLane: Boolean, task: Runnable) {
        lock.withLock {
            (if (backgroundLane) background else view).addLast(task)
            // A single signal suffices because only the worker thread waits on this condition.
            work.signal()
        }
    }

    /** Runs [block] on the worker and waits — from the worker's own thread itself, behind the queued tasks otherwise. */
    fun <T> blocking(block: () -> T): T {
        // Calling in from the worker's thread must run inline: queueing and then waiting on itself
        // would deadlock.
        if (Thread.currentThread() === thread) return block()
        val task = FutureTask(block)
        submit(backgroundLane = false, task)
        return try {
            task.get()
        } catch (e: ExecutionException) {
            // Rethrows the block's own exception rather than the wrapper.
            throw e.cause ?: e
        }
    }

    private fun next(): Runnable = lock.withLock {
        while (true) {
            // View tasks always go first and never wait on the quiet window.
            view.removeFirstOrNull()?.let { return@next it }
            if (background.isEmpty()) {
                deferredSince = 0
                work.await()
                continue
            }
            val now = System.nanoTime()
            val quietFor = quietRemainingMillis()
            // The clock starts on the first pass that finds background work, and is reset whenever
            // the lane empties or a background task is taken.
            if (deferredSince == 0L) deferredSince = now
            // Worked example: 250 ms into a scroll that keeps reporting 150 ms to quiet, the wait
            // is capped at 150 ms; at 400 ms the task runs regardless.
            val starved = (now - deferredSince) / 1_000_000 >= StarvationMillis
            if (quietFor > 0 && !starved) {
                // Someone is scrolling: sleep until the window is quiet or a starving
                // background task needs the turn. A view request cuts the wait short via the signal.
                work.await(quietFor.coerceAtMost(StarvationMillis - (now - deferredSince) / 1_000_000).coerceAtLeast(1), TimeUnit.MILLISECONDS)
                continue
            }
            deferredSince = 0
            return@next background.removeFirst()
        }
        error("unreachable")
    }

    private fun loop() {
        while (true) {
            val task = next()
            // A failing task is reported to the thread's handler and the loop keeps going, so one
            // bad task never kills the worker.
            runCatching(task::run).onFailure { Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), it) }
        }
    }

    private inner class LaneDispatcher(private val background: Boolean) : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = submit(background, block)

        override fun toString() = if (background) "Pdfium.background" else "Pdfium.view"
    }

    private companion object {
        /** Longest a steady scroll may delay the background lane. */
        const val StarvationMillis = 400L
    }
}

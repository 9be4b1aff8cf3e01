package com.bradania.desktop.reader

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Shared lane for background reader work, kept small and at lower priority
 * than the UI.
 */
object BackgroundWork {
    /**
     * Counts threads created so each pool thread gets a distinct numbered name.
     */
    private val threads = AtomicInteger()

    /**
     * Small fixed parallelism: one less than the available processors, kept
     * between 1 and 2.
     */
    val parallelism: Int = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 2)

    /**
     * Daemon threads at lower priority than the UI.
     */
    val dispatcher: CoroutineDispatcher = Executors.newFixedThreadPool(parallelism) { runnable ->
        Thread(runnable, "bradania-background-${threads.incrementAndGet()}").apply {
            isDaemon = true
            // Two below normal priority so background reader work yields to the UI thread.
            priority = Thread.NORM_PRIORITY - 2
        }
    }.asCoroutineDispatcher()

    /**
     * Combines the pool with the background PDFium lane key, so work launched here is tagged for
     * that lane.
     */
    val context: CoroutineContext
        get() = dispatcher + PdfiumLane.Key.background

    @Volatile
    private var lastScrollNanos = 0L

    fun noteScroll() {
        lastScrollNanos = System.nanoTime()
    }

    /**
     * How long until scrolling has been quiet for [SCROLL_QUIET_MILLIS],
     * measured from the last [noteScroll]. Zero if no scroll was ever noted.
     */
    fun scrollQuietRemainingMillis(now: Long = System.nanoTime()): Long {
        val last = lastScrollNanos
        // Zero doubles as "never scrolled", so no deferral applies before the first scroll.
        if (last == 0L) return 0L
        // Nanoseconds to milliseconds, e.g. 100 ms after a scroll leaves 150 - 100 = 50 ms; long
        // past it clamps to zero.
        return (SCROLL_QUIET_MILLIS - (now - last) / 1_000_000).coerceAtLeast(0L)
    }

    /** Time that must pass since the last scroll before background work resumes. */
    const val SCROLL_QUIET_MILLIS = 150L

    /** Ceiling on scroll deferral. */
    const val MAX_DEFER_MILLIS = 400L
}

package com.bradania.mendeley.embedding

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Holds one loaded [LlamaEmbedder], opened lazily on the first embed.
 *
 * The model is released after [idleMillis] without a call; the next embed loads it again. A failed
 * load is remembered until [reset].
 */
class EmbeddingEngine(
    private val open: () -> LlamaEmbedder,
    private val idleMillis: Long = IDLE_MILLIS,
) {
    private var embedder: LlamaEmbedder? = null
    private var idleUnload: ScheduledFuture<*>? = null

    /** Set for good once the model has failed to load; [reset] clears it. */
    @Volatile
    var failed = false
        private set

    /** Embeds [texts], loading the model on first use. Throws [LlamaEmbedder.Failure]. */
    fun embed(texts: List<String>): List<FloatArray> {
        if (texts.isEmpty()) return emptyList()
        val model = loaded()
        try {
            return model.embed(texts)
        } finally {
            // Rescheduled even when embedding throws, so a loaded model is still released after
            // the idle time.
            scheduleIdleUnload()
        }
    }

    /** Not synchronized against [embed]: the embedder serializes its own calls. */
    @Synchronized
    private fun loaded(): LlamaEmbedder {
        // Cancelled on entry so an idle unload cannot free the model while this embed is using it.
        idleUnload?.cancel(false)
        idleUnload = null
        embedder?.let { return it }
        // Once a load has failed, every later embed throws at once instead of retrying the load
        // until reset.
        check(!failed) { throw LlamaEmbedder.Failure("the model did not load before") }
        try {
            return open().also { embedder = it }
        } catch (e: LlamaEmbedder.Failure) {
            failed = true
            throw e
        }
    }

    /** Releases the model, leaving the engine usable. Also called from [reset]. */
    fun unload() {
        // Closed outside the monitor: freeing a context must not make an embed waiting on [loaded] wait
        // for it, too.
        val old = synchronized(this) {
            idleUnload?.cancel(false)
            idleUnload = null
            embedder.also { embedder = null }
        }
        // An embed that took the model just before this may still be inside it;
        // LlamaEmbedder.close waits on its own lock.
        old?.close()
    }

    /** Drops the embedder and any earlier failure, so the next embed opens the model again. */
    fun reset() {
        unload()
        // Cleared after unloading, so the next embed opens a fresh model rather than reusing the
        // old one.
        failed = false
    }

    @Synchronized
    private fun scheduleIdleUnload() {
        idleUnload?.cancel(false)
        idleUnload = idler.schedule(Runnable { unload() }, idleMillis, TimeUnit.MILLISECONDS)
    }

    companion object {
        /** One minute. */
        const val IDLE_MILLIS = 60_000L

        /**
         * One shared daemon thread for every engine, so pending unloads never keep the process
         * alive.
         */
        private val idler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "embedding-model-idle").apply { isDaemon = true }
        }
    }
}

package com.bradania.desktop.plugin

import android.util.Log
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.translation.LlamaTranslator
import com.bradania.mendeley.translation.TranslationGlossary
import com.bradania.mendeley.translation.TranslationLanguageGate
import com.bradania.mendeley.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The translation service, as a local plugin: a paired client may ask the
 * desktop to translate text, and local callers run units, chat turns and
 * exclusive GPU work through the same queue.
 *
 * Requests are SERIALIZED, in the strict priority order
 * `LOCAL` ▸ `LAN` ▸ `REMOTE` (FIFO within a class): one worker runs at
 * most one job at a time through the one [TranslateEngine]. Waiting is
 * asynchronous — callers block their own thread, never the worker — so
 * the queue has no thread-pool bound.
 *
 * The model loads lazily on first use and the worker unloads it after five
 * minutes idle.
 */
class TranslatePlugin(
    /**
     * Resolve the on-device engine, or null when no model is installed.
     */
    private val engineFactory: () -> TranslateEngine? = {
        TranslationModelStore.file()?.let { file ->
            val real = LlamaTranslator.open(file.path)
            // Delegation forwards all of TranslationUnitRun.Engine to real; only glossary,
            // complete and close are adapted here.
            object : TranslateEngine, TranslationUnitRun.Engine by real {
                // The engine is handed a row resolved from the English name, and an unknown name
                // becomes Japanese, so this call never fails on the name itself.
                override fun glossary(overview: String, target: String): String =
                    real.glossary(overview, row(target))
                override fun complete(
                    system: String,
                    user: String,
                    isCancelled: () -> Boolean,
                ): LlamaTranslator.Output = real.complete(system, user, isCancelled)
                override fun close() = real.close()
            }
        }
    },
) : Plugin {
    enum class Priority { LOCAL, LAN, REMOTE }

    /** The runner plus the one thing the service needs from it: the glossary. */
    interface TranslateEngine : TranslationUnitRun.Engine, AutoCloseable {
        fun glossary(overview: String, target: String): String

        /** Free-form one-shot generation. Engines without one cannot
         * generate and throw. */
        fun complete(
            system: String,
            user: String,
            isCancelled: () -> Boolean,
        ): LlamaTranslator.Output =
            throw LlamaTranslator.Failure("this engine does not generate")
    }

    override val manifest = PluginManifest(
        "com.bradania.translate",
        "1.0.0",
        listOf("translate" to 1),
        listOf("model-files"),
    )

    override fun services(): List<PluginService> = listOf(service)

    private val service = object : PluginService {
        override val name = "translate"
        override val version = 1

        /** A paired client's request, queued as `LAN` and capped at
         * [LAN_WAIT_MS]. */
        override fun handle(request: JSONObject): JSONObject =
            call(request, Priority.LAN, waitMs = LAN_WAIT_MS)
    }

    /** One queued unit of work and its raw outcome, completed by the
     * worker. Keyed by priority, then FIFO within a class. */
    private class Job(
        val priority: Priority,
        val order: Long,
        val work: (() -> TranslateEngine?) -> Any?,
        val result: CompletableFuture<Any?> = CompletableFuture(),
    ) : Comparable<Job> {
        /**
         * The enum ordinal sets precedence, so reordering Priority changes which class runs first;
         * order breaks ties, oldest first.
         */
        override fun compareTo(other: Job): Int =
            compareValuesBy(this, other, { it.priority.ordinal }, { it.order })
    }

    private val order = AtomicLong()
    private val queue = PriorityBlockingQueue<Job>()
    private var worker: Thread? = null
    // The worker thread and the synchronized unload blocks are the only places that touch it, so a
    // job always sees the same engine until it is closed.
    private var engine: TranslateEngine? = null // the worker's only

    private fun enqueue(
        priority: Priority,
        work: (() -> TranslateEngine?) -> Any?,
    ): Job {
        // The sequence number is taken before the lock, so two callers racing here can be queued
        // in number order rather than arrival order; FIFO within a class follows this number.
        val job = Job(priority, order.incrementAndGet(), work)
        synchronized(this) {
            queue.add(job)
            if (worker == null) {
                // A daemon thread, so a queue that is still draining never keeps the process alive
                // on its own.
                worker = Thread({ drain() }, "bradania-translate-service").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        return job
    }

    /** Run the JSON request on the worker — the SERVICE surface the socket
     * calls. Returns the JSON reply `{text, modelID, pipelineVersion}`, or
     * `{error}` when nothing model-backed can answer: no model installed
     * (`engines` yields null), an unsupported target language, bad input,
     * a failure, or a wait that timed out. [waitMs] 0 waits indefinitely. */
    fun call(
        request: JSONObject,
        priority: Priority,
        waitMs: Long = 0,
    ): JSONObject {
        val job = enqueue(priority) { engines -> serve(request, engines) }
        return try {
            (if (waitMs <= 0) job.result.get()
            else job.result.get(waitMs, TimeUnit.MILLISECONDS)) as JSONObject
        } catch (_: TimeoutException) {
            // Withdraws the job only while it is still queued; a job already on the worker keeps
            // running to completion, and its result is then dropped because nobody waits on it.
            queue.remove(job)
            JSONObject().put("error", "timed out")
        } catch (error: ExecutionException) {
            val cause = error.cause ?: error
            JSONObject().put("error", cause.message ?: cause::class.simpleName)
        }
    }

    /**
     * Run a whole unit ON the worker, sharing the one engine and the idle
     * timer with every other request.
     *
     * Null when no model is installed or the unit could not run.
     */
    fun runUnit(request: TranslationUnitRun.Request, priority: Priority): TranslationUnitRun.Result? {
        val job = enqueue(priority) { engines ->
            val real = engines() ?: return@enqueue null
            TranslationUnitRun(real).run(request)
        }
        return try {
            // Unlike call, this waits with no timeout, so the caller blocks for as long as the
            // queue and the unit take.
            job.result.get() as TranslationUnitRun.Result?
        } catch (error: ExecutionException) {
            val cause = error.cause ?: error
            Log.w(TAG, "unit not run: ${cause::class.simpleName}")
            null
        }
    }

    /**
     * Generate a free-form chat reply ON the worker — one slot, one engine.
     * The asker blocks its own thread (never the worker); an interrupted
     * asker withdraws its job if it has not started. Null = no model
     * installed; rethrows the engine's failure when the turn could not run.
     */
    fun complete(
        system: String,
        user: String,
        priority: Priority,
        isCancelled: () -> Boolean,
    ): LlamaTranslator.Output? {
        val job = enqueue(priority) { engines -> engines()?.complete(system, user, isCancelled) }
        return try {
            job.result.get() as LlamaTranslator.Output?
        } catch (interrupted: InterruptedException) {
            // Withdrawing the job has no effect once it has started; in that case the turn can
            // only stop through isCancelled.
            queue.remove(job)
            throw interrupted
        } catch (error: ExecutionException) {
            // The engine's own exception is rethrown unwrapped, so callers catch
            // LlamaTranslator.Failure directly.
            throw error.cause ?: error
        }
    }

    /** Drop the loaded engine. Rides the worker as a `LOCAL` job, so it waits
     * for the job in progress; the next unit reloads. No-op when nothing is
     * loaded. */
    fun releaseEngine() {
        enqueue(Priority.LOCAL) {
            // Here `this` is the enclosing plugin because the lambda has no receiver, so this is
            // the same lock that drain and enqueue use.
            synchronized(this) {
                engine?.close()
                engine = null
            }
            null
        }.result.get()
    }

    /**
     * Run [work] on the worker as a `LOCAL` job, with the loaded model
     * unloaded first, so nothing else uses the engine while it runs.
     * Blocks the caller (its own thread) until done.
     */
    fun <T> aloneWithModel(work: () -> T): T {
        // Unloading happens inside the job, not before it is queued, so no job ahead of this one
        // can reload the engine before work runs.
        val job = enqueue(Priority.LOCAL) {
            synchronized(this) {
                engine?.close()
                engine = null
            }
            // work gets no engine supplier; a job queued after this one loads the model again on
            // demand.
            work()
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            job.result.get() as T
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    /** Serve one request: validate, render, run. */
    private fun serve(request: JSONObject, engines: () -> TranslateEngine?): JSONObject {
        val sourceText = request.optString("sourceText")
        if (sourceText.isBlank()) return JSONObject().put("error", "sourceText is required")
        // An empty targetLanguage falls back to Japanese, but only when Japanese is served on the
        // device; otherwise the request is rejected.
        val target = language(request.optString("targetLanguage")) ?: return JSONObject().put(
            "error",
            "unsupported targetLanguage",
        )
        val engine = engines() ?: return JSONObject().put("error", "no model installed")
        if (request.optString("op") == "glossary") {
            // The unit's vocabulary brief, computed from the source alone and
            // returned in the glossary's trimmed form.
            return JSONObject().apply {
                // The glossary is returned as an empty string, not omitted, when trimming yields
                // null.
                put("text", TranslationGlossary.trimmed(engine.glossary(sourceText, target.english)).orEmpty())
                put("modelID", TranslationModelStore.selectedModel().id)
                put("pipelineVersion", 6)
            }
        }
        // A caller MAY ship its own glossary; a blank one is ignored.
        val granted = request.optString("glossary").takeIf { it.isNotBlank() }?.let {
            TranslationGlossary.trimmed(it)
        }
        val output = TranslationUnitRun(engine).run(
            TranslationUnitRun.Request.received(sourceText, target, granted),
        )
        return JSONObject().apply {
            put("text", output.text)
            put("modelID", TranslationModelStore.selectedModel().id)
            put("pipelineVersion", 6)
            // A caller sees why the run stopped, so a partial paragraph is
            // not mistaken for a finished one.
            output.stoppedBy?.let { put("stoppedBy", it.wire) }
        }
    }

    private fun drain() {
        while (true) {
            // The poll timeout doubles as the idle timer, so every job that arrives restarts the
            // five-minute countdown before the engine is unloaded.
            val job = queue.poll(IDLE_UNLOAD_MS, TimeUnit.MILLISECONDS)
            if (job == null) {
                val idled = synchronized(this) {
                    // A job may have been queued between the timed-out poll and this lock; enqueue
                    // adds under the same lock, so checking emptiness here keeps a job from being
                    // stranded with no worker.
                    if (queue.isNotEmpty()) false
                    else {
                        engine?.close()
                        engine = null
                        // Clearing worker under the lock makes the next enqueue start a fresh
                        // thread once this one returns.
                        worker = null
                        true
                    }
                }
                if (idled) return
                continue
            }
            try {
                val value = job.work {
                    // The engine is created lazily on first use and cached; when engineFactory
                    // returns null nothing is cached, so every later job tries to load again.
                    engine ?: engineFactory()?.also { loaded ->
                        engine = loaded
                    }
                }
                job.result.complete(value)
            } catch (any: Throwable) {
                job.result.completeExceptionally(any)
            }
        }
    }

    companion object {
        const val TAG = "BradaniaTranslate"

        /** Idle time before the model is dropped from memory. */
        const val IDLE_UNLOAD_MS = 5 * 60 * 1000L // ms

        /** A LAN peer's wait ceiling; past it the peer gets a "timed out"
         * reply and its job is withdrawn if it has not started. */
        const val LAN_WAIT_MS = 170_000L

        /**
         * A target language from its English name, else its native name, or
         * Japanese when nothing was asked for — and null unless that language
         * is served ON-DEVICE, so callers fail exactly as they would on a
         * language no model can serve.
         */
        internal fun language(name: String): TranslationTargetLanguage? {
            val trimmed = name.trim()
            // Lookup tries the English name first and only then the native name, so a string that
            // is one language's English name and another's native name resolves to the first.
            val row = if (trimmed.isEmpty()) TranslationTargetLanguage.JAPANESE
            else TranslationTargetLanguage.namedByEnglish(trimmed) ?: TranslationTargetLanguage.named(trimmed)
            return row?.takeIf { TranslationLanguageGate.statusOf(it.code) == TranslationLanguageGate.Status.ON_DEVICE }
        }

        /** The target for an English name, Japanese when none matches. */
        private fun row(english: String): TranslationTargetLanguage =
            TranslationTargetLanguage.namedByEnglish(english) ?: TranslationTargetLanguage.JAPANESE
    }
}

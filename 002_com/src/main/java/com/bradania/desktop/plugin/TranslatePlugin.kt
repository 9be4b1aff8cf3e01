package com.bradania.desktop.plugin

import android.util.Log
import com.bradania.desktop.translation.TranslationModelStore
import com.bradania.mendeley.translation.LlamaTranslator
import com.bradania.zotero.translation.TranslationGlossary
import com.bradania.mendeley.translation.TranslationLanguageGate
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.mendeley.translation.TranslationUnitRun
import java.util.EnumMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.comparisons.compareValuesBy
import org.json.JSONObject

/**
 * Local translation and other generation work, by queueing the work for the installed model and
 * closing the model when the queue has nothing left to do.
 *
 * One worker drains a priority queue and closes the engines once the queue has stayed empty for
 * [IDLE_UNLOAD_MS]; a local call runs before a LAN call, and a LAN call before a remote one.
 */
class TranslatePlugin(
    /**
     * Opens the engine for a slot. Invoked on the worker thread. A null open means no model is
     * installed, which the service answers as an error rather than a crash.
     */
    private val engineFactory: (Target) -> TranslateEngine? = { target ->
        val file = if (target == Target.AI) TranslationModelStore.aiFile() else TranslationModelStore.file()
        file?.let { modelFile ->
            val translator = LlamaTranslator.open(modelFile.path)
            // The id is read after the file is opened, from the active model for the same target
            // that chose the file.
            val opened = (
                if (target == Target.AI) TranslationModelStore.activeAIModel()
                else TranslationModelStore.activeModel()
                ).id
            // The model that was active for this target when the engine was opened.
            TranslateEngineAdapter(translator, opened)
        }
    },
    /**
     * Whether the AI model and the translation model resolve to the same file on disk. When they do,
     * both targets share the translation slot.
     */
    private val sameFile: () -> Boolean = {
        TranslationModelStore.aiFile()?.path == TranslationModelStore.file()?.path
    },
    /** Whether both models may stay loaded at the same time. */
    private val holdsBoth: () -> Boolean = {
        TranslationModelStore.holdsTogether(
            TranslationModelStore.activeModel(),
            TranslationModelStore.activeAIModel(),
        )
    },
) : Plugin {

    override val manifest = PluginManifest(
        id = "com.bradania.translate",
        version = "1.0.0",
        services = listOf("translate" to 1),
        permissions = listOf("model-files"),
    )

    override fun services(): List<PluginService> = listOf(service)

    /** Which model the work runs against. */
    enum class Target {
        /** The translation model. */
        TRANSLATION,

        /** The AI model. On another file than [TRANSLATION], it loads into its own slot. */
        AI,
    }

    /** An opened model that translation runs and generations are answered by. */
    interface TranslateEngine : TranslationUnitRun.Engine, AutoCloseable {
        val modelId: String

        fun glossary(overview: String, target: String): String

        /** Free-form generation; engines that cannot generate refuse it. */
        fun complete(system: String, user: String, isCancelled: () -> Boolean): LlamaTranslator.Output =
            throw LlamaTranslator.Failure("this engine does not generate")
    }

    /** Lower sorts first. The order is the semantics: local before LAN before remote. */
    enum class Priority { LOCAL, LAN, REMOTE }

    private var worker: Thread? = null
    private val order = AtomicLong()
    private val queue = PriorityBlockingQueue<Job>()
    private val engines = EnumMap<Target, TranslateEngine>(Target::class.java)

    /**
     * Which slot a target loads into. An AI model on the translation model's file shares the
     * translation slot; the engine is opened for the slot, never for the target.
     */
    private fun slotOf(target: Target): Target =
        if (target == Target.AI && !sameFile()) Target.AI else Target.TRANSLATION

    /** The engine a target runs against, loading its slot's model if needed. Worker thread only. */
    private fun engineFor(target: Target): TranslateEngine? {
        val slot = slotOf(target)
        // The engine map is read and changed under the plugin's lock because closeAll and drain's
        // idle check also touch it.
        synchronized(this) {
            engines[slot]?.let { return it }
            // Unless both models may stay loaded together, the other slot is closed before this one loads.
            for (other in Target.entries) if (other != slot && engines[other] != null && !holdsBoth()) {
                engines.remove(other)?.close()
            }
        }
        // Opened outside the lock: nothing else needs to wait on a load.
        val opened = engineFactory(slot) ?: return null
        // Only the worker opens engines, so no second engine for this slot can have been stored
        // while the lock was released.
        synchronized(this) { engines[slot] = opened }
        return opened
    }

    private fun closeAll() = synchronized(this) {
        engines.values.forEach { runCatching { it.close() } }
        engines.clear()
    }

    /**
     * @param waitMs how long the caller waits for its result; zero or less waits without limit. A
     *   caller that times out has its job taken off the queue and is answered with an error.
     */
    fun call(request: JSONObject, priority: Priority, waitMs: Long = 0L): JSONObject {
        val job = enqueue(priority) { engine -> serve(request, engine) }
        return try {
            if (waitMs <= 0) {
                job.result.get() as JSONObject
            } else {
                job.result.get(waitMs, TimeUnit.MILLISECONDS) as JSONObject
            }
        } catch (e: TimeoutException) {
            // Removing only helps while the job still waits; a job already running finishes and
            // its result is dropped.
            queue.remove(job)
            JSONObject().put("error", "timed out")
        } catch (e: ExecutionException) {
            // A failed job is answered as a JSON error rather than thrown at the caller.
            JSONObject().put("error", (e.cause ?: e).message ?: (e.cause ?: e)::class.simpleName)
        }
    }

    fun runUnit(
        request: TranslationUnitRun.Request,
        priority: Priority,
        isCancelled: () -> Boolean = { false },
        onText: (String) -> Unit = {},
    ): TranslationUnitRun.Result? {
        // The engine is resolved inside the job, on the worker, because engineFor may only run
        // there.
        val job = enqueue(priority) run@{ loaded ->
            loaded(Target.TRANSLATION)?.let {
                TranslationUnitRun(it).run(request, isCancelled, onText)
            }
        }
        return try {
            job.result.get() as TranslationUnitRun.Result?
        } catch (e: ExecutionException) {
            // A run that failed is logged and answered as no result.
            Log.w(TAG, "unit not run: ${(e.cause ?: e)::class.simpleName}")
            // A failed run and a missing model both come back as null to the caller.
            null
        }
    }

    /**
     * One generation on the AI model, behind whatever else is queued before it. The result is the
     * engine's, or null when no model is installed.
     */
    fun complete(
        system: String,
        user: String,
        priority: Priority,
        isCancelled: () -> Boolean,
    ): LlamaTranslator.Output? {
        // Runs against Target.AI; when the AI model shares the translation file this resolves to
        // the translation slot's engine.
        val job = enqueue(priority) { engine -> engine(Target.AI)?.complete(system, user, isCancelled) }
        return try {
            job.result.get() as LlamaTranslator.Output?
        } catch (e: InterruptedException) {
            // The caller stopped waiting, so its job leaves the queue rather than running for nobody.
            queue.remove(job)
            throw e
        } catch (e: ExecutionException) {
            // The job's own exception is rethrown unwrapped, so callers see the engine's failure
            // type rather than ExecutionException.
            throw e.cause ?: e
        }
    }

    /**
     * Closes the loaded engines on the worker and waits until that is done. The next job reloads
     * whatever model it needs.
     */
    fun releaseEngine() {
        // Queued at LOCAL priority, so it runs ahead of queued LAN and REMOTE work but after
        // earlier LOCAL jobs.
        enqueue(Priority.LOCAL) { _ ->
            closeAll()
            null
        }.result.get()
    }

    /**
     * Closes the AI slot's engine on the worker and waits until that is done; the translation
     * slot stays loaded. An AI model on the translation model's file has no slot of its own, so
     * then nothing is closed.
     */
    fun releaseAiEngine() {
        enqueue(Priority.LOCAL) { _ ->
            synchronized(this) { engines.remove(Target.AI)?.let { runCatching { it.close() } } }
            null
        }.result.get()
    }

    /**
     * Closes the loaded engines and runs [work] as one job on the worker, so no other job can load
     * a model while it runs.
     */
    fun <T> aloneWithModel(work: () -> T): T {
        val job = enqueue(Priority.LOCAL) { _ ->
            closeAll()
            // No engine is loaded while work runs, since it occupies the only worker and the next
            // job that needs a model reopens one.
            work()
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            job.result.get() as T
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun enqueue(priority: Priority, work: ((Target) -> TranslateEngine?) -> Any?): Job {
        // The sequence number is taken before the job is queued, so it follows the order in which
        // callers reached enqueue.
        val job = Job(priority, order.incrementAndGet(), work)
        synchronized(this) {
            queue.add(job)
            if (worker == null) {
                // A daemon thread, so a worker idling toward its unload never keeps the process
                // alive.
                worker = Thread(::drain, "bradania-translate-service").apply {
                    isDaemon = true
                    start()
                }
            }
        }
        return job
    }

    /** The one loop. Exits, and closes the model, after [IDLE_UNLOAD_MS] with nothing to do. */
    private fun drain() {
        while (true) {
            // The timed poll is what ends the worker: a null here means no job arrived for
            // IDLE_UNLOAD_MS, not that the queue was interrupted.
            val job = queue.poll(IDLE_UNLOAD_MS, TimeUnit.MILLISECONDS)
            if (job == null) {
                // Empty and still holding resources: decide under the lock so a concurrent enqueue
                // either lands before the check (and we see it) or starts a fresh worker after it.
                synchronized(this) {
                    // A job added between the poll and this lock is still queued, so the loop
                    // continues instead of exiting; enqueue holds the same lock, so it either sees
                    // worker set or starts a new one.
                    if (queue.isEmpty()) {
                        closeAll()
                        // Cleared under the lock so the next enqueue starts a fresh thread rather
                        // than handing work to one that is returning.
                        worker = null
                        return
                    }
                }
                continue
            }
            try {
                // Every job's future is completed, normally or exceptionally, so a waiting caller
                // is never left blocked by a job that threw.
                job.result.complete(job.work(::engineFor))
            } catch (e: Throwable) {
                job.result.completeExceptionally(e)
            }
        }
    }

    private fun serve(request: JSONObject, engine: (Target) -> TranslateEngine?): JSONObject {
        val sourceText = request.optString("sourceText")
        // Checked before the model is loaded, so a malformed request never opens an engine.
        if (sourceText.isBlank()) return JSONObject().put("error", "sourceText is required")
        val lang = language(request.optString("targetLanguage"))
            ?: return JSONObject().put("error", "unsupported targetLanguage")
        val loaded = engine(Target.TRANSLATION)
            ?: return JSONObject().put("error", "no model installed")
        // The glossary op returns early with an empty text when trimming gives null.
        if (request.optString("op") == "glossary") return JSONObject()
            .put("text", TranslationGlossary.trimmed(loaded.glossary(sourceText, lang.english)) ?: "")
            .put("modelID", loaded.modelId)
            .put("pipelineVersion", 6)
        // A blank glossary field counts as no glossary.
        val glossary = request.optString("glossary").takeIf { it.isNotBlank() }
            ?.let(TranslationGlossary::trimmed)
        val result = TranslationUnitRun(loaded).run(
            TranslationUnitRun.Request.received(sourceText, lang, glossary),
        )
        return JSONObject()
            .put("text", result.text)
            .put("modelID", loaded.modelId)
            .put("pipelineVersion", 6)
            .also { reply -> result.stoppedBy?.let { reply.put("stoppedBy", it.wire) } }
    }

    private val service = object : PluginService {
        override val name = "translate"
        override val version = 1

        // LAN requests wait at most LAN_WAIT_MS, below IDLE_UNLOAD_MS, and are answered with a
        // timeout error after that.
        override fun handle(request: JSONObject): JSONObject = call(request, Priority.LAN, LAN_WAIT_MS)
    }

    private class Job(
        val priority: Priority,
        val order: Long,
        val work: ((Target) -> TranslateEngine?) -> Any?,
        val result: CompletableFuture<Any?> = CompletableFuture(),
    ) : Comparable<Job> {
        /**
         * Priority ordinal first, then enqueue order, so jobs of the same priority run first-in
         * first-out; order from the AtomicLong is unique, so no two jobs compare equal.
         */
        override fun compareTo(other: Job): Int =
            compareValuesBy(this, other, { it.priority.ordinal }, { it.order })
    }

    companion object {
        const val TAG = "BradaniaTranslate"

        /** How long the worker waits with nothing to do before it closes the engines and exits. */
        const val IDLE_UNLOAD_MS = 300_000L

        /** How long a LAN caller waits for its answer before it is answered as a timeout. */
        const val LAN_WAIT_MS = 170_000L

        /**
         * The target language a request names, by English name or by name; blank means Japanese.
         * Null when the name is unknown or the language is not available on this device.
         */
        internal fun language(name: String): TranslationTargetLanguage? {
            val trimmed = name.trim()
            // A blank or whitespace-only name selects Japanese.
            val row = if (trimmed.isEmpty()) {
                TranslationTargetLanguage.JAPANESE
            } else {
                // The English name is tried first; the other name is only looked up when it does
                // not match.
                TranslationTargetLanguage.namedByEnglish(trimmed) ?: TranslationTargetLanguage.named(trimmed)
            }
            // A known language that the gate does not report as ON_DEVICE is treated like an
            // unknown name.
            return row?.takeIf {
                TranslationLanguageGate.statusOf(it.code) == TranslationLanguageGate.Status.ON_DEVICE
            }
        }

        internal fun row(english: String): TranslationTargetLanguage =
            TranslationTargetLanguage.namedByEnglish(english) ?: TranslationTargetLanguage.JAPANESE
    }
}

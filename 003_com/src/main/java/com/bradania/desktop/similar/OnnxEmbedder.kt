package com.bradania.desktop.similar

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession

import com.bradania.mendeley.similar.PassageEmbedder
import com.bradania.mendeley.similar.SentenceChunker
import com.bradania.mendeley.similar.VectorMath
import com.bradania.mendeley.similar.WordPieceTokenizer

import java.nio.LongBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Embeds passages with an ONNX model run through ONNX Runtime's Java bindings.
 *
 * Tokenization, pooling and vector math are the shared code from `:similar`.
 * Each text is split into chunks of at most [MAX_CHUNK_CHARS] characters.
 * Every chunk is embedded on its own, and the chunk vectors are averaged
 * per text, weighted by chunk length, then normalized.
 *
 * The session opens on first use and closes itself after [idleMillis]
 * without a call to [embed].
 */
class OnnxEmbedder private constructor(
    private val model: EmbeddingModel,
    private val tokenizer: WordPieceTokenizer,
    private val threads: Int,
    private val idleMillis: Long,
) : PassageEmbedder {

    override val modelId: String = "all-MiniLM-L6-v2/quint8/1"
    override val dimensions: Int = 384

    private var session: OrtSession? = null
    private var idleClose: ScheduledFuture<*>? = null

    /** Time the last session load took, in milliseconds. */
    @Volatile
    var lastLoadMillis: Long = 0
        private set

    @Synchronized
    override fun embed(texts: List<String>): List<FloatArray> {
        if (texts.isEmpty()) return emptyList()
        // Each chunk is tagged with the index of its source text so its vector is summed into that
        // text's slot.
        val windows = texts.flatMapIndexed { index, text ->
            val chunks = SentenceChunker.chunks(text, MAX_CHUNK_CHARS)
            chunks.map { index to it }
        }
        val sums = MutableList(texts.size) { FloatArray(dimensions) }
        val weights = FloatArray(texts.size)
        // The session is opened only after chunking, and only when at least one text was given.
        val live = open()
        windows.forEach { pair ->
            val (owner, text) = pair
            // Chunks go through the model one at a time as a batch of one, so no padding is ever
            // added within a batch.
            val vector = run(live, listOf(tokenizer.encode(text))).single()
            val weight = text.length.toFloat()
            // Each dimension is added scaled by the chunk's character count, so a 900-character
            // chunk counts three times as much as a 300-character one in the text's average.
            sums[owner].forEachIndexed { i, _ -> sums[owner][i] += vector[i] * weight }
            weights[owner] += weight
        }
        // The idle timer restarts only after a successful pass; if a chunk throws, the session
        // stays open with the previous timer still pending.
        scheduleClose()
        return sums.mapIndexed { index, vector ->
            if (weights[index] > 0f) vector.indices.forEach { vector[it] /= weights[index] }
            VectorMath.normalize(vector)
        }
    }

    private fun run(live: OrtSession, rows: List<IntArray>): List<FloatArray> {
        val environment = OrtEnvironment.getEnvironment()
        // Rows are padded to the longest one; padded positions keep id 0 and mask 0, so mean
        // pooling skips them.
        val length = rows.maxOf { it.size }
        val ids = LongArray(rows.size * length)
        val mask = LongArray(rows.size * length)
        rows.forEachIndexed { row, tokens ->
            tokens.indices.forEach { index ->
                ids[row * length + index] = tokens[index].toLong()
                mask[row * length + index] = 1
            }
        }
        val shape = longArrayOf(rows.size.toLong(), length.toLong())
        OnnxTensor.createTensor(environment, LongBuffer.wrap(ids), shape).use { input ->
            OnnxTensor.createTensor(environment, LongBuffer.wrap(mask), shape).use { attentionMask ->
                val type = OnnxTensor.createTensor(
                    environment, LongBuffer.wrap(LongArray(ids.size)), shape,
                )
                type.use { tokenTypes ->
                    val inputs = mapOf(
                        "input_ids" to input,
                        "attention_mask" to attentionMask,
                        "token_type_ids" to tokenTypes,
                    )
                    live.run(inputs).use { result ->
                        val tensor = result.get(0) as OnnxTensor
                        val flat = tensor.floatBuffer
                        // The output is read as [rows, length, dimensions] floats; row 2 of a
                        // batch with length 10 starts at 2 * 10 * 384 = 7680.
                        val seqLength = length * dimensions
                        return rows.indices.map { row ->
                            val block = FloatArray(seqLength)
                            // Absolute positioning makes each row read independent of where the
                            // previous get left the buffer.
                            flat.position(row * seqLength)
                            flat.get(block)
                            val rowMask = mask.copyOfRange(row * length, (row + 1) * length)
                            VectorMath.normalize(VectorMath.meanPool(block, rowMask, dimensions))
                        }
                    }
                }
            }
        }
    }

    /** Opens the session on first use and reuses it until it is closed. */
    private fun open(): OrtSession {
        session?.let { return it }
        val started = System.nanoTime()
        val environment = environment()
        val options = OrtSession.SessionOptions()
        options.setIntraOpNumThreads(threads)
        // With one inter-op thread and sequential mode, all parallelism comes from the intra-op
        // pool sized by threads.
        options.setInterOpNumThreads(1)
        @Suppress("DEPRECATION")
        options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // Spinning is disabled so idle pool threads wait instead of busy-polling between calls.
        options.addConfigEntry("session.intra_op.allow_spinning", "0")
        options.addConfigEntry("session.inter_op.allow_spinning", "0")
        val created = environment.createSession(model.model.absolutePath, options)
        // The options are only needed while the session is created.
        options.close()
        session = created
        lastLoadMillis = (System.nanoTime() - started) / 1_000_000
        android.util.Log.i(
            TAG, "model loaded in ${lastLoadMillis} ms (${threads} threads)",
        )
        return created
    }

    private fun scheduleClose() {
        // Cancelling without interrupting lets a close that has already started finish; it waits
        // on this object's lock anyway.
        idleClose?.cancel(false)
        idleClose = closer.schedule({ close() }, idleMillis, TimeUnit.MILLISECONDS)
    }

    /** Safe to call at any time; the next search reopens. */
    @Synchronized
    fun close() {
        idleClose?.cancel(false)
        idleClose = null
        // Calls from the idle thread and from closeAll take the same lock as embed, so a session
        // is never closed mid-run.
        session?.close()
        session = null
    }

    @Synchronized
    fun isOpen(): Boolean = session != null

    companion object {

        private const val TAG = "BradaniaSimilar"

        /** @see SentenceChunker */
        const val MAX_CHUNK_CHARS = 1_000

        /**
         * A daemon thread keeps a pending idle close from holding the process open at exit.
         */
        private val closer = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "similar-model-idle").apply { isDaemon = true }
        }

        @Volatile
        private var environmentReady = false

        /**
         * Weak keys let an embedder that nobody references drop out of the set without an explicit
         * remove.
         */
        private val live = java.util.Collections.synchronizedSet(
            java.util.Collections.newSetFromMap(java.util.WeakHashMap<OnnxEmbedder, Boolean>()),
        )

        /**
         * Closes every embedder in the process, outside the lock on the set
         * of live embedders.
         */
        fun closeAll() {
            synchronized(live) { live.toList() }.forEach { runCatching { it.close() } }
        }

        /** The process-wide environment; telemetry is switched off on first use. */
        @Synchronized
        private fun environment(): OrtEnvironment {
            val created = OrtEnvironment.getEnvironment(
                OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR, "bradania",
            )
            // The flag guards the telemetry call so it runs once per process.
            if (!environmentReady) {
                runCatching { created.setTelemetry(false) }
                    .onFailure {
                        android.util.Log.w(TAG, "telemetry: ${it::class.simpleName}")
                    }
                environmentReady = true
            }
            return created
        }

        /**
         * `null` when there is no model, no usable native library for this
         * machine, or loading fails; callers treat that as "feature absent".
         */
        fun create(
            model: EmbeddingModel? = EmbeddingModel.locate(),
            threads: Int = defaultThreads(),
            idleMillis: Long = 90_000,
        ): OnnxEmbedder? {
            if (model == null || !model.present) return null
            // The native path must be set before any OrtEnvironment call loads the runtime.
            if (!OnnxNatives.prepare()) return null
            return try {
                environment()
                OnnxEmbedder(
                    model, WordPieceTokenizer.load(model.vocab), threads, idleMillis,
                ).also { live.add(it) }
            } catch (exception: Exception) {
                android.util.Log.w(TAG, "model unavailable: ${exception::class.simpleName}")
                null
            } catch (error: LinkageError) {
                // A native runtime that cannot be linked counts as absent.
                android.util.Log.w(TAG, "runtime unavailable: ${error::class.simpleName}")
                null
            }
        }

        /** Two threads on machines with at least four cores, otherwise one. */
        fun defaultThreads(): Int =
            if (Runtime.getRuntime().availableProcessors() >= 4) 2 else 1
    }
}

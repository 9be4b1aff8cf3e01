package com.bradania.mendeley.embedding

import com.bradania.mendeley.translation.LlamaRuntime

class LlamaEmbedder private constructor(
    private val model: Long,
    private val ctx: Long,
    val dimensions: Int,
    private val sequences: Int,
) : AutoCloseable {

    private var closed = false

    /**
     * Embeds [texts], in the input's order. Empty texts yield zero vectors rather than asking the
     * model to decode nothing, and longer texts keep their first 512 tokens.
     *
     * @throws Failure when the embedder is closed or the model does not give vectors.
     */
    @Synchronized
    fun embed(texts: List<String>): List<FloatArray> {
        if (closed) throw Failure("closed")
        val tokenized = texts.map { tokens(it) }
        val out = arrayOfNulls<FloatArray>(texts.size)
        // Only non-empty token lists are decoded; the others stay null and become zero vectors at
        // the end.
        val real = tokenized.indices.filter { tokenized[it].isNotEmpty() }
        // Each group fills at most sequences slots, matching the sequence count the context was
        // created with.
        for (group in real.chunked(sequences)) {
            val lengths = IntArray(group.size) { tokenized[group[it]].size }
            val all = IntArray(lengths.sum())
            var at = 0
            for (i in group) {
                tokenized[i].copyInto(all, at)
                at += tokenized[i].size
            }
            // Vectors come back flat, one after another in group order: text k occupies indices
            // k*dimensions until (k+1)*dimensions.
            val flat = LlamaRuntime.embed(ctx, all, lengths, dimensions)
                ?: throw Failure("the model gave no vectors (${group.size} texts, ${all.size} tokens)")
            for ((k, i) in group.withIndex()) {
                // Normalized to unit length.
                out[i] = normalize(flat.copyOfRange(k * dimensions, (k + 1) * dimensions))
            }
        }
        return out.map { it ?: FloatArray(dimensions) }
    }

    internal fun tokens(text: String): IntArray {
        if (text.isEmpty()) return IntArray(0)
        val all = LlamaRuntime.tokenizeEx(model, text, addSpecial = true, parseSpecial = false)
        // Truncated to 512 tokens so that sequences * 512 context tokens always fit a full group.
        return if (all.size > 512) all.copyOf(512) else all
    }

    @Synchronized
    override fun close() {
        // Closing twice is a no-op, so the native context and model are freed only once.
        if (closed) return
        closed = true
        LlamaRuntime.contextFree(ctx)
        LlamaRuntime.modelFree(model)
    }

    class Failure(message: String) : Exception(message)

    companion object {
        const val SEQUENCES = 8

        /** Tokens per decode. */
        const val UBATCH = 512

        /**
         * Loads [path] for embedding.
         *
         * @throws Failure when the library, the model file or the context is bad.
         */
        fun open(path: String, sequences: Int = SEQUENCES, gpuLayers: Int = 0,
                 threads: Int = Runtime.getRuntime().availableProcessors().let { maxOf(2, it - 2) },
                 ubatch: Int = UBATCH): LlamaEmbedder {
            if (!LlamaRuntime.canEmbed) throw Failure("bradania_llama cannot embed (missing, or older than API 3)")
            LlamaRuntime.backendInit()
            val model = LlamaRuntime.embeddingModelLoad(path, gpuLayers).takeIf { it != 0L }
                ?: throw Failure("could not load $path")
            // Every one of a context's sequences needs its room at once.
            val nCtx = sequences * 512
            // The micro-batch is capped at the context size so it never exceeds what the context
            // holds.
            val ctx = LlamaRuntime.embedContextNew(model, nCtx, sequences, minOf(ubatch, nCtx), threads)
            if (ctx == 0L) {
                // Each failure path frees what was already allocated before throwing.
                LlamaRuntime.modelFree(model)
                throw Failure("could not make an embedding context for $path")
            }
            val dimensions = LlamaRuntime.modelEmbeddingSize(model)
            if (dimensions <= 0) {
                LlamaRuntime.contextFree(ctx)
                LlamaRuntime.modelFree(model)
                throw Failure("$path has no embedding size")
            }
            return LlamaEmbedder(model, ctx, dimensions, sequences)
        }

        private fun normalize(v: FloatArray): FloatArray {
            var sum = 0.0
            // Summed in Double to limit rounding over 1,024 or more components.
            for (x in v) sum += x * x
            val norm = kotlin.math.sqrt(sum).toFloat()
            // An all-zero vector is left as it is instead of being divided by zero.
            if (norm > 0f) for (i in v.indices) v[i] /= norm
            return v
        }
    }
}

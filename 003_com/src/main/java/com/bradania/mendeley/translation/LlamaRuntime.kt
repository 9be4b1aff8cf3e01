package com.bradania.mendeley.translation

import com.bradania.desktop.translation.LlamaNative
import com.bradania.desktop.translation.TranslationEngines
import java.lang.foreign.MemorySegment

internal object LlamaRuntime {
    const val EMBEDDING_API = 3

    /**
     * Whether a translation engine can be chosen ([canEmbed] implies [available]).
     */
    val available: Boolean get() = TranslationEngines.choose() != null

    /** Embedding additionally needs native embedding support. */
    val canEmbed: Boolean get() = available && LlamaNative.embeds

    /**
     * Handles are raw native addresses carried as Long and rewrapped here on every call.
     */
    private fun seg(handle: Long): MemorySegment = MemorySegment.ofAddress(handle)

    /** The chosen engine, or CPU if none has been chosen yet. */
    private fun engine(): TranslationEngines.Engine = TranslationEngines.chosen ?: TranslationEngines.Engine.CPU

    fun backendInit() {
        LlamaNative.backendInit()
    }
    fun modelLoad(
        path: String,
        gpuLayers: Int,
    ): Long {
        // A return of 0 means no engine could be chosen, so callers must treat 0 as "no model".
        val engine = TranslationEngines.choose() ?: return 0
        // The guarded block's MemorySegment result gives its address as the handle.
        return TranslationEngines.guarded(engine, "load") {
            LlamaNative.modelLoadEx(path, TranslationEngines.gpuLayers(gpuLayers), -1, false)
        }.address()
    }

    /** Latch to CPU mid-process. */
    fun fallBack(): Boolean = TranslationEngines.fallBack()
    fun modelFree(model: Long) = LlamaNative.modelFree(seg(model))
    fun contextNew(model: Long, nCtx: Int, nBatch: Int, nThreads: Int): Long =
        TranslationEngines.guarded(engine(), "context") {
            LlamaNative.contextNew(seg(model), nCtx, nBatch, nThreads)
        }.address()
    /**
     * The context is dropped from the set before it is freed, so a new context given the same
     * address is guarded again.
     */
    fun contextFree(ctx: Long) {
        // Addresses are reusable: a future context landing on the same address must not
        // inherit "already computed".
        synchronized(computed) { computed.remove(ctx) }
        LlamaNative.contextFree(seg(ctx))
    }

    fun tokenizeEx(model: Long, text: String, addSpecial: Boolean, parseSpecial: Boolean): IntArray =
        LlamaNative.tokenizeEx(seg(model), text, addSpecial, parseSpecial)
    fun tokenAttr(model: Long, token: Int): Int = LlamaNative.tokenAttr(seg(model), token)
    fun tokenToPiece(model: Long, token: Int): ByteArray = LlamaNative.tokenToPiece(seg(model), token)
    fun tokenIsEog(model: Long, token: Int): Boolean = LlamaNative.tokenIsEog(seg(model), token)
    fun chatPrompt(model: Long, system: String, user: String): String? =
        LlamaNative.chatPrompt(seg(model), system, user)
    fun templateHasThinking(model: Long): Boolean = LlamaNative.templateHasThinking(seg(model))
    fun memoryClear(ctx: Long) = LlamaNative.memoryClear(seg(ctx))
    fun memorySeqRm(ctx: Long, from: Int, to: Int): Boolean = LlamaNative.memorySeqRm(seg(ctx), from, to)

    /**
     * Contexts whose first decode or embed has been issued. Only that first compute call
     * of a context runs under the engine guard.
     */
    private val computed = HashSet<Long>()

    /**
     * Set.add returns true only for the first call per context, which makes the check and the
     * marking one atomic step under the lock.
     */
    fun decode(ctx: Long, tokens: IntArray, pos0: Int, logitsLast: Boolean): Int {
        val first = synchronized(computed) { computed.add(ctx) }
        // Later decodes skip the guard. Only the first compute on a context is checked against the
        // engine.
        if (!first) return LlamaNative.decode(seg(ctx), tokens, pos0, logitsLast)
        return TranslationEngines.guarded(engine(), "compute") {
            LlamaNative.decode(seg(ctx), tokens, pos0, logitsLast)
        }
    }

    /** Separate model load for the embedding role. */
    fun embeddingModelLoad(path: String, gpuLayers: Int): Long {
        val engine = TranslationEngines.choose() ?: return 0
        return TranslationEngines.guarded(engine, "load") {
            LlamaNative.modelLoadEx(path, TranslationEngines.gpuLayers(gpuLayers), -1, false)
        }.address()
    }

    fun embedContextNew(model: Long, nCtx: Int, nSeqMax: Int, nUbatch: Int, nThreads: Int): Long =
        TranslationEngines.guarded(engine(), "context") {
            LlamaNative.embedContextNew(seg(model), nCtx, nSeqMax, nUbatch, nThreads)
        }.address()

    fun modelEmbeddingSize(model: Long): Int = LlamaNative.modelEmbeddingSize(seg(model))

    /** Batched embedding decode; may return null. */
    fun embed(ctx: Long, tokens: IntArray, lengths: IntArray, nEmbd: Int): FloatArray? {
        val first = synchronized(computed) { computed.add(ctx) }
        if (!first) return LlamaNative.embed(seg(ctx), tokens, lengths, nEmbd)
        return TranslationEngines.guarded(engine(), "compute") {
            LlamaNative.embed(seg(ctx), tokens, lengths, nEmbd)
        }
    }

    fun synchronize(ctx: Long) = LlamaNative.synchronize(seg(ctx))
    fun vocabCount(model: Long): Int = LlamaNative.vocabCount(seg(model))
    fun logits(ctx: Long, vocab: Int): FloatArray? = LlamaNative.logits(seg(ctx), vocab)
}

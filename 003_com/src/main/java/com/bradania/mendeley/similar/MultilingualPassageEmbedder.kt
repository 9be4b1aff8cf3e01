package com.bradania.mendeley.similar

import com.bradania.mendeley.embedding.EmbeddingEngine

/** The multilingual embedding model — Qwen3-Embedding-0.6B Q8, 1024-dim.
 *  Wraps the app-owned EmbeddingEngine. */
class MultilingualPassageEmbedder(
    private val engine: EmbeddingEngine,
) : PassageEmbedder {

    /**
     * Stored alongside every vector. Changing it leaves existing vectors unmatched, so search
     * would not use them.
     */
    override val modelId: String = "qwen3-embedding-0.6b-q8_0"

    /**
     * Declared width of the vectors the engine returns. Per the interface contract it must match
     * their real length.
     */
    override val dimensions: Int = 1024

    override fun embed(texts: List<String>): List<FloatArray> = engine.embed(texts)
}

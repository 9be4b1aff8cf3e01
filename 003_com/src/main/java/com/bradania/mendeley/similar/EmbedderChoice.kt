package com.bradania.mendeley.similar

import com.bradania.mendeley.embedding.EmbeddingChoice

/**
 * Which embedding model is read from, and which one new passages are indexed
 * with. Both are decided by [EmbeddingChoice], independently of each other.
 */
object EmbedderChoice {

    /** The model newly opened passages are embedded with, as picked by
     *  [EmbeddingChoice.indexing] from the available models; null when nothing can embed. */
    fun forIndexing(multilingual: PassageEmbedder?, bundled: PassageEmbedder?): PassageEmbedder? =
        when (EmbeddingChoice.indexing(multilingual != null, bundled != null)) {
            // Each branch returns the embedder passed in, so a choice whose model is null yields
            // null.
            EmbeddingChoice.Model.MULTILINGUAL -> multilingual
            EmbeddingChoice.Model.BUNDLED -> bundled
            null -> null
        }

    /** The model [SimilarPassages] reads from, as picked by [EmbeddingChoice.search].
     *  [counts] maps a model id to (stored vectors, embeddable passages). The bundled
     *  model is counted by its own id when loaded, else by [bundledModelId]; the
     *  multilingual model's vectors are counted only when it is loaded. */
    fun forSearch(
        bundled: PassageEmbedder?,
        multilingual: PassageEmbedder?,
        bundledModelId: String,
        counts: (modelId: String) -> Pair<Int, Int>,
    ): PassageEmbedder? {
        // The embeddable count comes from this one call. It is read even when the bundled model is
        // not loaded, through its fallback id.
        val (bundledVectors, embeddable) = counts(bundled?.modelId ?: bundledModelId)
        return when (
            EmbeddingChoice.search(
                multilingual != null,
                if (multilingual != null) counts(multilingual.modelId).first else 0,
                bundled != null,
                bundledVectors,
                embeddable,
            )
        ) {
            EmbeddingChoice.Model.MULTILINGUAL -> multilingual
            EmbeddingChoice.Model.BUNDLED -> bundled
            null -> null
        }
    }
}

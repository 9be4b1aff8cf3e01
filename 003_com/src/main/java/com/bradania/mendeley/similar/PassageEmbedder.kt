package com.bradania.mendeley.similar

/** A sentence-embedding model Bradania indexes passages with. A vector index is
 *  built with a single model's vectors and can only be queried with that same
 *  model. */
interface PassageEmbedder {
    /** Stable model identity, kept alongside the vectors it produced. */
    val modelId: String

    /** Vector width [embed] returns. */
    val dimensions: Int

    /** Embeds one batch of already chunked passages, index-aligned with the
     *  inputs. */
    fun embed(texts: List<String>): List<FloatArray>
}

package com.bradania.mendeley.embedding

/**
 * Which model the embedding work runs on - semantic search, indexing and the rebuild progress all follow
 * this one decision.
 *
 * The multilingual model is used for search only once it has covered [SWITCH_COVERAGE] of the
 * collection, or when the bundled model has nothing or is not available. Until then the bundled model
 * does the searching.
 */
object EmbeddingChoice {
    /** How much of the collection the multilingual model has to have seen before it is used. */
    const val SWITCH_COVERAGE = 0.9

    /**
     * A search question has to be embedded with the same model as the vectors it is compared
     * against.
     */
    enum class Model { BUNDLED, MULTILINGUAL }

    /** The model a question embedded right now has to be built with. */
    fun search(multilingual: Boolean, multilingualCount: Int, bundledAvailable: Boolean, bundledCount: Int, embeddable: Int): Model? =
        when {
            // The multilingual model takes over once it covers enough of the collection, or when the
            // bundled model has no vectors or is not available.
            multilingual && multilingualCount > 0 &&
                (multilingualCount >= embeddable * SWITCH_COVERAGE || bundledCount == 0 || !bundledAvailable) -> Model.MULTILINGUAL
            // The bundled model keeps searching while the multilingual one is still partial, so
            // results come from one complete set of vectors.
            bundledAvailable -> Model.BUNDLED
            // Without the bundled model, the multilingual one is the only way to search at all.
            multilingual -> Model.MULTILINGUAL
            else -> null
        }

    /** The model new papers are embedded with. */
    fun indexing(multilingual: Boolean, bundledAvailable: Boolean): Model? =
        if (multilingual) Model.MULTILINGUAL else if (bundledAvailable) Model.BUNDLED else null

    /** How far a rebuild into the multilingual model has got, in papers, or null while there is nothing
     *  to embed or it already covers [SWITCH_COVERAGE] of the collection. */
    fun rebuilding(multilingualCount: Int, embeddable: Int): Pair<Int, Int>? =
        if (embeddable <= 0 || multilingualCount >= embeddable * SWITCH_COVERAGE) null else multilingualCount to embeddable
}

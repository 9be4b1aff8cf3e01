package com.bradania.desktop.similar

import com.bradania.mendeley.similar.PassageEmbedder

/** The embedder to search [indexer]'s vectors with, or `null` when none can be built. */
internal fun resolveModel(indexer: PassageIndexer): PassageEmbedder? =
    // An override, when set, takes precedence over the model lookup.
    SimilarPassages.embedderOverride?.invoke()
        ?: SimilarPassages.searchModel(
            indexer.store,
            SimilarPassages.embedder(),
            MultilingualEmbedding.embedder(),
        )

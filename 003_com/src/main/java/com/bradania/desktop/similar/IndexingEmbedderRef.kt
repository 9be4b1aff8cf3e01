package com.bradania.desktop.similar

// Bound reference to SimilarPassages.indexingEmbedder.
internal val indexingEmbedderRef get() = SimilarPassages::indexingEmbedder

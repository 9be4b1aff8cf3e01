package com.bradania.desktop.similar

import java.io.File

/** Looks up passages similar to the given text in the given file. */
private suspend fun findSimilar(text: String, file: File) =
    SimilarPassages.find(text, file)

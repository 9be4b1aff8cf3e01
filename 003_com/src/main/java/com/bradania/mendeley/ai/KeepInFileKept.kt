package com.bradania.mendeley.ai

/**
 * Writes the card JSON into the document bytes through `set` and returns the result.
 */
suspend fun keepInFileKept(
    set: (doc: ByteArray, card: ByteArray) -> ByteArray,
    doc: ByteArray,
    cardJson: ByteArray,
): ByteArray =
    set(doc, cardJson)

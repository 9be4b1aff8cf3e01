package com.bradania.mendeley.mendeley

/** Rewrites the document's notes with [html], passing on [lastModified]. */
suspend fun MendeleyClient.rewriteNotesWith(
    documentId: String,
    html: String,
    lastModified: String,
) {
    // The timestamp goes through unchanged; this wrapper adds no check of its own.
    rewriteNotes(documentId, html, lastModified)
}

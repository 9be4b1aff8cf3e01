package com.bradania.mendeley.mendeley

/** Reads the document's current notes field. */
suspend fun MendeleyClient.fetchNotes(documentId: String): MendeleyNotesField.Current =
    documentNotes(documentId)

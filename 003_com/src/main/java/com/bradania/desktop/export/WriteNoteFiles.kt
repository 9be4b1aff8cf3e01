package com.bradania.desktop.export

import java.io.File

/** Writes the notes into [notesDir]; returns the files written. */
internal fun writeNoteFiles(notes: NotesExport, notesDir: File): List<File> =
    notes.writeTo(notesDir)

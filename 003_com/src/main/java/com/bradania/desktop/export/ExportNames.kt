package com.bradania.desktop.export

import com.bradania.desktop.workspace.OpenPaper

/**
 * The sanitized name a paper's export is written under: its trimmed title, or the PDF's file name
 * without extension when the title is blank.
 */
fun OpenPaper.exportStem(): String =
    NotesExport.safeName(title.trim().ifEmpty { file.nameWithoutExtension })

/** Export names for the papers of a batch, numbered where two would collide. */
fun uniqueStems(papers: List<OpenPaper>): List<String> = uniqueNames(papers.map { it.exportStem() })

/**
 * Suffixes each repeat of a name (compared case-insensitively) with its occurrence number, so the
 * second "a" becomes "a-2".
 */
fun uniqueNames(names: List<String>): List<String> {
    // Keys are lowercased, so "Notes" then "notes" yields "Notes", "notes-2"; each result keeps
    // its own casing.
    val seen = mutableMapOf<String, Int>()
    return names.map { name ->
        val n = (seen[name.lowercase()] ?: 0) + 1
        seen[name.lowercase()] = n
        // The first occurrence stays bare and later ones count from 2, e.g. "a", "a", "a" gives
        // "a", "a-2", "a-3".
        if (n == 1) name else "$name-$n"
    }
}

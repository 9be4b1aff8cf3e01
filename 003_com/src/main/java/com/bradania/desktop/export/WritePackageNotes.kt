package com.bradania.desktop.export

import java.io.File

/** Writes the notes into the package dir: the rendered Markdown plus,
 *  when there are highlights, the `.json` notes bundle. */
internal fun PaperExport.writePackageNotes(files: MutableList<File>, dir: File, notes: NotesExport) {
    val md = File(dir, "$baseName-notes.md")
    md.writeText(notes.markdown())
    files += md
    // The JSON bundle is written only when there are highlights; the Markdown file is always
    // written and listed.
    if (annotations.highlights.isNotEmpty()) {
        val json = File(dir, "$baseName-notes-bundle.json")
        // The bundle is pretty-printed with an indent of two spaces.
        json.writeText(notes.bundle().toString(2))
        files += json
    }
}

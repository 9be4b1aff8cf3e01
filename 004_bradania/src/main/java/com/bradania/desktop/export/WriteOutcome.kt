package com.bradania.desktop.export

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.StoredHighlight

import java.nio.file.Path

/**
 * Write the note under [dir] through [NotesFolder.writeLocked]; of the
 * highlights only whether there are none is passed on.
 */
private suspend fun writeOutcome(
    dir: Path,
    paper: OpenPaper,
    known: String,
    facts: NotesExport.Paper,
    body: String,
    hint: String,
    highlights: List<StoredHighlight>,
    createOnly: Boolean,
): Pair<NotesFolder.Outcome, String?> =
    NotesFolder.writeLocked(
        dir,
        paper,
        known,
        facts,
        body,
        hint,
        highlights.isEmpty(),
        createOnly,
    )

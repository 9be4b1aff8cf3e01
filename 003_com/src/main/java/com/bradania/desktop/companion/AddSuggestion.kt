package com.bradania.desktop.companion

import com.bradania.desktop.similar.ThemePassages
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.ThemeSuggestionsModel

/** Add a suggestion to the model, appending its passage to the note's file. */
private suspend fun addSuggestion(
    model: ThemeSuggestionsModel<OpenPaper>,
    found: ThemeSuggestionsModel.Found<OpenPaper>,
    note: NoteDocument,
) {
    // The passage counts as added only when appending to the note's file reports DONE; any other
    // result is passed back to the model as a failure.
    model.add(found) { themeNote ->
        ThemePassages.add(themeNote, note.file) == NoteDocument.Appended.DONE
    }
}

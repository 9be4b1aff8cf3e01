package com.bradania.desktop.companion

import com.bradania.desktop.similar.PassageIndexer
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.similar.ThemeSuggestionsModel

/** Index the notes now, running an indexer pass with the immediate budget. */
private suspend fun indexNotes(
    model: ThemeSuggestionsModel<OpenPaper>,
    notes: List<ThemeSuggestions.Note>,
    indexer: PassageIndexer,
) {
    // The NOW budget is passed to an indexer pass that the model runs when it indexes these notes.
    model.indexNow(notes) { indexer.runPass(PassageIndexer.Budget.NOW) }
}

package com.bradania.desktop.similar

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.PassageEmbedder
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.similar.ThemeSuggestionsModel

/**
 * Retrieves the stored passages nearest to the notes' text, lets
 * [ThemeSuggestions.pick] decide what comes back, and resolves each pick to the
 * [OpenPaper] the viewer can open. Hits whose paper is not among [papers] are
 * dropped. Returns an empty list when there is no embedder, no note or no hit.
 */
internal suspend fun findPassages(
    embedder: PassageEmbedder?,
    notes: List<ThemeSuggestions.Note>,
    store: PassageStore,
    papers: suspend () -> List<OpenPaper>,
    dismissed: Set<String>,
): List<ThemeSuggestionsModel.Found<OpenPaper>> {
    // A null embedder means retrieval is unavailable, so no notes are embedded and the store is
    // never queried.
    val model = embedder ?: return emptyList()
    if (notes.isEmpty()) return emptyList()
    val vectors = ThemePassages.noteVectors.of(model.modelId, notes.map { it.text }, model::embed)
    // Hits must score at least 0.5 and at most 96 come back across all note vectors; near.query
    // records which note produced each hit.
    val hits = store.nearestToAny(vectors, model.modelId, 0.5f, 96)
    if (hits.isEmpty()) return emptyList()
    // Papers are keyed by absolute path because store hits carry a path, not a file id.
    val byPath = papers().associateBy { it.file.absolutePath }
    val candidates = hits.mapNotNull { near ->
        val paper = byPath[near.hit.path] ?: return@mapNotNull null
        ThemeSuggestions.Candidate(
            path = near.hit.path,
            fileId = paper.fileId,
            blockId = near.hit.blockId,
            page = near.hit.page,
            text = near.hit.text,
            score = near.hit.score,
            query = near.query,
        )
    }
    // The second lookup only rebuilds each Found from the map built above, so a pick's path always
    // matches a paper.
    return ThemeSuggestions.pick(candidates, notes, ThemeSuggestions.sources(notes), dismissed)
        .mapNotNull { s -> byPath[s.path]?.let { ThemeSuggestionsModel.Found(s, it) } }
}

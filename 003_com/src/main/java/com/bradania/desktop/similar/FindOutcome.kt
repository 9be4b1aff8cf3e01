package com.bradania.desktop.similar

import com.bradania.desktop.similar.SimilarPassages.Outcome
import com.bradania.desktop.similar.SimilarPassages.Result
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.PassageEmbedder
import java.io.File

/** Run a query against an already-open [indexer] with [embedder], and pair each hit with the
 * paper from [papers] that it came from. */
internal suspend fun findOutcome(
    embedder: PassageEmbedder?,
    indexer: PassageIndexer,
    text: String,
    excluding: File?,
    limit: Int,
    papers: suspend () -> List<OpenPaper>,
): Outcome {
    // A missing embedder ends the search before the store is read, so no vectors are ever compared
    // without a model.
    val model = embedder ?: return Outcome.ModelUnavailable
    if (indexer.store.counts(model.modelId).embedded == 0) return Outcome.NothingIndexed

    // An empty embedding result yields an empty hit list rather than an error.
    val query = model.embed(listOf(text)).firstOrNull() ?: return Outcome.Found(emptyList())
    val hits = indexer.store.nearest(query, model.modelId, excluding?.absolutePath, limit)

    // Hits are keyed by absolute path, so both sides must use the same form of the file's path.
    val byPath = papers().associateBy { it.file.absolutePath }
    return Outcome.Found(hits.mapNotNull { hit ->
        val paper = byPath[hit.path] ?: return@mapNotNull null // no longer in your library
        Result(
            paper = paper,
            blockId = hit.blockId,
            sectionPath = hit.sectionPath,
            page = hit.page,
            text = hit.text,
            score = hit.score,
        )
    })
}

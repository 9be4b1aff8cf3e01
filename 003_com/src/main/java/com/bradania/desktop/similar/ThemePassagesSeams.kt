package com.bradania.desktop.similar

import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.similar.PassageEmbedder
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.similar.ThemeSuggestionsModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Seams bound to one theme note: dismissals are kept per note through
 * [ResearchThemes]; retrieval uses the indexer's own [PassageStore], the
 * resolved [model], and the workspace papers (or the override from
 * [SimilarPassages]) addressed by file path.
 */
internal class ThemePassagesSeams(private val note: File) : ThemeSuggestionsModel.Seams<OpenPaper> {

    /**
     * The embedder for the panel and the retrieval: the override from
     * [SimilarPassages] when it returns one, otherwise the built-in
     * multilingual model.
     */
    private fun model(): PassageEmbedder? =
        SimilarPassages.embedderOverride?.invoke() ?: MultilingualEmbedding.embedder()

    /**
     * The panel's availability is judged with the same store and embedder choice that find uses,
     * so the two cannot disagree.
     */
    override suspend fun availability() = ThemePassages.availability(
        SimilarPassages.multilingualForPanel(),
        ::model,
        SimilarPassages.indexer().store,
    )

    /**
     * Embedding, store search and the paper listing run on the IO dispatcher, keeping them off the
     * caller's thread.
     */
    override suspend fun find(
        notes: List<ThemeSuggestions.Note>,
        dismissed: Set<String>,
    ): List<ThemeSuggestionsModel.Found<OpenPaper>> = withContext(Dispatchers.IO) {
        // The papers override wins over the cross-paper index; the lambda is only invoked once the
        // store has returned hits.
        ThemePassages.find(
            notes,
            dismissed,
            SimilarPassages.indexer().store,
            model(),
            SimilarPassages.papersOverride ?: { CrossPaperIndex(DesktopPlatform.context).papers().map { it.openPaper } },
        )
    }

    /**
     * Dismissals are read and written through the same note file, so a dismissed id stays hidden
     * for this note only.
     */
    override fun dismissed(): Set<String> = ResearchThemes.dismissedSuggestions(note)

    override fun dismiss(id: String) {
        ResearchThemes.dismissSuggestion(note, id)
    }
}

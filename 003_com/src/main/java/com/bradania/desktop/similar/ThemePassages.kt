package com.bradania.desktop.similar

import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.companion.NoteOutline
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.reader.NotePassage
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.PageLabels
import com.bradania.desktop.reader.SendToNote
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.similar.MultilingualOffer
import com.bradania.mendeley.similar.PassageEmbedder
import com.bradania.mendeley.similar.ThemeSuggestions
import com.bradania.mendeley.similar.ThemeSuggestionsModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop adapter over [com.bradania.mendeley.similar.ThemeSuggestions].
 */
object ThemePassages {

    /**
     * One shared cache of note vectors for the whole adapter, since this is a single object.
     */
    val noteVectors = ThemeSuggestions.NoteVectors()

    /**
     * The note's outline blocks turned into the notes the suggestion service works on.
     */
    fun notes(outline: NoteOutline): List<ThemeSuggestions.Note> =
        ThemeSuggestions.notes(
            outline.blocks.map {
                // Only paragraph and fragment blocks count as prose; every other kind is passed
                // through with prose set to false.
                ThemeSuggestions.Block(
                    asked = it.kind == NoteOutline.Kind.PARAGRAPH || it.kind == NoteOutline.Kind.FRAGMENT,
                    comment = it.comment,
                    quote = it.quote,
                    body = it.body,
                    source = it.source?.let { src -> ThemeSuggestions.Source(src.fileId, src.blockId, src.page) },
                )
            }
        )

    /**
     * True when suggestions are part of what was paid for.
     */
    fun unlocked(entitlements: Entitlements = BillingStore.entitlements): Boolean = entitlements.isUnlocked()

    /**
     * Asks the paywall for the theme-suggestions gate and returns its answer.
     */
    fun requireUnlock(): Boolean = Paywall.require(Analytics.PaywallGate.THEME_SUGGESTIONS)

    /** Replaces what [seams] returns when it is set and yields a value. */
    @Volatile
    internal var seamsOverride: ((File) -> ThemeSuggestionsModel.Seams<OpenPaper>)? = null

    /**
     * Whether suggestions can be offered: engine, installed model, a ready embedder and how far
     * embedding has got in [store]. Computed on the IO dispatcher.
     */
    suspend fun availability(
        multilingual: MultilingualOffer?,
        embedder: () -> PassageEmbedder?,
        store: PassageStore,
    ): ThemeSuggestions.Availability =
        withContext(Dispatchers.IO) {
            // With no multilingual offer there is nothing to ask, so the answer is Unavailable
            // before any model or store is touched.
            if (multilingual == null) return@withContext ThemeSuggestions.Availability.Unavailable
            val offer = multilingual.available()
            val installed = multilingual.installed()
            // The embedder factory is only called when the engine is offered and the model is
            // installed, so a missing model never triggers building one.
            val embedder = if (offer && installed) embedder() else null
            // Counts are keyed by the embedder's model id, so papers embedded under another model
            // do not count toward readiness; without an embedder both counts fall back to 0.
            val counts = embedder?.let { store.counts(it.modelId) }
            ThemeSuggestions.availability(
                engine = offer,
                installed = installed,
                usable = embedder != null,
                done = counts?.embedded ?: 0,
                total = counts?.passages ?: 0,
            )
        }

    /**
     * Finds this note's seams among the given papers, off the UI thread.
     */
    suspend fun find(
        notes: List<ThemeSuggestions.Note>,
        dismissed: Set<String>,
        store: PassageStore,
        embedder: PassageEmbedder?,
        papers: suspend () -> List<OpenPaper>,
    ): List<ThemeSuggestionsModel.Found<OpenPaper>> =
        withContext(Dispatchers.IO) {
            // The whole search, including fetching the papers, runs on the IO dispatcher.
            findPassages(
                embedder = embedder,
                notes = notes,
                store = store,
                papers = papers,
                dismissed = dismissed,
            )
        }

    /**
     * An override that returns a value wins; otherwise the seams are built from the note file
     * itself.
     */
    fun seams(note: File): ThemeSuggestionsModel.Seams<OpenPaper> =
        seamsOverride?.invoke(note) ?: ThemePassagesSeams(note)

    /**
     * Where a suggestion came from, as a [NoteSource]; empty ids become null.
     */
    fun source(found: ThemeSuggestionsModel.Found<OpenPaper>): NoteSource =
        NoteSource(
            page = found.suggestion.page.coerceAtLeast(0),
            documentId = found.paper.documentId,
            fileId = found.paper.fileId.ifEmpty { null },
            filehash = found.paper.filehash?.ifEmpty { null },
            groupId = found.paper.groupId?.ifEmpty { null },
            mode = NoteSource.Mode.READING,
            blockId = found.suggestion.blockId,
        )

    /**
     * Sends the suggested passage into the target section of [note].
     */
    suspend fun add(found: ThemeSuggestionsModel.Found<OpenPaper>, note: File): NoteDocument.Appended {
        // A negative page from the suggestion is clamped to 0, the same clamp [source] applies, so
        // the passage's page list and its source's page index agree.
        val pages = listOf(found.suggestion.page.coerceAtLeast(0))
        return SendToNote.send(
            paper = withFacts(found.paper),
            labels = PageLabels(emptyList()),
            passage = NotePassage(
                quote = found.suggestion.text,
                pages = pages,
                source = source(found),
            ),
            note = note,
            section = ResearchThemes.targetSection(note),
        )
    }

    /**
     * The paper's facts are gathered on the IO dispatcher so sending a passage does not block the
     * caller's thread.
     */
    private suspend fun withFacts(paper: OpenPaper): OpenPaper =
        withContext(Dispatchers.IO) { com.bradania.desktop.similar.withFacts(paper) }
}

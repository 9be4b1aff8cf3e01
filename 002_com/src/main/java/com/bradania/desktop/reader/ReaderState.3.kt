package com.bradania.desktop.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.cite.CitationHoverState
import com.bradania.desktop.cite.PaperCitations
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PageRenderCache
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.reading.guide.ReadingGuideContext
import com.bradania.zotero.reading.guide.ReadingGuideFind
import com.bradania.zotero.reading.guide.ReadingGuideSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ReaderState(
    private val paper: OpenPaper,
    private val scope: CoroutineScope,
    private val session: PaperSession,
) {
    /** PDF: the paged document view. READING: the same paper re-laid out
     *  from its reading AST. */
    enum class Mode { PDF, READING }

    /**
     * These flags are set only inside ReaderState and are read by the UI to pick the open,
     * password or unlock view.
     */
    var openFailed by mutableStateOf(false); private set
    var passwordRequired by mutableStateOf(false); private set
    var passwordWrong by mutableStateOf(false); private set
    var unlocking by mutableStateOf(false); private set
    var pageLabels by mutableStateOf(PageLabels.EMPTY); private set

    var cache by mutableStateOf<PageRenderCache?>(null); internal set
    /**
     * Null zoom means no explicit zoom has been chosen yet.
     */
    var zoom by mutableStateOf<Float?>(null)
    var mode by mutableStateOf(Mode.PDF); private set

    val listState = LazyListState()
    val crossState = ScrollState(0)

    val annotations get() = session.annotations
    val ink get() = session.ink
    val inkVersion get() = session.inkVersion

    var selection by mutableStateOf<Selection?>(null); private set
    var selectedAnnotationId by mutableStateOf<String?>(null); internal set
    var paletteIndex by mutableIntStateOf(0)

    val syncStatus get() = session.syncStatus
    val pendingPushCount get() = session.annotations.pendingPushCount

    // ── Reading mode ──
    var readingStatus: ReadingStatus by mutableStateOf(ReadingStatus.Idle); internal set
    var readingItems by mutableStateOf<List<ReadingItem>>(emptyList()); internal set
    var readingAnchors: AnchorDocument? = null; private set
    var readingEnvelope: String? = null; private set
    var readingSources by mutableStateOf<Map<String, SourceBlock>>(emptyMap()); private set
    var readingNoteIds by mutableStateOf<Set<String>>(emptySet()); private set
    val readingListState = LazyListState()

    // ── Images-in-text: figure mentions + hover preview ──
    var mentions by mutableStateOf<Map<Int, List<FigureMention>>>(emptyMap()); private set

    /**
     * The citation and figure helpers are created once with the reader and live as long as it
     * does.
     */
    val citations = PaperCitations(paper)
    val citationHover = CitationHoverState()
    val figureSlot = FigureSlot()
    val figureHover = FigureHoverState()

    // ── Anchored paints ──
    internal val translationRan = Analytics.TranslationRanOnce()
    private var translationEngine by mutableStateOf<ReaderTranslationPaint?>(null)

    /** Creates the translation paint engine on first use and registers it
     *  with the session. */
    internal val translationPaint: ReaderTranslationPaint
        get() {
            // Once made, the same engine is returned on every later read, so the session is handed
            // one engine only and never a second.
            translationEngine?.let { return it }
            val made = ReaderTranslationPaint(this, scope)
            // The engine is stored before it is registered with the session, so a read during
            // registration finds it instead of making a second one.
            translationEngine = made
            session.setTranslationPaint(made)
            return made
        }

    /** The engine if it has been created. */
    internal val translationPaintMade: ReaderTranslationPaint?
        get() = translationEngine

    internal var translationPaintSource by mutableStateOf<ReaderTranslationPaint?>(null)

    internal val selectionTranslation = SelectionTranslation(scope)

    // ── AI reading guide ──
    internal val readingGuide: ReadingGuideSession? = session.readingGuide
    internal val guideFind = ReadingGuideFind()

    /**
     * The landing is shown on the surface the reader is currently in, so a guide jump never
     * switches between PDF and reading mode.
     */
    fun landOnGuide(landing: ReadingGuideContext.Landing, annotationId: String? = null) {
        reveal(
            ReaderTarget(
                landing.page,
                // Target the surface the reader is currently showing.
                if (mode == Mode.READING) NoteSource.Mode.READING else NoteSource.Mode.PDF,
                annotationId,
                landing.blockId,
                null,
                landing.quote,
            ),
        )
    }

    internal suspend fun guideAst(): JSONObject? {
        val doc = document ?: return null
        // Any failure while building or reading the cached AST gives null instead of an exception,
        // just as a missing document does.
        val bytes = runCatching {
            ReadingAstCache.astJson(doc, paper.fileId, paper.file, structureCacheDir)
        }.getOrNull() ?: return null
        // The cached bytes are decoded as UTF-8; if they do not parse as a JSON object the result
        // is null, so callers need only check for null.
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }
}

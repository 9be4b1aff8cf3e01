/*
 * Holds the state of a two-pane paper reader: the paper in each pane, which pane has focus,
 * whether the panes are drawn swapped, and a shelf of open papers that outlives the panes. Opening
 * requests from the library, local files, companion files, note sources, passages and the shelf
 * pass through paywall checks and then usually through place. place admits the paper to the shelf,
 * sets the pane, moves focus and saves the session. Pane, focus and dialog fields are Compose
 * snapshot state that the UI observes, while the per-pane page and view records live in plain maps
 * that persistNow writes out. Papers set into a pane mostly carry a fresh serial from the shared
 * counter, so reopening the same paper still yields a different value. A session is brought back
 * once by restore and saved immediately, after a short debounce, or by the autosave loop.
 */
package com.bradania.desktop.workspace

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bradania.desktop.companion.CompanionKind
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.FirstPaperAllowance
import com.bradania.mendeley.billing.FreePapers
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.billing.claim
import com.bradania.desktop.companion.DocumentFormat
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyAuthException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.reader.ExportOpenRequest
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.desktop.reader.NoteSource
import com.bradania.mendeley.reader.ReaderPane
import com.bradania.mendeley.reader.ReadingModeOpenRequest
import com.bradania.mendeley.reader.SplitMemory
import com.bradania.mendeley.reader.SplitPages
import com.bradania.mendeley.reader.SplitRestore
import com.bradania.mendeley.reader.SplitRestorePlan
import com.bradania.mendeley.reader.rule
import com.bradania.zotero.reader.TwinPageLink
import com.bradania.mendeley.sync.SyncCatalog
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.ShelfCardActivation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns no coroutine context of its own: scope runs the debounced save and the asynchronous opens,
 * so cancelling that scope stops them.
 */
class Workspace(private val scope: CoroutineScope) {

    /**
     * The first pane. place and showEntry redirect a RIGHT request here while it is empty, and
     * collapse moves a kept right paper into it.
     */
    var left: OpenPaper? by mutableStateOf(null)
        private set
    /**
     * A non-null value means split mode; isSplit, isMirror, the swap mapping and the shelf logic
     * all key off it.
     */
    var right: OpenPaper? by mutableStateOf(null)
        private set

    /**
     * Ordered list of open papers kept apart from the panes: place admits to it, closeFromShelf
     * removes from it, and noteView feeds it reading positions.
     */
    internal val shelf: OpenShelf = OpenShelf()

    var shelfShown: Boolean by mutableStateOf(false)
        private set

    /**
     * The pane that new opens and shelf actions aim at by default; see targetSide and shelfSide.
     */
    var focused: Side by mutableStateOf(Side.LEFT)

    /**
     * Only changes screen order; left and right keep their identity, and isFirstOnScreen maps
     * between them. It is meaningful only while split, and collapse, close paths and persistNow
     * all drop it when a single pane remains.
     */
    var swapped: Boolean by mutableStateOf(false)
        private set

    /**
     * Fetching while a remote paper is being prepared, Failed with an optional retry action; null
     * when idle.
     */
    var loading: Loading? by mutableStateOf(null)
        internal set


    var notesLinkMissing: Boolean by mutableStateOf(false)
        private set

    fun dismissNotesLinkMissing() { notesLinkMissing = false }

    /**
     * Last reported page and page count per side. restore writes a page count of 0 until the
     * reader reports the real one. collapse, expand and persistNow read it to carry reading
     * positions.
     */
    private val shownPages = mutableMapOf<Side, Pair<Int, Int>>()

    /**
     * Last reported view per side. noteView compares against it to skip redundant saves, and it is
     * removed whenever a side gets a different paper so an old view is not saved with the new one.
     */
    private val views = mutableMapOf<Side, PaperView>()

    /**
     * Clears only a failure; a Fetching state in progress is left alone.
     */
    fun dismissFailure() {
        if (loading is Loading.Failed) loading = null
    }

    /**
     * The paper that left the split on collapse, offered back by expand; rememberedPage is the
     * page that pane was on.
     */
    private var rememberedPaper: OpenPaper? = null
    private var rememberedPage: Int? = null

    /**
     * The pending debounced save. Every path that saves cancels it first, because both write the
     * same snapshot.
     */
    private var persistJob: Job? = null

    internal val context: Context = DesktopPlatform.context

    sealed class Loading {
        data class Fetching(
            val documentId: String,
            val title: String,
            val side: Side,
            val converting: Boolean = false,
        ) : Loading()

        data class Failed(
            val title: String,
            val reason: Analytics.FailureReason,
            val kind: OpenFailure = OpenFailure.OTHER,
            val retry: (() -> Unit)? = null,
        ) : Loading()
    }

    /**
     * Snapshot state the UI observes; the internal setter lets code elsewhere in the module raise
     * it.
     */
    var webPageInBrowser: Boolean by mutableStateOf(false)
        internal set

    fun dismissWebPageInBrowser() { webPageInBrowser = false }

    /**
     * True only with two non-companion papers on screen; with one pane, null?.isCompanion is null,
     * and null == false is false.
     */
    val pagesLinkable get() = left?.isCompanion == false && right?.isCompanion == false

    /**
     * A counter rather than a flag: each request is a new value, so the UI can react even when
     * focus stays on the same pane.
     */
    var paneFocusRequests: Long by mutableStateOf(0L)
        private set

    var unsupported: File? by mutableStateOf(null)
        private set

    /**
     * Serial of the right paper opened as a translation twin. translationTwin compares it with
     * right's serial, so replacing right ends the twin state without clearing this field.
     */
    private var translationTwinSerial: Long? by mutableStateOf(null)

    /**
     * Built with other, so a position reported for one pane maps to a move of the opposite pane.
     */
    val twinPageLink: TwinPageLink<Side> = TwinPageLink(::other)

    /**
     * Written from outside without locking, hence Volatile; collapse only reads it to report the
     * split direction.
     */
    @Volatile var splitShownAs: Analytics.SplitDirection? = null

    /**
     * Page jumps asked of each pane. The serial grows with every move, so asking for the same page
     * twice is still a new request.
     */
    val twinPageRequests: SnapshotStateMap<Side, TwinPageRequest> = mutableStateMapOf()

    private var twinPageSerial = 0L

    /**
     * Set from outside; openThemeBesideByDefault opens nothing beside a paper while it is false.
     */
    @Volatile var panesRoomForTwo: Boolean = true

    var sourceProblem: SourceProblem? by mutableStateOf(null)
        private set

    fun dismissSourceProblem() { sourceProblem = null }

    /**
     * The lambda builds the paper list from the cross-paper index each time it runs; the setter is
     * public so the locator can be replaced.
     */
    var locator: PaperLocator = PaperLocator({
        CrossPaperIndex(context).papers().map { entry -> entry.openPaper }
    })
        set

    fun isSplit(): Boolean = right != null

    /**
     * False in single-pane mode because right is null; true when both panes show the same file.
     */
    fun isMirror(): Boolean = right != null && left?.file == right?.file

    /**
     * An exclusive-or of the side with the effective swap. Example: split and swapped, LEFT gives
     * true != true, which is false, so left is drawn second. When not split, swapped is ignored
     * and LEFT is first.
     */
    fun isFirstOnScreen(side: Side): Boolean = (side == Side.LEFT) != (swapped && isSplit())

    /**
     * Inverse of isFirstOnScreen: it returns the side drawn first or second under the same
     * exclusive-or.
     */
    fun sideOnScreen(first: Boolean): Side =
        if (first != (swapped && isSplit())) Side.LEFT else Side.RIGHT

    /**
     * Ignored with one pane. The swap is saved at once instead of being debounced.
     */
    fun swapPanes() {
        if (!isSplit()) return
        swapped = !swapped
        persistNow()
    }

    /**
     * Ignores an empty pane, so focus never lands on a side without a paper.
     */
    fun selectPane(side: Side) {
        if (paper(side) == null) return
        focused = side
        paneFocusRequests++
    }

    /**
     * Needs a paper in left, plus one of three things: an existing split (the toggle then
     * collapses), a real paper that can be mirrored, or a remembered paper that can come back
     * beside a companion.
     */
    val canSplit: Boolean get() = left != null && (isSplit() || (left?.isCompanion == false) || rememberedPaper != null)

    fun paper(side: Side): OpenPaper? = if (side == Side.LEFT) left else right

    fun other(side: Side): Side = if (side == Side.LEFT) Side.RIGHT else Side.LEFT

    fun notePage(side: Side, page: Int, pageCount: Int) {
        shownPages[side] = page to pageCount
    }

    /**
     * The page is recorded on every call. The shelf's memory is updated only for a settled view
     * with a known page count, a non-companion paper, and a report whose documentId matches the
     * pane's current paper, so a late report from the previous paper is dropped. The right half of
     * a mirror is skipped so its offset page does not overwrite the shelf position. Only a changed
     * view schedules a save.
     */
    fun noteView(
        side: Side,
        view: PaperView,
        pageCount: Int,
        settled: Boolean = true,
        documentId: String? = null,
    ) {
        notePage(side, view.page, pageCount)
        val shown = paper(side)
        if (settled && pageCount > 0 && shown != null && !shown.isCompanion &&
            (documentId == null || documentId == shown.documentId) &&
            !(isMirror() && side == Side.RIGHT)
        ) {
            shelf.noteView(shown.documentId, view, pageCount)
        }
        if (views[side] == view) return
        views[side] = view
        persistSoon()
    }

    /**
     * Runs only into an empty workspace with an empty shelf, so calling it again after anything
     * opened does nothing.
     */
    fun restore() {
        if (left != null || right != null || !shelf.isEmpty) return
        val saved = WorkspaceSession.load(context) ?: return
        // Passes the saved papers through reaching, focused pane first, before access is judged.
        saved.panes.sortedBy { it.side != saved.focused }.forEach { reaching(it.paper) }
        val unlocked = BillingStore.entitlements.isUnlocked || saved.panes.any { Paywall.isFreeToUse(it.paper) }
        // Without access only the focused pane is brought back.
        val wanted = if (unlocked) saved.panes else saved.panes.filter { it.side == saved.focused }.take(1)
        // Papers that were on screen but missing from the saved shelf are added to it.
        val fromPanes = saved.panes
            .filter { pane -> !pane.paper.isCompanion && saved.shelf.none { it.documentId == pane.paper.documentId } }
            .map { ShelfEntry(it.paper, it.view) }
        // The shelf gets the saved entries plus the on-screen papers it lacked, and learns which
        // ids are about to be shown.
        shelf.restore(saved.shelf + fromPanes, wanted.map { it.paper.documentId }.toSet())
        if (wanted.isEmpty()) return
        // Stops the first restored placement from opening the theme column on its own.
        themeBesideDefaultPending = false
        for (pane in wanted.sortedBy { it.side }) {
            // A fresh serial makes the reader treat the restored paper as a new open. Companions
            // keep their stored open details, while papers are stamped as opened via RESTORE now.
            val reopened = pane.paper.copy(openSerial = serials.incrementAndGet())
            val paper = if (reopened.isCompanion) reopened
            else reopened.copy(openedVia = Analytics.OpenVia.RESTORE, openedAtMillis = System.currentTimeMillis())
            if (!paper.isCompanion) Analytics.screen(Analytics.Screen.READER, Analytics.OpenVia.RESTORE)
            // Panes arrive LEFT first. A RIGHT pane goes right only if left is already filled, so
            // a lone focused RIGHT pane kept by the paywall filter lands in left.
            if (pane.side != Side.LEFT && left != null) right = paper else left = paper
            views[pane.side] = pane.view
            // A page count of 0 marks the count as unknown until the reader reports it.
            shownPages[pane.side] = pane.view.page to 0
        }
        // Focus goes to RIGHT only if a right pane was actually restored.
        focused = if (right != null && saved.focused == Side.RIGHT) Side.RIGHT else Side.LEFT
        swapped = saved.swapped && right != null
        Log.i(
            "BradaniaWorkspace",
            "restored ${wanted.size} pane(s) and ${shelf.size} open paper(s) from the last session",
        )
    }

    /**
     * Pane views fall back to a PaperView built from the last page, or page 0, when no view was
     * reported. With no panes and an empty shelf, the stored session is cleared instead of saving
     * an empty one.
     */
    fun persistNow() {
        persistJob?.cancel()
        val panes = listOfNotNull(
            left?.let {
                SavedPane(
                    side = Side.LEFT,
                    paper = it,
                    view = views[Side.LEFT] ?: PaperView(page = shownPages[Side.LEFT]?.first ?: 0),
                )
            },
            right?.let {
                SavedPane(
                    side = Side.RIGHT,
                    paper = it,
                    view = views[Side.RIGHT] ?: PaperView(page = shownPages[Side.RIGHT]?.first ?: 0),
                )
            },
        )
        val onShelf = shelf.entries
        if (panes.isEmpty() && onShelf.isEmpty()) {
            WorkspaceSession.clear(context)
        } else {
            WorkspaceSession.save(
                context,
                SavedWorkspace(panes, focused, onShelf, swapped && right != null),
            )
        }
    }

    /** Saves the session every [AUTOSAVE_MILLIS] for as long as the caller's coroutine lives. */
    suspend fun autosaveLoop() {
        // Never returns normally; delay throws when the calling coroutine is cancelled, which ends
        // the loop.
        while (true) {
            delay(AUTOSAVE_MILLIS)
            persistNow()
        }
    }

    /**
     * Debounce: each call restarts the 1.5 s wait, so a burst of view changes produces a single
     * save 1.5 s after the last one.
     */
    private fun persistSoon() {
        persistJob?.cancel()
        persistJob = scope.launch {
            delay(PERSIST_DELAY_MILLIS)
            persistNow()
        }
    }

    fun toggleSplit(from: Side) {
        if (isSplit()) collapse(keep = from) else expand(from = from)
    }

    /**
     * Keeps one pane and empties right. Split links are folded first so translation-twin and
     * page-link state do not survive into single-pane mode.
     */
    private fun collapse(keep: Side) {
        val kept = paper(keep) ?: return
        foldSplitLink()
        val other = other(keep)
        val gone = paper(other)
        // A mirror is not remembered, because expand would only reopen the same file; the page is
        // still taken from the departing side.
        val sameDocument = gone != null && gone.file == kept.file
        rememberedPaper = gone?.takeIf { !sameDocument }
        rememberedPage = shownPages[other]?.first
        UsageMeter.splitClosed(sameDocument, splitShownAs)
        // A kept right paper moves to left at the page it was showing, with a new serial so the
        // reader reopens there; its page record moves along with it.
        if (keep == Side.RIGHT) {
            val reading = shownPages[Side.RIGHT]?.first
            left = if (reading == null) kept else kept.copy(
                initialPage = reading,
                openSerial = serials.incrementAndGet(),
            )
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
        }
        right = null
        shownPages.remove(Side.RIGHT)
        views.remove(Side.RIGHT)
        focused = Side.LEFT
        swapped = false
        persistNow()
    }

    /**
     * Reuses the remembered paper only if it is a different file that is still available: a
     * companion whose file still exists, or a paper still on the shelf. Otherwise it mirrors the
     * current paper.
     */
    private fun expand(from: Side) {
        val current = paper(from) ?: return
        val remembered = rememberedPaper?.takeIf {
            it.file != current.file &&
                if (it.isCompanion) it.file.isFile else shelf.contains(it.documentId)
        }
        // A companion on its own cannot be mirrored.
        if (current.isCompanion && remembered == null) return
        // The split passes the gate when either paper is free to use; reaching also claims the
        // remembered paper when there is one.
        if (!Paywall.requireOnPaper(
                Analytics.PaywallGate.SPLIT,
                Paywall.isFreeToUse(current) || Paywall.isFreeToUse(reaching(remembered)),
            )
        ) return
        val second = if (remembered != null) {
            rememberedPaper = null
            remembered.copy(
                initialPage = rememberedPage ?: remembered.initialPage,
                openSerial = serials.incrementAndGet(),
            )
        } else {
            // Falls back to page 0 with an unknown length when the pane has not reported yet.
            val (page, bookLength) = shownPages[from] ?: (0 to 0)
            val plan = secondScreenPlan(AppPrefs.splitRestore.rule, page, bookLength, rememberedPage)
            // The plan gives a page for each pane. If it moves the current pane, turnTo reopens
            // that pane at the new page.
            if (plan.left != page) turnTo(from, plan.left)
            current.copy(initialPage = plan.right, openSerial = serials.incrementAndGet())
        }
        right = second
        // Drops any view recorded for an earlier right paper.
        views.remove(Side.RIGHT)
        UsageMeter.splitOpened()
        HintCenter.featureUsed(HintId.TWO_PANES)
        persistNow()
    }

    private fun secondScreenPlan(
        mode: SplitRestore,
        current: Int,
        bookLength: Int,
        remembered: Int?,
    ): SplitPages {
        // A remembered page is handed over as memory of the LEFT pane; whether twin paging is on
        // is passed too.
        val leftPane = remembered?.let { SplitMemory(ReaderPane.LEFT, it) }
        return SplitRestorePlan.pages(mode, current, bookLength, leftPane, twinPageLink.linked)
    }

    private fun turnTo(side: Side, page: Int) {
        val shown = paper(side) ?: return
        // A new serial makes the reader reopen at the page even when the paper is unchanged.
        val turned = shown.copy(initialPage = page, openSerial = serials.incrementAndGet())
        if (side == Side.LEFT) left = turned else right = turned
    }

    /**
     * All three must hold: a twin serial exists, it matches the current right paper, and both
     * panes show the same file.
     */
    val translationTwin
        get() = translationTwinSerial != null && translationTwinSerial == right?.openSerial && isMirror()

    /**
     * Turning it off collapses to the left pane. Turning it on mirrors the left paper into right
     * at left's current page.
     */
    fun toggleTranslationTwin() {
        if (translationTwin) {
            collapse(keep = Side.LEFT)
            return
        }
        val paper = left ?: return
        if (paper.isCompanion) return
        if (!Paywall.requireOnPaper(Analytics.PaywallGate.SPLIT, Paywall.isFreeToUse(paper))) return
        val serial = serials.incrementAndGet()
        val page = shownPages[Side.LEFT]?.first ?: 0
        // A split is counted only when right was empty; replacing an existing right pane is not a
        // new split.
        if (right == null) UsageMeter.splitOpened()
        // Target, view and card are dropped so the twin opens plainly at the page.
        right = paper.copy(
            initialPage = page,
            initialTarget = null,
            openSerial = serial,
            view = null,
            showCard = false,
        )
        views.remove(Side.RIGHT)
        translationTwinSerial = serial
        // Clears old page requests, opens the link and seeds it with left's position and page
        // count (0 if unknown) so right can follow.
        twinPageRequests.clear()
        twinPageLink.open()
        twinPageLink.shown(Side.LEFT, paper.documentId, page, shownPages[Side.LEFT]?.second ?: 0)
        focused = Side.LEFT
        persistNow()
    }

    fun toggleTwinPageLink() {
        if (!pagesLinkable) return
        // A toggle may produce a move for the other pane, which is queued like any twin move.
        twinPageLink.toggle(focused)?.let(::applyTwinMove)
    }

    /**
     * Called as a pane reports its page; does nothing unless both panes hold real papers.
     */
    fun twinPageShown(side: Side, documentId: String?, page: Int, pageCount: Int) {
        if (!pagesLinkable) return
        twinPageLink.shown(side, documentId, page, pageCount)?.let(::applyTwinMove)
    }

    /**
     * Only the latest request per pane is kept, each with a serial above any earlier one.
     */
    private fun applyTwinMove(move: TwinPageLink.Move<Side>) {
        twinPageSerial += 1
        twinPageRequests[move.pane] = TwinPageRequest(page = move.page, serial = twinPageSerial)
    }

    /**
     * Resets the translation twin, the page link and queued page jumps together; collapse,
     * closeFromShelf and clear call it.
     */
    private fun foldSplitLink() {
        translationTwinSerial = null
        twinPageLink.close()
        twinPageRequests.clear()
    }

    /**
     * beside is checked before the showing lookup, so it returns the pane opposite the focused one
     * even when the document is already shown. Example: left A, right B, focus RIGHT, opening A
     * without beside gives LEFT. With one pane: a companion in left, or a paper with
     * split-by-default, goes RIGHT only when unlocked; otherwise LEFT is replaced.
     */
    internal fun targetSide(documentId: String, beside: Boolean): Side {
        val showing = when {
            left?.documentId == documentId && right?.documentId == documentId -> focused
            left?.documentId == documentId -> Side.LEFT
            right?.documentId == documentId -> Side.RIGHT
            else -> null
        }
        if (beside) return if (focused == Side.LEFT) Side.RIGHT else Side.LEFT
        if (showing != null) return showing
        if (right != null) {
            // A companion in the focused pane gives way to the paper beside it.
            if (paper(focused)?.isCompanion == true && paper(other(focused))?.isCompanion == false) {
                return other(focused)
            }
            return focused
        }
        return when {
            left?.isCompanion == true && BillingStore.entitlements.isUnlocked -> Side.RIGHT
            left != null && AppPrefs.splitByDefault && BillingStore.entitlements.isUnlocked -> Side.RIGHT
            else -> Side.LEFT
        }
    }

    fun open(
        doc: MendeleyClient.RemoteDocument,
        groupId: String?,
        beside: Boolean,
        onOpened: (documentId: String) -> Unit = {},
        side: Side? = null,
        target: ReaderTarget? = null,
        via: Analytics.OpenVia = Analytics.OpenVia.LIBRARY,
        showCard: Boolean = false,
    ) {
        // The side is resolved before any paywall check, so a later fetch knows where the paper
        // goes.
        val side = side ?: targetSide(doc.id, beside)
        // Opening beside needs a paid surface. On refusal, pending per-document open requests are
        // taken so they do not fire on some later open.
        if (beside && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT)) {
            dropAsks(doc.id)
            return
        }
        val client = MendeleyClient(context, AccountStore.activeId)
        // Cached means the document's first sync-catalog entry has a file on disk; cached papers
        // skip every fetch gate below.
        val cached = isCached(client, doc.id)

        val web = PaperWebPage.of(doc)
        // An uncached document whose web page opens on tap goes to the web page path instead of a
        // fetch.
        if (!cached && web != null && PaperWebPage.opensOnTap(doc)) {
            dropAsks(doc.id)
            scope.launch { openWebPageOrFail(web, via, doc, groupId, beside, onOpened, side, target, showCard) }
            return
        }
        val entitlements = BillingStore.entitlements.state
        // An uncached paper is free when FreePapers lets any of its file keys, or when the
        // first-paper allowance covers it.
        val looseFreePaper = !cached && FreePapers.lets(frameKeys(client, doc.id))
        val firstPaper = !cached && (looseFreePaper || FirstPaperAllowance.allows(
            doc.id,
            entitlements,
            FirstPaperAllowance.fetchedDocumentIds(context),
        ))
        // Any other uncached paper must pass the fetch gate, asked with false as the free flag.
        if (!cached && !firstPaper && !Paywall.requireOnPaper(Paywall.fetchGate(), false)) {
            dropAsks(doc.id)
            return
        }

        // Loading is set before the launch so the UI shows the fetch at once.
        loading = Loading.Fetching(documentId = doc.id, title = doc.title, side = side)
        scope.launch {
            openPaperFromDocument(
                client = client,
                doc = doc,
                groupId = groupId,
                byFrame = looseFreePaper,
                cached = cached,
                target = target,
                showCard = showCard,
                side = side,
                via = via,
                onOpened = onOpened,
                page = web,
                beside = beside,
            )
        }
    }

    /**
     * Takes and discards the pending reading-mode, ink and export requests for the document.
     */
    internal fun dropAsks(documentId: String) {
        ReadingModeOpenRequest.take(documentId)
        InkOpenRequest.take(documentId)
        ExportOpenRequest.take(documentId)
    }

    fun openLocal(
        source: File,
        via: Analytics.OpenVia = Analytics.OpenVia.LOCAL,
        title: String = source.nameWithoutExtension,
        pdfsTogether: Int = 1,
    ) {
        // Only existing files with a .pdf extension, in any case; anything else is ignored without
        // feedback.
        if (!source.isFile || !source.name.endsWith(".pdf", ignoreCase = true)) return
        scope.launch { openLocalBody(pdf = source, add = pdfsTogether, title = title, route = via) }
    }

    fun openFile(file: File, via: Analytics.OpenVia = Analytics.OpenVia.LOCAL, pdfsTogether: Int = 1) {
        if (!file.isFile) return
        // Routes by file kind. Documents whose format asks to be probed are checked before they
        // open; unsupported files are surfaced through unsupported.
        when (CompanionKind.of(file)) {
            CompanionKind.PDF -> openLocal(file, via, pdfsTogether = pdfsTogether)
            CompanionKind.NOTE -> openCompanion(file)
            CompanionKind.DOCUMENT -> when {
                DocumentFormat.of(file)?.isProbedBeforeOpening(file) == true -> openProbed(file)
                else -> openCompanion(file)
            }
            CompanionKind.UNSUPPORTED -> unsupported = file
        }
    }

    /**
     * Clears an earlier unsupported notice, probes the file on the IO dispatcher, then either
     * opens it or marks it unsupported back in scope's context.
     */
    private fun openProbed(file: File) {
        val format = DocumentFormat.of(file) ?: return
        unsupported = null
        scope.launch {
            val readable = withContext(Dispatchers.IO) {
                probeReadable(format, file)
            }
            if (readable) openCompanion(file) else unsupported = file
        }
    }

    fun dismissUnsupported() { unsupported = null }

    /**
     * Returns the file in the opposite pane only when that pane holds a companion of kind NOTE.
     */
    fun noteBeside(side: Side): File? =
        paper(other(side))?.takeIf { it.isCompanion && CompanionKind.of(it.file) == CompanionKind.NOTE }?.file

    /**
     * Returns early for a non-file or a non-companion kind. A companion already on screen only
     * takes focus and is not opened again.
     */
    fun openCompanion(file: File) {
        if (!file.isFile || !CompanionKind.of(file).isCompanion) return
        unsupported = null
        val incoming = OpenPaper.companion(file, serials.incrementAndGet())

        val showingAt = Side.entries.firstOrNull { paper(it)?.documentId == incoming.documentId }
        if (showingAt != null) {
            focused = showingAt
            return
        }
        // Empty workspace: left. Split: the pane holding a companion, LEFT first, or else the pane
        // not in focus. A lone companion without unlock is replaced. A lone paper gets the
        // companion on the right, but only if the gate passes, and the gate counts the paper as
        // free when it is free to use.
        val landed = when {
            left == null -> {
                place(Side.LEFT, incoming)
                true
            }
            right != null -> {
                val freeColumn = Side.entries.firstOrNull { paper(it)?.isCompanion == true } ?: other(focused)
                place(freeColumn, incoming)
                true
            }
            left!!.isCompanion && !BillingStore.entitlements.isUnlocked -> {
                place(Side.LEFT, incoming)
                true
            }
            else -> {
                val note = CompanionKind.of(file) == CompanionKind.NOTE
                if (Paywall.requireOnPaper(
                        if (note) Analytics.PaywallGate.THEMES_COLUMN else Analytics.PaywallGate.MANUSCRIPT,
                        Paywall.isFreeToUse(left!!),
                    ))
                {
                    place(Side.RIGHT, incoming)
                    true
                } else false
            }
        }
        // Usage is recorded only when the companion was actually placed.
        if (landed) {
            Analytics.featureUsed(
                if (CompanionKind.of(file) == CompanionKind.NOTE) Analytics.Feature.THEME_COLUMN_SHOWN
                else Analytics.Feature.MANUSCRIPT_OPEN,
                surface = Analytics.Surface.THEME,
            )
        }
    }

    fun openSource(
        source: NoteSource,
        quote: String?,
        noteSide: Side,
    ) {
        // Clears the previous problem. The panes are snapshotted before the lookup moves to the IO
        // dispatcher.
        sourceProblem = null
        val target = source.toTarget(quote)
        val showing = Side.entries.mapNotNull { side -> paper(side)?.let { side to it } }
        scope.launch {
            val found = withContext(Dispatchers.IO) { locateSource(source, showing) }
            Analytics.themeSourceOpened(found !is PaperLocator.Found.Missing)
            when (found) {
                is PaperLocator.Found.Showing -> {
                    place(
                        found.side,
                        found.paper.at(target).copy(openSerial = serials.incrementAndGet()),
                        Analytics.OpenVia.THEME_SOURCE,
                    )
                }
                is PaperLocator.Found.OnDisk -> {
                    openBesideNote(found.paper.at(target), noteSide)
                }
                is PaperLocator.Found.InLibrary -> {
                    open(
                        doc = found.doc,
                        groupId = found.groupId,
                        beside = false,
                        side = other(noteSide),
                        target = target,
                        via = Analytics.OpenVia.THEME_SOURCE,
                    )
                }
                PaperLocator.Found.Missing -> {
                    sourceProblem = SourceProblem.NOT_IN_LIBRARY
                }
            }
        }
    }

    /**
     * Works like openSource, but a paper found on disk goes through openCached and a miss raises
     * notesLinkMissing. The target also carries the remote annotation id.
     */
    fun openNotesLink(link: NotesLink.Place) {
        notesLinkMissing = false
        val source = NoteSource(documentId = link.documentId, page = link.page, fileId = link.fileId, groupId = link.groupId)
        val target = source.toTarget(link.quote).copy(remoteAnnotationId = link.remoteAnnotationId)
        val showing = Side.entries.mapNotNull { side -> paper(side)?.let { side to it } }
        val via = if (link.fromDocumentPage) Analytics.OpenVia.DOC_PAGE else Analytics.OpenVia.NOTES_LINK
        scope.launch {
            when (val found = withContext(Dispatchers.IO) { locateNoteLink(source, showing) }) {
                is PaperLocator.Found.Showing ->
                    place(found.side, found.paper.at(target).copy(openSerial = serials.incrementAndGet()), via)
                is PaperLocator.Found.OnDisk -> openCached(found.paper.at(target), via = via)
                is PaperLocator.Found.InLibrary ->
                    open(doc = found.doc, groupId = found.groupId, beside = false, target = target, via = via)
                PaperLocator.Found.Missing -> notesLinkMissing = true
            }
        }
    }

    /**
     * The split gate applies only when the pane beside the note is empty, because only then does a
     * split start; replacing a paper already there is not gated.
     */
    private fun openBesideNote(paper: OpenPaper, noteSide: Side) {
        val beside = other(noteSide)

        if (paper(beside) == null &&
            !Paywall.requireOnPaper(Analytics.PaywallGate.SPLIT, Paywall.isFreeToUse(reaching(paper)))
        ) return
        place(beside, paper.copy(openSerial = serials.incrementAndGet()), via = Analytics.OpenVia.THEME_SOURCE)
    }

    /**
     * Chooses the pane through targetSide without beside and gives the paper a fresh serial.
     */
    fun openCached(paper: OpenPaper, via: Analytics.OpenVia = Analytics.OpenVia.CROSS_PAPER) =
        place(targetSide(paper.documentId, beside = false), paper.copy(openSerial = serials.incrementAndGet()), via)

    fun openPaperCard(
        doc: MendeleyClient.RemoteDocument?,
        groupId: String?,
        onDisk: OpenPaper?,
        target: ReaderTarget?,
        showCard: Boolean,
    ): Boolean {
        // A remote document takes priority over an on-disk paper. With neither, it returns false
        // so the caller can handle the card itself.
        when {
            doc != null -> open(
                doc,
                groupId,
                beside = false,
                via = Analytics.OpenVia.PAPER_CARD,
                target = target,
                showCard = showCard,
            )
            onDisk != null -> openCached(
                paper = (if (target != null) onDisk.at(target) else onDisk).copy(showCard = showCard),
                via = Analytics.OpenVia.PAPER_CARD,
            )
            else -> return false
        }
        return true
    }

    /**
     * With beside, it opens in the pane opposite from. Otherwise it reuses the pane already
     * showing the paper, or from itself. The split gate applies only when a beside open would fill
     * an empty pane.
     */
    fun openPassage(paper: OpenPaper, target: ReaderTarget, from: Side, beside: Boolean) {
        val side = if (beside) other(from)
        else Side.entries.firstOrNull { paper(it)?.documentId == paper.documentId } ?: from
        if (beside && paper(side) == null &&
            !Paywall.requireOnPaper(Analytics.PaywallGate.SPLIT, Paywall.isFreeToUse(reaching(paper)))
        ) return
        place(side, paper.at(target).copy(openSerial = serials.incrementAndGet()), via = Analytics.OpenVia.RELATED)
        Analytics.signal("Related.opened", mapOf("beside" to if (beside) "1" else "0"))
    }

    /**
     * Returns its argument so it can sit inline inside a gate check; null passes through with no
     * claim.
     */
    private fun reaching(paper: OpenPaper?): OpenPaper? = paper?.also { claim(FreePapers, it) }

    internal fun place(side: Side, paper: OpenPaper, via: Analytics.OpenVia? = null) {
        // Redirects a RIGHT placement to LEFT while left is empty.
        val side = if (side == Side.RIGHT && left == null) Side.LEFT else side
        reaching(paper)
        // The export request is only checked here, not taken; a pending one marks the paper so the
        // export dialog follows it.
        val asked = ExportOpenRequest.isAsked(paper.documentId)
        val opened = if (via != null && !paper.isCompanion) {
            paper.copy(openedVia = via, openedAtMillis = System.currentTimeMillis())
        } else paper
        val carried = if (asked) opened.copy(exportDialogPending = true) else opened
        // Restores the shelf's remembered position unless the caller gave one.
        val shown = carried.asLastShown(side)
        // The shelf gets the paper together with the ids that will be on screen once it lands.
        shelf.admit(shown, setOfNotNull(paper(other(side))?.documentId, shown.documentId))
        if (side == Side.LEFT) left = shown else right = shown
        focused = side
        // Drops the old view so the save right after does not pair it with the new paper.
        views.remove(side)
        persistNow()
        if (!paper.isCompanion && via != null) Analytics.screen(Analytics.Screen.READER, via)
        if (!paper.isCompanion) {
            HintCenter.paperPlaced(shelf.size, Paywall.isFreeSurface(paper))
            openThemeBesideByDefault(side)
        }
    }

    /**
     * One-shot for the lifetime of the Workspace. The first placement of a paper, or restore,
     * consumes it.
     */
    private var themeBesideDefaultPending = true

    /**
     * The flag is consumed before the preference is checked, so turning the preference on later
     * has no effect. It needs a single pane with room, access to the paper and an existing current
     * theme file. openCompanion then applies its own gate, and focus returns to the paper.
     */
    private fun openThemeBesideByDefault(side: Side) {
        if (!themeBesideDefaultPending) return
        themeBesideDefaultPending = false
        if (!AppPrefs.themeBesideDefault) return
        if (right != null || !panesRoomForTwo) return

        val paper = paper(side) ?: return
        if (!BillingStore.entitlements.isUnlocked && !Paywall.isFreeToUse(paper)) return
        val theme = ResearchThemes.current
            ?.takeIf { it.isFile } ?: return
        openCompanion(theme)
        focused = side
    }

    /**
     * An explicit page, target, view or card wins, and so does the same document already in the
     * pane. Otherwise the shelf entry's view is carried over, but its page is used only while
     * viewIsFresh; a stale view still comes with no initial page.
     */
    private fun OpenPaper.asLastShown(side: Side): OpenPaper {
        if (initialPage != null || initialTarget != null || view != null || showCard) return this

        if (paper(side)?.documentId == documentId) return this
        val entry = shelf.entry(documentId) ?: return this
        val remembered = entry.view ?: return this
        return copy(
            initialPage = remembered.page.takeIf { entry.viewIsFresh },
            view = entry.view,
        )
    }

    /**
     * An empty shelf does not open.
     */
    fun toggleShelf() {
        when {
            shelfShown -> hideShelf()
            shelf.isEmpty -> Unit
            else -> {
                shelfShown = true
                HintCenter.featureUsed(HintId.OPEN_PAPERS)
                Analytics.featureUsed(Analytics.Feature.SHELF_OPENED, surface = Analytics.Surface.SHELF)
            }
        }
    }

    /**
     * Focus goes back to the panes by default when the shelf closes.
     */
    fun hideShelf(returnFocus: Boolean = true) {
        if (!shelfShown) return
        shelfShown = false
        if (returnFocus) paneFocusRequests++
    }

    /**
     * Picks where a shelf paper lands: LEFT when empty, RIGHT beside a lone companion when
     * unlocked, and in a split the real paper's pane rather than a focused companion.
     */
    internal fun shelfSide(): Side {
        val onlyPaper = left ?: return Side.LEFT
        if (right == null) {
            return if (onlyPaper.isCompanion && BillingStore.entitlements.isUnlocked) Side.RIGHT else Side.LEFT
        }
        if (paper(focused)?.isCompanion == true && paper(other(focused))?.isCompanion == false) {
            return other(focused)
        }
        return focused
    }

    /**
     * In both-panes mode, a mirror of the document only refocuses, and any other document fills
     * both panes. Otherwise a paper already shown gets focus, and a new one goes to shelfSide. The
     * shelf closes only if something was shown.
     */
    fun showFromShelf(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        val shown: Boolean = when {
            cardsOpenOnBoth && isMirror() && left?.documentId == documentId -> {
                paneFocusRequests++
                true
            }

            cardsOpenOnBoth -> showOnBothScreens(entry)

            else -> {
                val showing = if (paper(focused)?.documentId == documentId) focused
                else Side.entries.firstOrNull { paper(it)?.documentId == documentId }
                if (showing != null) {
                    focused = showing
                    paneFocusRequests++
                    true
                } else showEntry(entry, side = shelfSide())
            }
        }
        if (shown) shelfShown = false
    }

    /**
     * Both-panes shelf mode applies only while both panes hold real papers.
     */
    private val cardsOpenOnBoth: Boolean
        get() = AppPrefs.shelfCardActivation == ShelfCardActivation.BOTH_PANES &&
            left?.isCompanion == false && right?.isCompanion == false

    /**
     * Sets both panes directly instead of going through place, so no shelf admission, open
     * analytics or theme column follows. Reading position comes from the pane already showing the
     * entry, or else from its initial page, the resume page, or 0.
     */
    private fun showOnBothScreens(entry: ShelfEntry): Boolean {
        if (!Paywall.requireOnPaper(
                Analytics.PaywallGate.SPLIT,
                Paywall.isFreeToUse(reaching(entry.paper)),
            )
        ) return false
        val id = entry.documentId
        val side = Side.entries.firstOrNull { paper(it)?.documentId == id }
        val shown = side?.let(::paper) ?: entry.placement(serials.incrementAndGet())
        val (reading, count) = side?.let(shownPages::get) ?: (
            (shown.initialPage ?: ReadingStateStore.resumePageIndex(id) ?: 0) to entry.pageCount
            )
        val plan = secondScreenPlan(SplitRestore.FOCUS_PLUS_NEXT, reading, count, remembered = null)
        val second = entry.paper.copy(initialPage = plan.right, openSerial = serials.incrementAndGet())
        // Coming from the right, that pane's records move to left and the swap is dropped. For a
        // paper not yet shown, left's stale records are cleared.
        if (side == Side.RIGHT) {
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
            views[Side.RIGHT]?.let { views[Side.LEFT] = it } ?: views.remove(Side.LEFT)
            if (swapped) swapped = false
        } else if (side == null) {
            views.remove(Side.LEFT)
            shownPages.remove(Side.LEFT)
        }
        // The left paper is reopened only if the plan moves it off the reading page.
        left = if (plan.left != reading) shown.copy(initialPage = plan.left, openSerial = serials.incrementAndGet())
        else shown
        right = second
        views.remove(Side.RIGHT)
        shownPages.remove(Side.RIGHT)
        persistNow()
        return true
    }

    /**
     * Shows the entry in the pane opposite the one being read. With nothing open it simply shows
     * the entry in left. If the entry is already opposite, it only refocuses.
     */
    fun showFromShelfBeside(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        val from = if (right == null) Side.LEFT else shelfSide()
        val reading = paper(from) ?: run {
            shelfShown = false
            showEntry(entry, side = Side.LEFT)
            return
        }
        val target = other(from)
        if (paper(target)?.documentId == documentId) {
            shelfShown = false
            focused = target
            paneFocusRequests++
            return
        }
        // The split passes when either the entry or the paper being read is free to use.
        if (!Paywall.requireOnPaper(
                Analytics.PaywallGate.SPLIT,
                Paywall.isFreeToUse(reaching(entry.paper)) || Paywall.isFreeToUse(reading),
            )
        ) return
        shelfShown = false
        // The same document opens as a mirror on the page after the reading pane, which may itself
        // be turned by the plan; a different one opens at its shelf placement.
        val shown = if (reading.documentId == documentId) {
            val (page, count) = shownPages[from] ?: (0 to 0)
            val plan = secondScreenPlan(SplitRestore.FOCUS_PLUS_NEXT, page, count, remembered = null)
            if (plan.left != page) turnTo(from, plan.left)
            reading.copy(
                initialPage = plan.right,
                initialTarget = null,
                openSerial = serials.incrementAndGet(),
                view = null,
                showCard = false,
            )
        } else {
            entry.placement(serials.incrementAndGet())
        }
        place(target, shown, via = Analytics.OpenVia.SHELF)
    }

    /**
     * The index is taken before removal so the next entry can take the closed one's place.
     */
    fun closeFromShelf(documentId: String) {
        val index = shelf.indexOf(documentId)
        if (index < 0) return
        val here = Side.entries.filter { paper(it)?.documentId == documentId }
        shelf.remove(documentId)
        if (shelf.isEmpty) shelfShown = false
        if (rememberedPaper?.documentId == documentId) forgetRemembered()
        if (here.isEmpty()) {
            persistNow()
            return
        }
        // One half of a split collapses onto the other pane. collapse has just remembered the
        // closed paper, so it is forgotten again.
        if (here.size == 1 && isSplit()) {
            collapse(keep = other(here.single()))
            forgetRemembered()
        } else {
            // A lone pane or a mirror empties everything and shows the entry now at the same
            // index, clamped. Example: closing B from [A, B, C] shows C; closing C shows B. An
            // empty shelf gives getOrNull(-1), which is null, so the session is only saved.
            left = null
            right = null
            foldSplitLink()
            swapped = false
            shownPages.clear()
            views.clear()
            focused = Side.LEFT
            val successor = shelf.entries.getOrNull(index.coerceAtMost(shelf.size - 1))
            if (successor != null) place(Side.LEFT, successor.placement(serials.incrementAndGet()), via = Analytics.OpenVia.SHELF)
            else persistNow()
        }
    }

    fun moveOnShelf(documentId: String, toIndex: Int) {
        if (!shelf.contains(documentId)) return
        shelf.move(documentId, toIndex)
        persistNow()
    }

    /**
     * Returns true whenever the shelf has entries, even when stepping finds nothing. Companions
     * are ignored as the current entry, and the paper in the other pane is skipped.
     */
    fun cycleShelf(delta: Int): Boolean {
        if (shelf.isEmpty) return false
        HintCenter.featureUsed(HintId.OPEN_PAPERS)
        val side = shelfSide()
        val current = paper(side)?.takeIf { !it.isCompanion }?.documentId
        if (cardsOpenOnBoth) {
            shelf.step(current, delta)?.let(::showOnBothScreens)
            return true
        }
        val beside = paper(other(side))?.takeIf { !it.isCompanion }?.documentId
        val entry = shelf.step(current, delta, setOfNotNull(beside)) ?: return true
        showEntry(entry, side = side)
        return true
    }

    /**
     * The gate applies only when the other pane is occupied; it returns false when refused, which
     * keeps the shelf open in showFromShelf.
     */
    private fun showEntry(entry: ShelfEntry, side: Side): Boolean {
        val side = if (side == Side.RIGHT && left == null) Side.LEFT else side
        val beside = paper(other(side))

        if (beside != null &&
            !Paywall.requireOnPaper(
                Analytics.PaywallGate.SPLIT,
                Paywall.isFreeToUse(reaching(entry.paper)) || Paywall.isFreeToUse(beside),
            )
        ) return false
        place(side, entry.placement(serials.incrementAndGet()), via = Analytics.OpenVia.SHELF)
        return true
    }

    private fun forgetRemembered() {
        rememberedPaper = null
        rememberedPage = null
    }

    /**
     * In a split it collapses onto the other pane. Otherwise only left can hold a paper, and the
     * page and view records are reset.
     */
    fun close(side: Side) {
        if (isSplit()) return collapse(keep = other(side))
        if (side == Side.LEFT) {
            left = null
            forgetRemembered()
        }
        shownPages.clear()
        views.clear()
        focused = Side.LEFT
        persistNow()
    }

    /**
     * Matches companions by absolute path, so relative and absolute forms of one file agree.
     */
    fun sideShowing(file: File): Side? = Side.entries.firstOrNull { side ->
        paper(side)?.run { isCompanion && this.file.absoluteFile == file.absoluteFile } == true
    }

    /**
     * Each pane showing the old file reopens on the new one with a fresh serial, keeping the page
     * from the latest view.
     */
    fun companionMoved(from: File, to: File) {
        fun OpenPaper.isTheFile() =
            isCompanion && this.file.absoluteFile == from.absoluteFile

        Side.entries.forEach { side ->
            val showing = paper(side)?.takeIf { it.isTheFile() } ?: return@forEach
            val view = views[side] ?: showing.view
            val moved = OpenPaper.companion(to, serials.incrementAndGet()).copy(
                initialPage = view?.page ?: showing.initialPage,
                view = view,
            )
            if (side == Side.LEFT) left = moved else right = moved
        }

        rememberedPaper?.takeIf { it.isTheFile() }?.let {
            rememberedPaper = OpenPaper.companion(to)
        }
        persistNow()
    }

    /**
     * Closing in a split collapses and remembers the removed file, so the check below clears that
     * memory as well.
     */
    fun companionRemoved(file: File) {
        sideShowing(file)?.let(::close)
        rememberedPaper?.takeIf { it.isCompanion && it.file.absoluteFile == file.absoluteFile }?.let {
            rememberedPaper = null
            rememberedPage = null
        }
    }

    /**
     * The failure is cleared before the retry runs, so the retry can set a new loading state.
     */
    fun retryFailed() {
        val failed = loading as? Loading.Failed ?: return
        loading = null
        failed.retry?.invoke()
    }

    /**
     * Cancels a pending save but neither saves nor clears the stored session.
     */
    fun clear() {
        persistJob?.cancel()
        left = null
        right = null
        foldSplitLink()
        loading = null
        unsupported = null
        focused = Side.LEFT
        swapped = false
        shownPages.clear()
        views.clear()
        rememberedPaper = null
        rememberedPage = null
        shelf.clear()
        shelfShown = false
    }

    /**
     * Collects free-paper keys from every sync entry of the document, not just the first.
     */
    private fun frameKeys(client: MendeleyClient, documentId: String): List<String> =
        SyncCatalog(context, client.profileId).entries()
            .filter { it.documentId == documentId }
            .flatMap { FreePapers.keys(it.fileId, it.filehash) }

    /**
     * Looks only at the document's first sync entry; no entry means not cached.
     */
    private fun isCached(client: MendeleyClient, documentId: String): Boolean =
        SyncCatalog(context, client.profileId).entries()
            .firstOrNull { it.documentId == documentId }
            ?.let { client.cachedFilePath(it.fileId).exists() } ?: false

    companion object {

        private const val PERSIST_DELAY_MILLIS = 1_500L
        private const val AUTOSAVE_MILLIS = 60_000L

        /**
         * Shared by every Workspace and incremented atomically, so serials only grow across
         * instances.
         */
        internal val serials = AtomicLong(0L)

        /**
         * Specific cases are checked first: a missing PDF, an auth exception, then an API 401.
         * Everything else falls back to the general analytics classification, where AUTH and
         * UNSIGNED map to SIGNED_OUT and NETWORK to OFFLINE.
         */
        fun classify(error: Throwable): OpenFailure = when {
            error is IllegalStateException && error.message == "no PDF attached" -> OpenFailure.NO_PDF
            error is MendeleyAuthException -> OpenFailure.SIGNED_OUT
            error is MendeleyApiException && error.code == 401 -> OpenFailure.SIGNED_OUT
            else -> when (Analytics.classify(error)) {
                Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED -> OpenFailure.SIGNED_OUT
                Analytics.FailureReason.NETWORK -> OpenFailure.OFFLINE
                else -> OpenFailure.OTHER
            }
        }
    }

    /**
     * classify never returns WEB_PAGE.
     */
    enum class OpenFailure { NO_PDF, OFFLINE, SIGNED_OUT, OTHER, WEB_PAGE }

    enum class Side { LEFT, RIGHT }

    enum class SourceProblem { NOT_IN_LIBRARY }

    data class TwinPageRequest(val page: Int, val serial: Long)
}

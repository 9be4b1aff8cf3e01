package com.bradania.desktop.workspace

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bradania.desktop.companion.CompanionKind
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.handoff.StudentHandoffDesktop
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.FirstPaperAllowance
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.companion.DocumentFormat
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.help.HintId
import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.library.PaperFetch
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.reader.InkOpenRequest
import com.bradania.desktop.reader.NoteSource
import com.bradania.mendeley.reader.ReaderPane
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.reader.ReadingModeOpenRequest
import com.bradania.zotero.reader.SplitMemory
import com.bradania.zotero.reader.SplitOpenRequest
import com.bradania.zotero.reader.SplitPages
import com.bradania.zotero.reader.SplitRestore
import com.bradania.zotero.reader.SplitRestorePlan
import com.bradania.zotero.reader.TwinPageLink
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.mendeley.ui.ShelfCardActivation
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroAuthException
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the reading panes show: the papers on screen, the split between them,
 * and the shelf of papers open in this session.
 */
class Workspace(private val scope: CoroutineScope) {
    internal val context: Context = DesktopPlatform.context

    /**
     * A short message worth a glance once, such as the outcome of linking a file.
     * Not an error; those belong on [loading].
     */
    var notice by mutableStateOf<Notice?>(null)
        internal set

    fun dismissNotice() {
        notice = null
    }

    var left by mutableStateOf<OpenPaper?>(null)
        private set

    /** The second pane. Written through [setRight], which also notes that a split was tried. */
    private var rightPane by mutableStateOf<OpenPaper?>(null)
    val right: OpenPaper? get() = rightPane

    private fun setRight(value: OpenPaper?) {
        rightPane = value
        // Only a non-null right pane counts as a tried split, so collapsing never marks one.
        if (value != null) TrialTryCard.noteSplitTried()
    }

    var focused by mutableStateOf(Side.LEFT)

    /** The paper being fetched, or why the last open failed. */
    var loading by mutableStateOf<Loading?>(null)
        internal set

    /** Whether the two panes of a split are shown in swapped order. */
    var swapped by mutableStateOf(false)
        private set

    /** The papers open in this session, whether or not a pane shows them. */
    internal val shelf = OpenShelf()

    /** Whether the shelf is laid over the panes. */
    var shelfShown by mutableStateOf(false)
        private set

    /** Bumped whenever keyboard focus should go back to a reading pane. */
    var paneFocusRequests by mutableStateOf(0L)
        private set

    /** A file that could not be opened, kept until it is dismissed. */
    var unsupported by mutableStateOf<File?>(null)
        private set

    @Volatile
    var splitShownAs: Analytics.SplitDirection? = null

    @Volatile
    var panesRoomForTwo: Boolean = true

    var sourceProblem by mutableStateOf<SourceProblem?>(null)
        internal set

    fun dismissSourceProblem() {
        sourceProblem = null
    }

    /** Find the paper that was asked for, wherever its metadata lives. */
    var locator: PaperLocator = PaperLocator({ CrossPaperIndex(context).papers().map { it.openPaper } })

    /**
     * Per side, the page last shown and the page count; a count of zero means it is not known yet.
     */
    private val shownPages = mutableMapOf<Side, Pair<Int, Int>>()
    private val views = mutableMapOf<Side, PaperView>()
    private var persistJob: Job? = null

    /** The paper a closed split showed on its other side, to bring back when the split opens again. */
    private var rememberedPaper: OpenPaper? = null
    private var rememberedPage: Int? = null

    private var translationTwinSerial by mutableStateOf<Long?>(null)

    val twinPageLink = TwinPageLink<Side>(this::other)

    val twinPageRequests: SnapshotStateMap<Side, TwinPageRequest> = mutableStateMapOf()

    private var twinPageSerial = 0L

    /** The reload serial to stamp on a file that changed under an open paper. */
    private val reloads = ConcurrentHashMap<String, Long>()

    val isSplit: Boolean get() = right != null

    /** The open papers with their sides, left before right; a missing side is left out. */
    val panes: List<Pair<OpenPaper, Side>>
        get() = listOfNotNull(left?.let { it to Side.LEFT }, right?.let { it to Side.RIGHT })

    /** Both panes show the same file. */
    val isMirror: Boolean get() = right != null && left?.file == right?.file

    val pagesLinkable: Boolean get() = left?.isCompanion == false && right?.isCompanion == false

    /**
     * With a split swapped, the right pane is first on screen; without a split, left is always
     * first.
     */
    fun isFirstOnScreen(side: Side): Boolean = (side == Side.LEFT) != (swapped && isSplit)

    /**
     * Inverse of isFirstOnScreen: the same swapped-and-split test decides which side sits first.
     */
    fun sideOnScreen(first: Boolean): Side = if (first != (swapped && isSplit)) Side.LEFT else Side.RIGHT

    fun swapPanes() {
        if (!isSplit) return
        swapped = !swapped
        persistNow()
    }

    fun selectPane(side: Side) {
        if (paper(side) == null) return
        focused = side
        paneFocusRequests += 1L
    }

    val canSplit: Boolean
        get() = left != null && (isSplit || left?.isCompanion == false || rememberedPaper != null)

    fun paper(side: Side): OpenPaper? = if (side == Side.LEFT) left else right

    fun other(side: Side): Side = if (side == Side.LEFT) Side.RIGHT else Side.LEFT

    fun notePage(side: Side, page: Int, pageCount: Int) {
        shownPages[side] = page to pageCount
    }

    /**
     * The shelf only takes views that are settled, of a real paper with pages, and of the document
     * the pane still shows; a late report for a replaced paper is ignored there.
     */
    fun noteView(side: Side, view: PaperView, pageCount: Int, settled: Boolean = true, documentId: String? = null) {
        notePage(side, view.page, pageCount)
        val shown = paper(side)
        // The mirrored right pane does not speak for the paper's place on the shelf.
        if (settled && pageCount > 0 && shown != null && !shown.isCompanion &&
            (documentId == null || documentId == shown.documentId) &&
            (!isMirror || side != Side.RIGHT)
        ) {
            shelf.noteView(shown.documentId, view, pageCount)
        }
        // An unchanged view skips saving, so a steady stream of the same report writes nothing.
        if (views[side] == view) return
        views[side] = view
        persistSoon()
    }

    /**
     * Runs only on an empty workspace, so a second call cannot overwrite papers opened since.
     */
    fun restore() {
        if (left != null || right != null || !shelf.isEmpty) return
        val saved = WorkspaceSession.load(context) ?: return
        // Locked, only the focused pane comes back, unless a saved pane is a free surface.
        val unlocked = BillingStore.entitlements.isUnlocked || saved.panes.any { Paywall.isFreeSurface(it.paper) }
        // Locked, at most one pane comes back: the one saved as focused, or none if no saved pane
        // was focused.
        val wanted = if (unlocked) saved.panes else saved.panes.filter { it.side == saved.focused }.take(1)
        // Papers that were on a pane but not on the saved shelf are added to it, so every restored
        // paper has a shelf entry; companions never are.
        val fromPanes = saved.panes
            .filter { pane ->
                !pane.paper.isCompanion && saved.shelf.none { it.documentId == pane.paper.documentId }
            }
            .map { ShelfEntry(it.paper, it.view) }
        shelf.restore(saved.shelf + fromPanes, wanted.map { it.paper.documentId }.toSet())
        // The shelf is restored even when no pane comes back.
        if (wanted.isEmpty()) return
        // LEFT sorts first, so the left pane is filled before the right is considered.
        for (pane in wanted.sortedBy { it.side }) {
            val restored = pane.paper.copy(openSerial = serials.incrementAndGet()).let {
                if (it.isCompanion) it
                else it.copy(openedVia = Analytics.OpenVia.RESTORE, openedAtMillis = System.currentTimeMillis())
            }
            if (!restored.isCompanion) Analytics.screen(Analytics.Screen.READER, Analytics.OpenVia.RESTORE)
            // A right pane without a left one lands on the left, since the right is never shown
            // alone.
            if (pane.side != Side.LEFT && left != null) setRight(restored) else left = restored
            views[pane.side] = pane.view
            // The page count is unknown until the reader reports it, hence zero.
            shownPages[pane.side] = pane.view.page to 0
        }
        // Focus and swap are only kept when a right pane was actually restored.
        focused = if (right != null && saved.focused == Side.RIGHT) Side.RIGHT else Side.LEFT
        swapped = saved.swapped && right != null
        Log.i(
            "BradaniaWorkspace",
            "restored " + wanted.size + " pane(s) and " + shelf.size + " open paper(s) from the last session",
        )
    }

    /** Saves the session every [AUTOSAVE_MILLIS] for as long as the caller's coroutine lives. */
    suspend fun autosave() {
        while (true) {
            delay(AUTOSAVE_MILLIS)
            persistNow()
        }
    }

    /**
     * Cancels a pending delayed save, because this one writes the current state anyway.
     */
    fun persistNow() {
        persistJob?.cancel()
        val panes = listOfNotNull(
            left?.let {
                // Without a reported view, the last shown page (or page 0) stands in for it.
                SavedPane(Side.LEFT, it, views[Side.LEFT] ?: PaperView(shownPages[Side.LEFT]?.first ?: 0))
            },
            right?.let {
                SavedPane(Side.RIGHT, it, views[Side.RIGHT] ?: PaperView(shownPages[Side.RIGHT]?.first ?: 0))
            },
        )
        val open = shelf.entries
        // With no panes and an empty shelf the saved session is removed rather than saved empty.
        if (panes.isEmpty() && open.isEmpty()) {
            WorkspaceSession.clear(context)
        } else {
            WorkspaceSession.save(context, SavedWorkspace(panes, focused, open, swapped && right != null))
        }
    }

    /** Save after a short pause, so a run of view changes is written once. */
    private fun persistSoon() {
        persistJob?.cancel()
        // Each call restarts the delay, so only the last of a quick run of changes is written, 1.5
        // s after it.
        persistJob = scope.launch {
            delay(PERSIST_DELAY_MILLIS)
            persistNow()
        }
    }

    fun toggleSplit(from: Side) {
        if (isSplit) collapse(from) else expand(from)
    }

    /**
     * The pane not kept is remembered, with its page, so the next expand can bring it back; a
     * mirror of the same file is not remembered.
     */
    private fun collapse(keep: Side) {
        val kept = paper(keep) ?: return
        foldSplitLink()
        val other = other(keep)
        val gone = paper(other)
        val sameDocument = gone != null && gone.file == kept.file
        rememberedPaper = gone?.takeIf { !sameDocument }
        rememberedPage = shownPages[other]?.first
        UsageMeter.splitClosed(sameDocument, splitShownAs)
        // Keeping the right pane moves it to the left with its page, since a lone paper always
        // sits on the left.
        if (keep == Side.RIGHT) {
            val page = shownPages[Side.RIGHT]?.first
            // A fresh serial makes the reader treat the moved paper as a new open at that page.
            left = if (page == null) kept
            else kept.copy(initialPage = page, openSerial = serials.incrementAndGet())
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
        }
        setRight(null)
        shownPages.remove(Side.RIGHT)
        views.remove(Side.RIGHT)
        focused = Side.LEFT
        swapped = false
        persistNow()
    }

    private fun expand(from: Side) {
        val current = paper(from) ?: return
        // The remembered paper comes back only if it differs from the current file and still
        // exists: a companion file on disk, or a paper still on the shelf.
        val remembered = rememberedPaper?.takeIf {
            it.file != current.file && (if (it.isCompanion) it.file.isFile else shelf.contains(it.documentId))
        }
        // A companion can only be split with a remembered paper beside it, never mirrored.
        if (current.isCompanion && remembered == null) return
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(current) || Paywall.isFreeSurface(remembered),
            )
        ) return
        val second = if (remembered != null) {
            // The remembered paper is used once.
            rememberedPaper = null
            remembered.copy(
                initialPage = rememberedPage ?: remembered.initialPage,
                openSerial = serials.incrementAndGet(),
            )
        } else {
            // Without a remembered paper the same paper is mirrored; the plan may also move the
            // current pane, e.g. to show pages n and n+1.
            val (page, count) = shownPages[from] ?: (0 to 0)
            val plan = secondScreenPlan(AppPrefs.splitRestore.rule, page, count, rememberedPage)
            if (plan.left != page) turnTo(from, plan.left)
            current.copy(initialPage = plan.right, openSerial = serials.incrementAndGet())
        }
        setRight(second)
        views.remove(Side.RIGHT)
        UsageMeter.splitOpened()
        HintCenter.featureUsed(HintId.TWO_PANES)
        persistNow()
    }

    private fun secondScreenPlan(mode: SplitRestore, current: Int, pageCount: Int, remembered: Int?): SplitPages =
        SplitRestorePlan.pages(
            mode,
            current,
            pageCount,
            remembered?.let { SplitMemory(ReaderPane.LEFT, it) },
            twinPageLink.linked,
        )

    private fun turnTo(side: Side, page: Int) {
        val shown = paper(side) ?: return
        val turned = shown.copy(initialPage = page, openSerial = serials.incrementAndGet())
        if (side == Side.LEFT) left = turned else setRight(turned)
    }

    /** The right pane is the twin opened by [toggleTranslationTwin] and still shows the same file. */
    val translationTwin: Boolean
        get() = translationTwinSerial != null && translationTwinSerial == right?.openSerial && isMirror

    /**
     * Open the left paper a second time beside itself with the two panes' pages
     * linked, or close that twin again. Opening is a paid surface; closing never is.
     */
    fun toggleTranslationTwin() {
        // A twin that is still showing closes back to the left pane.
        if (translationTwin) {
            collapse(Side.LEFT)
            return
        }
        val paper = left ?: return
        if (paper.isCompanion) return
        // The twin is a second pane and so a paying surface.
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(paper),
            )
        ) return

        // The serial identifies this twin; translationTwin stays true only while the right pane
        // keeps it.
        val serial = serials.incrementAndGet()
        val page = shownPages[Side.LEFT]?.first ?: 0
        if (right == null) UsageMeter.splitOpened()
        setRight(
            paper.copy(
                initialPage = page,
                initialTarget = null,
                openSerial = serial,
                view = null,
                showCard = false,
            ),
        )
        // The view the second pane had before does not belong to the twin.
        views.remove(Side.RIGHT)
        translationTwinSerial = serial
        // Old page requests would move the new twin, so they are cleared before the link opens.
        twinPageRequests.clear()
        twinPageLink.open()
        focused = Side.LEFT // the column out of which it was begun keeps the keys
        persistNow()
    }

    /** The lock that keeps the two screens on one page, as its own command. */
    fun toggleTwinPageLink() {
        // Companions have no pages to link, so linking needs papers on both sides.
        if (!pagesLinkable) return
        val move = twinPageLink.toggle(focused) ?: return
        applyTwinMove(move)
    }

    /** A page came on screen; keep a linked twin on the companion page. */
    fun twinPageShown(side: Side, documentId: String?, page: Int, pageCount: Int) {
        if (!pagesLinkable) return
        val move = twinPageLink.shown(side, documentId, page, pageCount) ?: return
        applyTwinMove(move)
    }

    private fun applyTwinMove(move: TwinPageLink.Move<Side>) {
        val target = move.pane
        val page = move.page
        // The serial makes a second request for the same page still count as new.
        twinPageSerial += 1
        twinPageRequests[target] = TwinPageRequest(page, twinPageSerial)
    }

    /** The twin stops being what the second screen is, so stop remembering how. */
    private fun foldSplitLink() {
        translationTwinSerial = null
        twinPageLink.close()
        twinPageRequests.clear()
    }

    /** Which pane a paper opens in: where it already shows, beside the focused pane, or by the split settings. */
    internal fun targetSide(documentId: String, beside: Boolean): Side {
        val showing = when {
            // When both panes show it, the focused one is reused.
            left?.documentId == documentId && right?.documentId == documentId -> focused
            left?.documentId == documentId -> Side.LEFT
            right?.documentId == documentId -> Side.RIGHT
            else -> null
        }
        return when {
            beside -> if (focused == Side.LEFT) Side.RIGHT else Side.LEFT
            showing != null -> showing
            right != null ->
                // A paper does not replace a companion while the other pane holds a paper.
                if (paper(focused)?.isCompanion == true && paper(other(focused))?.isCompanion == false) {
                    other(focused)
                } else {
                    focused
                }
            // A lone companion on the left gets its paper beside it when unlocked; locked, it is
            // replaced.
            left?.isCompanion == true && BillingStore.entitlements.isUnlocked -> Side.RIGHT
            left != null && AppPrefs.splitByDefault && BillingStore.entitlements.isUnlocked -> Side.RIGHT
            else -> Side.LEFT
        }
    }

    /**
     * @param side where to put it, for when the caller has already decided;
     * otherwise [targetSide] decides.
     */
    fun open(
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
        beside: Boolean,
        onOpened: (String) -> Unit = {},
        side: Side? = null,
        target: ReaderTarget? = null,
        via: Analytics.OpenVia = Analytics.OpenVia.LIBRARY,
        showCard: Boolean = false,
        onSettled: () -> Unit = {},
    ) {
        // Built before the choice of PDF, so the look-up and the open use the same account.
        val client = ZoteroClient(context, AccountStore.activeId)

        // Which PDF of the item to show may need looking up first; that runs off the main thread.
        if (PdfAttachmentChoice.needsResolving(context, client, doc, groupId ?: doc.groupId)) {
            scope.launch {
                val chosen = withContext(Dispatchers.IO) {
                    PdfAttachmentChoice.resolve(context, client, doc, groupId ?: doc.groupId)
                }
                openResolved(client, chosen, groupId, beside, onOpened, side, target, via, showCard, onSettled)
            }
            return
        }
        openResolved(client, doc, groupId, beside, onOpened, side, target, via, showCard, onSettled)
    }

    private fun openResolved(
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
        beside: Boolean,
        onOpened: (String) -> Unit,
        side: Side?,
        target: ReaderTarget?,
        via: Analytics.OpenVia,
        showCard: Boolean,
        onSettled: () -> Unit = {},
    ) {
        // A launched fetch calls onSettled when it is done; otherwise it is called here.
        var fetching = false
        // finally runs onSettled even if the gate throws, unless a fetch took over that call.
        try {
            openGated(client, doc, groupId, beside, onOpened, side, target, via, showCard,
                onSettled = onSettled) { fetching = true }
        } finally {
            // No fetch was launched, so there is nothing to wait for.
            if (!fetching) onSettled()
        }
    }

    private fun openGated(
        client: ZoteroClient,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
        beside: Boolean,
        onOpened: (String) -> Unit,
        side: Side?,
        target: ReaderTarget?,
        via: Analytics.OpenVia,
        showCard: Boolean,
        onSettled: () -> Unit,
        onFetch: () -> Unit,
    ) {
        // The side is fixed now and passed to retry, so a retry opens where the first try aimed.
        val resolvedSide = side ?: targetSide(doc.id, beside)
        // Declined, the open is dropped along with its pending one-shot requests.
        if (beside && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT)) {
            dropAsks(doc.id)
            return
        }
        val fileId = doc.fileId
        val state = BillingStore.entitlements.state
        // Whether the paper is cached, may be fetched, or why it cannot open at all.
        val decided = PaperFetch.gate(
            hasPdf = fileId != null,
            cached = fileId != null && client.cachedFilePath(fileId).exists(),
            missingFromStorage = doc.isPdfMissingFromStorage(),
            allowsFirstPaper = {
                FirstPaperAllowance.allows(
                    doc.id,
                    state,
                    FirstPaperAllowance.fetchedDocumentIds(context),
                )
            },
            require = { Paywall.require(Paywall.fetchGate()) },
            linkedWithoutBase = doc.isLinkedPdf && !LinkedFiles.hasSomewhereToLook(
                context, client.userId, fileId),
        )

        // Retry skips onSettled: the original caller has already been told.
        val retry = { open(doc, groupId, beside, onOpened, resolvedSide, target, via, showCard) }
        when (decided) {
            PaperFetch.Gate.STOPPED -> {
                dropAsks(doc.id)
                return
            }
            PaperFetch.Gate.NO_PDF -> {
                val noPdf = Loading.Failed(
                    doc.title,
                    Analytics.FailureReason.UNKNOWN,
                    OpenFailure.NO_PDF,
                    doc = doc,
                )
                Analytics.paperOpenFailed("not_found", via, doc.id, OpenFailureWhereabouts.cause(noPdf))
                OpenRepairFirst.noteOpenFailed(doc.id, "not_found")
                loading = noPdf
                dropAsks(doc.id)
                return
            }
            PaperFetch.Gate.NOT_IN_STORAGE -> {
                val missing = failed(doc, Analytics.FailureReason.UNKNOWN,
                    OpenFailure.NOT_IN_STORAGE, client.userId)
                Analytics.paperOpenFailed("not_found", via, doc.id, OpenFailureWhereabouts.cause(missing))
                OpenRepairFirst.noteOpenFailed(doc.id, "not_found")
                loading = missing
                dropAsks(doc.id)
                return
            }
            PaperFetch.Gate.LINKED_NO_BASE -> {
                Analytics.linkedFileResolved(Analytics.LinkedOutcome.NO_BASE)
                // Retrying re-runs the gate, so choosing a folder and retrying is enough.
                val noBase = Loading.Failed(
                    title = doc.title,
                    reason = Analytics.FailureReason.NOT_CONFIGURED,
                    kind = OpenFailure.LINKED_NO_BASE,
                    retry = retry,
                    doc = doc,
                )
                Analytics.paperOpenFailed(
                    Analytics.FailureReason.NOT_CONFIGURED.wire,
                    via,
                    doc.id,
                    OpenFailureWhereabouts.cause(noBase),
                )
                OpenRepairFirst.noteOpenFailed(doc.id,
                    Analytics.FailureReason.NOT_CONFIGURED.wire)
                loading = noBase
                dropAsks(doc.id)
                return
            }
            else -> {
                // FIRST_PAPER and CACHED open; any other gate result reaching here fetches.
                val freeFirst = decided == PaperFetch.Gate.FIRST_PAPER
                val cached = decided == PaperFetch.Gate.CACHED

                loading = Loading.Fetching(doc.id, doc.title, resolvedSide)
                // Marks the fetch as launched so openResolved leaves onSettled to fetchPaper.
                onFetch()
                scope.launch {
                    this@Workspace.openGated(
                        client, doc, groupId, freeFirst, cached, target,
                        showCard, resolvedSide, via, onOpened, retry, onSettled,
                    )
                }
            }
        }
    }

    /** Consume the one-shot open requests for a paper that is not being opened. */
    internal fun dropAsks(documentId: String) {
        // Each take consumes a request so a later open of the same paper does not inherit it.
        ReadingModeOpenRequest.take(documentId)
        InkOpenRequest.take(documentId)
        SplitOpenRequest.take(documentId)
    }

    /**
     * The failure for [doc], with what is known about file sync for [userId]:
     * the WebDAV server of a personal library and why the file is out of reach.
     */
    internal fun failed(
        doc: ZoteroClient.RemoteDocument,
        reason: Analytics.FailureReason,
        kind: OpenFailure,
        userId: String,
        /** The underlying error. Null where there is none. */
        error: Throwable? = null,
        retry: (() -> Unit)? = null,
    ): Loading.Failed {
        val personal = doc.groupId == null
        // A WebDAV server is only looked up for the personal library; a group paper has none.
        val server = if (personal) WebDavAccounts.forDownload(context, userId, null)?.server else null
        val facts = FileSyncFacts.of(context, userId, doc)
        val notInStorage = if (kind == OpenFailure.NOT_IN_STORAGE) facts.notInStorage else null
        // A WebDAV that cannot be used is shown as not configured, whatever the caller passed.
        val shownKind = if (notInStorage == FileSyncFacts.NotInStorage.WEBDAV_UNUSABLE)
            OpenFailure.WEBDAV_NOT_CONFIGURED else kind
        return Loading.Failed(
            doc.title, reason, shownKind, retry, error, doc, server,
            webDavHint = notInStorage == FileSyncFacts.NotInStorage.WEBDAV_HINT,
            webDavPasswordMissing = facts.passwordOnlyMissing,
            notInStorage = notInStorage,
        )
    }

    /**
     * Use a folder as the base for linked files, then retry the open that failed.
     */
    fun chooseLinkedBase(folder: Path) {
        val userId = AccountStore.activeId ?: return
        LinkedFiles.chooseBase(context, userId, folder.toString())
        notice = null
        retryFailed()
    }

    /** Link the picked file to the paper whose open failed, then retry it. */
    fun locateLinked(picked: File) {
        // Without a failed open that carries its document there is nothing to link.
        val failed = loading as? Loading.Failed ?: return
        val doc = failed.doc ?: return
        scope.launch {
            val notice = relink(doc, picked) ?: return@launch
            this@Workspace.notice = notice
            retryFailed()
        }
    }

    /** Link the picked file to [pdf] and open it again. */
    fun relocateLinked(
        pdf: ZoteroClient.RemoteDocument,
        groupId: String?,
        picked: File,
        onOpened: (String) -> Unit = {},
    ) {
        scope.launch {
            val notice = relink(pdf, picked) ?: return@launch
            this@Workspace.notice = notice
            open(pdf, groupId, beside = false, onOpened = onOpened)
        }
    }

    /**
     * Link a linked attachment to a file the user picked. Under the base folder the
     * pick becomes a rule that may cover other papers too; otherwise only this one
     * file is linked. The cached copy is dropped and panes showing the file reload.
     *
     * Returns what was done, or null without a file id or an active account.
     */
    private suspend fun relink(
        doc: ZoteroClient.RemoteDocument,
        picked: File,
    ): Notice? {
        val fileId = doc.fileId ?: return null
        val userId = AccountStore.activeId ?: return null
        val base = LinkedFiles.base(context, userId)
        // The path is within the base folder, or null when there is no base or the file lies
        // outside it.
        val path = base?.let { withContext(Dispatchers.IO) { pickedPathUnder(it, picked).takeUnless { p -> p.startsWith("..") } } }
        val found = if (path == null) {
            LinkedFiles.linkOneFile(context, userId, fileId, picked.absolutePath)
            Notice.LINKED_ONE
        } else {
            val rule = LinkedFiles.locate(context, userId, fileId, doc.linkedPath, path)
            // Counts other linked papers the new rule now also covers, leaving this file out; no
            // rule counts zero.
            val others = if (rule == null) 0 else withContext(Dispatchers.IO) {
                val paths = LibraryCatalogStore(context, userId)
                    .load("")?.documents.orEmpty()
                    .filter { it.fileId != fileId }.mapNotNull { it.linkedPath }
                LinkedFiles.coveredBy(rule, paths)
            }
            if (others > 0) Notice.LINKED_FOUND_OTHERS else Notice.LINKED_FOUND
        }
        // Forget the copy the failed open left behind.
        val copy = ZoteroClient(context, userId).cachedFilePath(fileId)
        withContext(Dispatchers.IO) {
            LinkedFiles.forgetCopy(context, userId, fileId, copy)
        }
        // Reload whatever now shows this file.
        reloads[fileId] = serials.incrementAndGet()
        return found
    }

    fun openLocal(source: File, via: Analytics.OpenVia = Analytics.OpenVia.LOCAL, pdfsTogether: Int = 1) {
        // Only existing files ending in .pdf, in any case, are opened as local PDFs.
        if (!source.isFile || !source.name.endsWith(".pdf", ignoreCase = true)) return
        scope.launch { WorkspaceOpenLocal(pdfsTogether, this@Workspace, source, via).run() }
    }

    fun openFile(file: File, via: Analytics.OpenVia = Analytics.OpenVia.LOCAL, pdfsTogether: Int = 1) {
        if (!file.isFile) return
        // Handoff files are received rather than shown.
        if (StudentHandoffDesktop.isHandoffFile(file)) {
            scope.launch { StudentHandoffDesktop.receiveFile(file) }
            return
        }
        when (CompanionKind.of(file)) {
            CompanionKind.PDF -> openLocal(file, via, pdfsTogether)
            CompanionKind.DOCUMENT ->
                // Some formats are read once before opening to be sure they can be shown.
                if (DocumentFormat.of(file)?.isProbedBeforeOpening(file) == true) openProbed(file)
                else openCompanion(file)
            CompanionKind.NOTE -> openCompanion(file)
            CompanionKind.UNSUPPORTED -> unsupported = file
        }
    }

    private fun openProbed(file: File) {
        val format = DocumentFormat.of(file) ?: return
        // Clears an earlier unsupported file while this one is checked.
        unsupported = null
        scope.launch {
            val readable = withContext(Dispatchers.IO) { WorkspaceProbedReadable(format, file).readable() }
            if (readable) openCompanion(file) else unsupported = file
        }
    }

    fun dismissUnsupported() {
        unsupported = null
    }

    /** The note shown in the other pane, if that pane shows one. */
    fun noteBeside(side: Side): File? =
        paper(other(side))
            ?.takeIf { it.isCompanion && CompanionKind.of(it.file) == CompanionKind.NOTE }
            ?.file

    fun openCompanion(file: File) {
        if (!file.isFile || !CompanionKind.of(file).isCompanion) return
        unsupported = null
        val item = OpenPaper.companion(file, serials.incrementAndGet())
        // A companion already showing only takes focus; it is not opened twice.
        val showing = Side.entries.firstOrNull { paper(it)?.documentId == item.documentId }
        val lone = left
        val placed = when {
            showing != null -> {
                focused = showing
                false
            }
            lone == null -> {
                place(Side.LEFT, item)
                true
            }
            right != null -> {
                // In a split, a companion replaces an existing companion pane if there is one,
                // else the unfocused pane.
                place(Side.entries.firstOrNull { paper(it)?.isCompanion == true } ?: other(focused), item)
                true
            }
            // Locked, a companion replaces a lone companion rather than opening a second pane.
            lone.isCompanion && !BillingStore.entitlements.isUnlocked -> {
                place(Side.LEFT, item)
                true
            }
            Paywall.requirePaidSurface(
                if (CompanionKind.of(file) == CompanionKind.NOTE) Analytics.PaywallGate.THEMES_COLUMN
                else Analytics.PaywallGate.MANUSCRIPT,
                freeSurface = Paywall.isFreeSurface(lone),
            ) -> {
                place(Side.RIGHT, item)
                true
            }
            else -> false
        }
        // Usage is only counted when a pane actually changed.
        if (placed) {
            val feature = if (CompanionKind.of(file) == CompanionKind.NOTE) Analytics.Feature.THEME_COLUMN_SHOWN
            else Analytics.Feature.MANUSCRIPT_OPEN
            Analytics.featureUsed(feature, surface = Analytics.Surface.THEME)
        }
    }

    fun openSource(
        source: NoteSource,
        quote: String?,
        noteSide: Side?,
        via: Analytics.OpenVia = Analytics.OpenVia.THEME_SOURCE,
    ) {
        // Cleared first so an older problem does not outlive this attempt.
        sourceProblem = null
        val target = source.toTarget(quote)
        // Captured before launching, so the check uses the panes as they were when asked.
        val showing = Side.entries.mapNotNull { side -> paper(side)?.let { side to it } }
        scope.launch {
            val shown = showing.firstOrNull { it.second.documentId == source.documentId }
            // A paper on screen is used as is; otherwise it is looked up on disk off the main
            // thread.
            val found = shown?.second ?: withContext(Dispatchers.IO) { locator.onDisk().firstOrNull { it.documentId == source.documentId } }
            if (found == null) {
                // From a note the problem is shown beside it; otherwise a general notice is raised.
                if (noteSide != null) sourceProblem = SourceProblem.NOT_IN_LIBRARY else notice = Notice.SOURCE_MISSING
                return@launch
            }
            when {
                shown != null ->
                    place(shown.first, found.at(target).copy(openSerial = serials.incrementAndGet()), via)
                noteSide != null -> openBesideNote(found.at(target), noteSide, via)
                else -> openCached(found.at(target), via)
            }
        }
    }

    internal fun openBesideNote(paper: OpenPaper, noteSide: Side, via: Analytics.OpenVia) {
        val side = other(noteSide)
        // Only filling an empty second pane is gated; replacing an existing one is not.
        if (this.paper(side) == null && !Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(paper),
            )
        ) return
        place(side, paper.copy(openSerial = serials.incrementAndGet()), via)
    }

    fun openPaperCard(
        doc: ZoteroClient.RemoteDocument?,
        groupId: String?,
        onDisk: OpenPaper?,
        target: ReaderTarget?,
        showCard: Boolean,
    ): Boolean {
        if (doc != null) {
            open(doc, groupId, false, target = target, via = Analytics.OpenVia.PAPER_CARD, showCard = showCard)
        } else {
            if (onDisk == null) return false
            openCached(
                (if (target != null) onDisk.at(target) else onDisk).copy(showCard = showCard),
                Analytics.OpenVia.PAPER_CARD,
            )
        }
        return true
    }

    fun openCached(paper: OpenPaper, via: Analytics.OpenVia = Analytics.OpenVia.CROSS_PAPER) {
        place(targetSide(paper.documentId, false), paper.copy(openSerial = serials.incrementAndGet()), via)
    }

    fun openPassage(paper: OpenPaper, target: ReaderTarget, from: Side, beside: Boolean) {
        val side = if (!beside) {
            // Not beside: a pane already showing the paper is reused, else the one it came from.
            Side.entries.firstOrNull { this.paper(it)?.documentId == paper.documentId } ?: from
        } else {
            other(from)
        }
        if (beside && this.paper(side) == null && !Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(paper),
            )
        ) return
        place(side, paper.at(target).copy(openSerial = serials.incrementAndGet()), Analytics.OpenVia.RELATED)
        Analytics.signal("Related.opened", mapOf("beside" to if (beside) "1" else "0"))
    }

    internal fun place(side: Side, paper: OpenPaper, via: Analytics.OpenVia? = null) {
        // Nothing goes to the right while the left pane is empty.
        val target = if (side == Side.RIGHT && left == null) Side.LEFT else side
        // The split request is consumed on every place, but only opens a split from a single left
        // pane.
        val splitAsked = SplitOpenRequest.take(paper.documentId)
        val opensSplit = splitAsked && target == Side.LEFT && !isSplit
        val viaStamped = if (via != null && !paper.isCompanion) {
            paper.copy(openedVia = via, openedAtMillis = System.currentTimeMillis())
        } else {
            paper
        }
        val stamped = if (opensSplit) viaStamped.copy(opensSplit = true) else viaStamped
        val lastShown = asLastShown(stamped, target)
        // A file relinked since it was last opened carries the latest reload serial.
        val shown = reloads[lastShown.fileId]?.let { lastShown.copy(reloadSerial = it) } ?: lastShown
        // The shelf keeps both pane papers; the set marks what is on screen.
        shelf.admit(shown, setOfNotNull(this.paper(other(target))?.documentId, shown.documentId))
        if (target == Side.LEFT) left = shown else setRight(shown)
        // A mirror of the same file reloads along with it.
        this.paper(other(target))
            ?.takeIf { it.file == shown.file && it.reloadSerial != shown.reloadSerial }
            ?.let { mirror ->
                val again = mirror.copy(reloadSerial = shown.reloadSerial)
                if (target == Side.LEFT) setRight(again) else left = again
            }
        focused = target
        // The old view of this pane belongs to the paper it replaced.
        views.remove(target)
        persistNow()
        if (via != null && !paper.isCompanion) Analytics.screen(Analytics.Screen.READER, via)
        // Expanded only after the left pane is placed and saved, so the split mirrors the new
        // paper.
        if (opensSplit) expand(Side.LEFT)
        if (!paper.isCompanion) HintCenter.paperPlaced(shelf.size, Paywall.isFreeSurface(paper))
    }

    /** Open a paper where it was last read, when nothing else says where to open it. */
    private fun asLastShown(paper: OpenPaper, side: Side): OpenPaper {
        // Any explicit page, target, view or card wins over the shelf's last view.
        if (paper.initialPage != null || paper.initialTarget != null || paper.view != null || paper.showCard) {
            return paper
        }
        // Reopening what the pane already shows keeps its current place.
        if (this.paper(side)?.documentId == paper.documentId) return paper
        val entry = shelf.entry(paper.documentId)?.takeIf { it.view != null } ?: return paper
        return paper.copy(
            initialPage = entry.view?.page?.takeIf { entry.viewIsFresh },
            view = entry.view,
        )
    }

    fun toggleShelf() {
        if (shelfShown) {
            hideShelf()
        } else if (!shelf.isEmpty) {
            shelfShown = true
            HintCenter.featureUsed(HintId.OPEN_PAPERS)
            Analytics.featureUsed(Analytics.Feature.SHELF_OPENED, surface = Analytics.Surface.SHELF)
        }
    }

    fun hideShelf(returnFocus: Boolean = true) {
        if (!shelfShown) return
        shelfShown = false
        if (returnFocus) paneFocusRequests += 1L
    }

    /** The pane a paper picked from the shelf replaces. */
    internal fun shelfSide(): Side {
        val lone = left ?: return Side.LEFT
        if (right == null) {
            return if (lone.isCompanion && BillingStore.entitlements.isUnlocked) Side.RIGHT else Side.LEFT
        }
        // A paper from the shelf replaces a focused companion when the other pane holds a paper.
        if (paper(focused)?.isCompanion == true && paper(other(focused))?.isCompanion == false) {
            return other(focused)
        }
        return focused
    }

    fun showFromShelf(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        val shown = when {
            // Already mirrored across both panes: focus is returned and nothing else changes.
            cardsOpenOnBoth && isMirror && left?.documentId == documentId -> {
                paneFocusRequests += 1L
                true
            }
            cardsOpenOnBoth -> showOnBothScreens(entry)
            else -> {
                val showing = if (paper(focused)?.documentId == documentId) focused
                else Side.entries.firstOrNull { paper(it)?.documentId == documentId }
                if (showing != null) {
                    focused = showing
                    paneFocusRequests += 1L
                    true
                } else {
                    showEntry(entry, shelfSide())
                }
            }
        }
        // The shelf closes only when something was shown; a declined paywall leaves it open.
        if (shown) shelfShown = false
    }

    /**
     * Both-pane cards apply only while both panes hold papers, not companions.
     */
    private val cardsOpenOnBoth: Boolean
        get() = AppPrefs.shelfCardActivation == ShelfCardActivation.BOTH_PANES &&
            left?.isCompanion == false && right?.isCompanion == false

    /** Show a shelf paper across both panes, the second one page on. */
    private fun showOnBothScreens(entry: ShelfEntry): Boolean {
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(entry.paper),
            )
        ) return false
        val id = entry.documentId
        val shownOn = Side.entries.firstOrNull { paper(it)?.documentId == id }
        val first = shownOn?.let { paper(it) } ?: entry.placement(serials.incrementAndGet())
        // The shown pages win; else the paper's own start page, its resume page, or 0.
        val (page, count) = shownOn?.let { shownPages[it] }
            ?: ((first.initialPage ?: ReadingStateStore.resumePageIndex(id) ?: 0) to entry.pageCount)
        val plan = secondScreenPlan(SplitRestore.FOCUS_PLUS_NEXT, page, count, null)
        val second = entry.paper.copy(initialPage = plan.right, openSerial = serials.incrementAndGet())
        // Already on the right, the paper moves left with its page and view, and swap is undone.
        if (shownOn == Side.RIGHT) {
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
            val rightView = views[Side.RIGHT]
            if (rightView != null) views[Side.LEFT] = rightView else views.remove(Side.LEFT)
            if (swapped) swapped = false
        } else if (shownOn == null) {
            // A paper new to the panes must not inherit the left pane's old page or view.
            views.remove(Side.LEFT)
            shownPages.remove(Side.LEFT)
        }
        left = if (plan.left != page) {
            first.copy(initialPage = plan.left, openSerial = serials.incrementAndGet())
        } else {
            first
        }
        setRight(second)
        views.remove(Side.RIGHT)
        shownPages.remove(Side.RIGHT)
        persistNow()
        return true
    }

    fun showFromShelfBeside(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        // Without a split, the left pane is the one read from.
        val from = if (right == null) Side.LEFT else shelfSide()
        val reading = paper(from)
        if (reading == null) {
            shelfShown = false
            showEntry(entry, Side.LEFT)
            return
        }
        val target = other(from)
        if (paper(target)?.documentId == documentId) {
            shelfShown = false
            focused = target
            paneFocusRequests += 1L
            return
        }
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(entry.paper) || Paywall.isFreeSurface(reading),
            )
        ) return
        shelfShown = false
        // The same paper beside itself becomes a mirror one page on, without its target, view or
        // card.
        val second = if (reading.documentId == documentId) {
            val (page, count) = shownPages[from] ?: (0 to 0)
            val plan = secondScreenPlan(SplitRestore.FOCUS_PLUS_NEXT, page, count, null)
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
        place(target, second, Analytics.OpenVia.SHELF)
    }

    fun closeFromShelf(documentId: String) {
        // The index is taken before removal so the next paper takes the same place.
        val index = shelf.indexOf(documentId)
        if (index < 0) return
        val on = Side.entries.filter { paper(it)?.documentId == documentId }
        shelf.remove(documentId)
        if (shelf.isEmpty) shelfShown = false
        // The remembered half of a split goes with the paper it points at.
        if (rememberedPaper?.documentId == documentId) forgetRemembered()

        when {
            on.isEmpty() -> persistNow()

            on.size == 1 && isSplit -> {
                // One half of a split: the other pane stays, and nothing is remembered to reopen.
                collapse(other(on.single()))
                // collapse remembered the other half; closing it from the shelf must not bring it
                // back.
                forgetRemembered()
            }

            else -> {
                // Every pane showed it: empty them and show the next paper on the shelf, if any.
                left = null
                setRight(null)
                foldSplitLink()
                swapped = false
                shownPages.clear(); views.clear()
                focused = Side.LEFT
                // The next paper is at the same index, or the last one when the closed paper was
                // last.
                val next = shelf.entries.getOrNull(minOf(index, shelf.size - 1))
                if (next != null) place(Side.LEFT, next.placement(serials.incrementAndGet()), Analytics.OpenVia.SHELF)
                else persistNow()
            }
        }
    }

    fun moveOnShelf(documentId: String, toIndex: Int) {
        if (!shelf.contains(documentId)) return
        shelf.move(documentId, toIndex)
        persistNow()
    }

    /** Show the paper [delta] places along the shelf; false when the shelf is empty. */
    fun cycleShelf(delta: Int): Boolean {
        if (shelf.isEmpty) return false
        HintCenter.featureUsed(HintId.OPEN_PAPERS)
        val side = shelfSide()
        val current = paper(side)?.takeIf { !it.isCompanion }?.documentId
        if (cardsOpenOnBoth) {
            shelf.step(current, delta)?.let { showOnBothScreens(it) }
            return true
        }
        // Skip the paper the other pane already shows.
        val beside = paper(other(side))?.takeIf { !it.isCompanion }?.documentId
        // No step to take leaves the panes as they are but still counts as handled.
        val next = shelf.step(current, delta, setOfNotNull(beside)) ?: return true
        showEntry(next, side)
        return true
    }

    private fun showEntry(entry: ShelfEntry, side: Side): Boolean {
        // As in place(): nothing goes to the right while the left pane is empty.
        val target = if (side == Side.RIGHT && left == null) Side.LEFT else side
        val beside = paper(other(target))
        if (beside != null && !Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                freeSurface = Paywall.isFreeSurface(entry.paper) || Paywall.isFreeSurface(beside),
            )
        ) return false
        place(target, entry.placement(serials.incrementAndGet()), Analytics.OpenVia.SHELF)
        return true
    }

    private fun forgetRemembered() {
        rememberedPaper = null
        rememberedPage = null
    }

    fun close(side: Side) {
        // Closing one half of a split keeps the other, which then becomes the left pane.
        if (isSplit) {
            collapse(other(side))
            return
        }
        // Closing the right with no split changes no paper; only pages and views are reset.
        if (side == Side.LEFT) {
            left = null
            rememberedPaper = null
            rememberedPage = null
        }
        shownPages.clear()
        views.clear()
        focused = Side.LEFT
        persistNow()
    }

    /** The pane showing [file] as a companion, if any. */
    fun sideShowing(file: File): Side? =
        Side.entries.firstOrNull { side ->
            paper(side)?.let { it.isCompanion && it.file.absoluteFile == file.absoluteFile } == true
        }

    fun companionMoved(from: File, to: File) {
        fun OpenPaper.isTheFile() = isCompanion && file.absoluteFile == from.absoluteFile

        for (side in Side.entries) {
            val shown = paper(side)?.takeIf { it.isTheFile() } ?: continue
            // The pane's live view wins over the one the paper opened with.
            val view = views[side] ?: shown.view
            val moved = OpenPaper.companion(to, serials.incrementAndGet()).copy(
                initialPage = view?.page ?: shown.initialPage,
                view = view,
            )
            if (side == Side.LEFT) left = moved else setRight(moved)
        }
        if (rememberedPaper?.isTheFile() == true) {
            // The remembered half follows the file, without its old serial.
            rememberedPaper = OpenPaper.companion(to)
        }
        persistNow()
    }

    fun companionRemoved(file: File) {
        sideShowing(file)?.let { close(it) }
        if (rememberedPaper?.let { it.isCompanion && it.file.absoluteFile == file.absoluteFile } == true) {
            rememberedPaper = null
            rememberedPage = null
        }
    }

    fun dismissFailure() {
        if (loading is Loading.Failed) loading = null
    }

    fun retryFailed() {
        val failed = loading as? Loading.Failed ?: return
        // Cleared before retrying so a new failure can replace it.
        loading = null
        failed.retry?.invoke()
    }

    fun clear() {
        // A pending save would otherwise write the state being cleared.
        persistJob?.cancel()
        left = null
        setRight(null)
        foldSplitLink()
        loading = null
        unsupported = null
        focused = Side.LEFT
        swapped = false
        shownPages.clear()
        views.clear()
        rememberedPaper = null
        rememberedPage = null
        // Nothing is saved here, so the stored session is left as it was.
        shelf.clear()
        shelfShown = false
    }

    /** Reopen a library paper with another of its PDF attachments. */
    fun openOtherPdf(side: Side, paper: OpenPaper, option: PdfAttachmentChoice.Option) {
        // Local papers and companions have no attachments; picking the current one does nothing.
        if (paper.isLocal || paper.isCompanion || option.key == paper.fileId) return
        val found = locator.inCatalog(paper.documentId)
        // A paper no longer in the catalog is rebuilt from what the open paper knows.
        val doc = PdfAttachmentChoice.alternate(found?.first ?: rowOf(paper), option.attachment)
        val client = ZoteroClient(context, AccountStore.activeId)
        PdfAttachmentChoice.chosen(context, client, doc.id, option.key, Analytics.Via.MENU, Analytics.Surface.PDF)
        open(doc, found?.second ?: paper.groupId, false, side = side, via = Analytics.OpenVia.PDF_SWITCH)
    }

    /** A library row rebuilt from what an open paper knows, for a paper not in the catalog. */
    private fun rowOf(paper: OpenPaper): ZoteroClient.RemoteDocument = ZoteroClient.RemoteDocument(
        paper.documentId,
        paper.title,
        paper.metadata?.year,
        paper.metadata?.authors?.joinToString("; ") ?: "",
        paper.metadata?.authors.orEmpty(),
        paper.metadata?.source,
        abstractNote = null,
        url = null,
        tags = emptyList(),
        doi = paper.metadata?.doi,
        arxiv = paper.metadata?.arxiv,
        fileId = paper.fileId,
        filehash = paper.filehash,
        linkedPath = null,
        groupId = paper.groupId,
    )

    private fun isCached(client: ZoteroClient, documentId: String): Boolean =
        SyncCatalog(context, client.userId).entries()
            .firstOrNull { it.documentId == documentId }
            ?.let { client.cachedFilePath(it.fileId).exists() }
            ?: false

    companion object {
        // Every open gets a fresh serial, so reopening what is already showing still counts as a change.
        internal val serials = AtomicLong(0L)

        /** How long a changed view waits before it is saved. */
        private const val PERSIST_DELAY_MILLIS = 1_500L
        private const val AUTOSAVE_MILLIS = 60_000L

        /** Sorts a failed open into what the failure screen shows. */
        fun classify(error: Throwable): OpenFailure = when {
            // Matched on this exact message; any other IllegalStateException falls through.
            error is IllegalStateException && error.message == "no PDF attached" -> OpenFailure.NO_PDF
            error is ZoteroNotFoundException -> OpenFailure.NOT_IN_STORAGE
            error is LinkedFileException -> when (error.kind) {
                LinkedFileException.Kind.NO_BASE ->
                    OpenFailure.LINKED_NO_BASE
                LinkedFileException.Kind.NO_PERMISSION ->
                    OpenFailure.LINKED_NO_PERMISSION
                LinkedFileException.Kind.NOT_FOUND,
                LinkedFileException.Kind.UNSAFE ->
                    OpenFailure.LINKED_NOT_FOUND
                LinkedFileException.Kind.UNREADABLE -> OpenFailure.OTHER
            }
            error is WebDavNotConfigured -> OpenFailure.WEBDAV_NOT_CONFIGURED
            error is WebDavNotVerified ->
                // A more specific WebDAV failure wins over "not verified".
                error.check.error?.let { webDavKind(it) }?.takeIf { it != OpenFailure.OTHER }
                    ?: OpenFailure.WEBDAV_UNVERIFIED
            error is WebDavError -> webDavKind(error)
            error is ZoteroAuthException -> OpenFailure.SIGNED_OUT
            // A 401 from the API means the session is gone, as an auth exception does.
            error is ZoteroApiException && error.code == 401 -> OpenFailure.SIGNED_OUT
            else -> when (Analytics.classify(error)) {
                Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED ->
                    OpenFailure.SIGNED_OUT
                Analytics.FailureReason.NETWORK -> OpenFailure.OFFLINE
                else -> OpenFailure.OTHER
            }
        }

        private fun webDavKind(error: WebDavError): OpenFailure = when (error) {
            is WebDavError.Auth -> OpenFailure.WEBDAV_AUTH
            is WebDavError.Unreachable -> OpenFailure.WEBDAV_UNREACHABLE
            is WebDavError.Tls -> OpenFailure.WEBDAV_TLS
            is WebDavError.RateLimited -> OpenFailure.WEBDAV_RATE_LIMITED
            else -> OpenFailure.OTHER
        }
    }

    sealed class Loading {
        data class Fetching(
            val documentId: String,
            val title: String,
            val side: Side,
        ) : Loading()

        data class Failed(
            val title: String,
            val reason: Analytics.FailureReason,
            val kind: OpenFailure = OpenFailure.OTHER,
            val retry: (() -> Unit)? = null,
            /** The underlying error, if any. */
            val error: Throwable? = null,
            val doc: ZoteroClient.RemoteDocument? = null,
            /** The WebDAV server used for downloads, for a paper in the personal library. */
            val webDav: ServerUrl? = null,
            /** Whether a WebDAV account may hold the missing file. */
            val webDavHint: Boolean = false,
            /** Only the WebDAV password is missing. */
            val webDavPasswordMissing: Boolean = false,
            /** Why the bytes are out of reach, or null for a failure of another kind. */
            val notInStorage: FileSyncFacts.NotInStorage? = null,
        ) : Loading()
    }

    /** A short message worth showing once, after a linked file is fixed or a source is followed. */
    enum class Notice {
        /** The picked file was found under the base folder. */
        LINKED_FOUND,

        /** Found, and the same folder rule also covers other linked papers in the library. */
        LINKED_FOUND_OTHERS,

        /** Only the picked file was linked. */
        LINKED_ONE,

        /** A cited source is no longer there. */
        SOURCE_MISSING,
    }

    /** Why an open failed, so the failure screen can say so. */
    enum class OpenFailure {
        /** The item has no PDF attached at all. */
        NO_PDF,
        /** The attachment is not in any storage the app can reach. */
        NOT_IN_STORAGE,
        /** No network reached the API, so the paper could not be fetched. */
        OFFLINE,
        /** The session is missing or expired. */
        SIGNED_OUT,
        /** Anything else; [Loading.Failed.reason] tells more. */
        OTHER,
        /** A linked file whose containing folder the app does not yet have access to. */
        LINKED_NO_BASE,
        /** A linked file that is neither at its recorded path nor in the folder. */
        LINKED_NOT_FOUND,
        /** The containing folder exists but the app may not read it. */
        LINKED_NO_PERMISSION,
        WEBDAV_AUTH,
        WEBDAV_UNREACHABLE,
        WEBDAV_TLS,
        WEBDAV_RATE_LIMITED,
        /** WebDAV is not connected at all. */
        WEBDAV_NOT_CONFIGURED,
        /** WebDAV is connected but has not been verified. */
        WEBDAV_UNVERIFIED,
    }

    enum class Side { LEFT, RIGHT }

    /** What keeps a source passage from opening. */
    enum class SourceProblem {
        /** The source is no longer in the library. */
        NOT_IN_LIBRARY,
    }

    /** A page a linked pane should turn to; the serial makes a repeated request count. */
    data class TwinPageRequest(val page: Int, val serial: Long)
}

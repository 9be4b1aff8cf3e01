package com.bradania.desktop.workspace

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.companion.CompanionKind
import com.bradania.desktop.companion.DocumentFormat
import com.bradania.desktop.companion.ResearchThemes
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.FirstPaperAllowance
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyApiException
import com.bradania.mendeley.mendeley.MendeleyAuthException
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.UsageMeter
import com.bradania.mendeley.sync.SyncCatalog
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.ShelfCardActivation
import com.bradania.mendeley.ui.SplitRestore
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Which papers are open in the left and right panes, the shelf of open papers, and the memory of
 * the last split, persisted so the next launch can put them back.
 */
class Workspace(private val scope: CoroutineScope) {

    /** What the left pane and the optional right pane show. */
    var left: OpenPaper? by mutableStateOf(null)
        private set

    var right: OpenPaper? by mutableStateOf(null)
        private set

    /** The pane that receives keyboard input. */
    var focused: Side by mutableStateOf(Side.LEFT)

    var loading: Loading? by mutableStateOf(null)
        internal set

    /**
     * Presentation order of a split, not the papers' identity: the papers keep their sides, only
     * their order on screen flips. Collapsing resets it.
     */
    var swapped: Boolean by mutableStateOf(false)
        private set

    /** Every open paper, including the ones on screen. */
    val shelf = OpenShelf()

    /** Changed by [toggleShelf], [hideShelf] and the shelf actions that show a paper. */
    var shelfShown: Boolean by mutableStateOf(false)
        private set

    /**
     * Bumped whenever a pane is designated again even if `focused` did not change, so the pane can
     * re-claim keyboard focus.
     */
    var paneFocusRequests: Long by mutableStateOf(0L)
        private set

    /** A file that was opened but is nothing we read. */
    var unsupported: File? by mutableStateOf(null)
        private set

    /** How the current split was shown; reported when the split closes. */
    @Volatile
    var splitShownAs: Analytics.SplitDirection? = null

    /** Whether there is room for two panes; the theme column only opens beside a paper when there is. */
    @Volatile
    var panesRoomForTwo: Boolean = true

    /** A theme source that could not be found. */
    var sourceProblem: SourceProblem? by mutableStateOf(null)
        private set

    /** A notes link whose paper could not be found. */
    var notesLinkMissing: Boolean by mutableStateOf(false)
        private set

    enum class SourceProblem { NOT_IN_LIBRARY }

    /** Reads the cross-paper index lazily, each time papers are looked up. */
    var locator: PaperLocator = PaperLocator({ CrossPaperIndex(context).papers().map { it.openPaper } })

    /** The page each pane sits on and its page count. */
    private val shownPages = mutableMapOf<Side, Pair<Int, Int>>() // side → (shown page, count)

    /** The pose a pane was last seen in, so the session can put it back. */
    private val views = mutableMapOf<Side, PaperView>()

    private var persistJob: Job? = null

    /** The paper the last collapse closed, and the page it was on, offered again by the next split. */
    private var rememberedPaper: OpenPaper? = null
    private var rememberedPage: Int? = null

    /** The theme column opens beside the first placed paper at most once. */
    private var themeBesideDefaultPending = true

    private val context: Context = DesktopPlatform.context

    val isSplit: Boolean get() = right != null

    fun dismissSourceProblem() { sourceProblem = null }

    fun dismissNotesLinkMissing() { notesLinkMissing = false }

    fun notePage(side: Side, page: Int, pageCount: Int) {
        shownPages[side] = page to pageCount
    }

    /**
     * Called when a pane reports its view. Only a settled view of a real paper with a known page
     * count, matching [documentId] when given, is recorded on the shelf; the right pane of a mirror
     * is skipped. A changed view is persisted shortly after.
     */
    fun noteView(side: Side, view: PaperView, pageCount: Int, settled: Boolean = true, documentId: String? = null) {
        notePage(side, view.page, pageCount)
        val shown = paper(side)
        // Views that are still moving, companions, unknown page counts, or a late report for a
        // paper that has since been replaced would record a wrong pose on the shelf. The mirrored
        // right pane shares its paper's entry with the left, so it is skipped.
        if (settled && pageCount > 0 && shown != null && !shown.isCompanion &&
            (documentId == null || documentId == shown.documentId) && !(isMirror && side == Side.RIGHT)
        ) {
            shelf.noteView(shown.documentId, view, pageCount)
        }
        // An unchanged view is not persisted again, so repeated identical reports do not restart
        // the write timer.
        if (views[side] == view) return
        views[side] = view
        persistSoon()
    }

    /**
     * Put the last session's panes and shelf back. Only when nothing is open at all.
     */
    fun restore() {
        if (left != null || right != null || !shelf.isEmpty) return
        val saved = WorkspaceSession.load(context) ?: return
        // Without an unlock, all panes come back only if one of them is a free surface;
        // otherwise only the focused pane does.
        val freeSet = BillingStore.entitlements.isUnlocked ||
            saved.panes.any { Paywall.isFreeSurface(it.paper) }
        // Without an unlock and with no free surface saved, only the focused pane comes back, and
        // take(1) keeps it to one pane. The rest stay on the shelf.
        val paneSet = if (freeSet) saved.panes else saved.panes.filter { it.side == saved.focused }.take(1)
        // Pane papers missing from the saved shelf are added to it.
        val panePapers = saved.panes
            .filter { pane -> !pane.paper.isCompanion &&
                saved.shelf.none { it.documentId == pane.paper.documentId } }
            .map { ShelfEntry(it.paper, it.view) }
        // Papers from the panes that come back are passed as the on-screen set, so the shelf
        // treats them as shown.
        shelf.restore(saved.shelf + panePapers, paneSet.map { it.paper.documentId }.toSet())
        if (paneSet.isEmpty()) return
        // A restored pane counts as the first placed paper, so the theme column default is not
        // applied on top of a restored session.
        themeBesideDefaultPending = false
        // LEFT is sorted first. If the left pane was not restored, the first restored pane fills
        // the left because left is still null, so a split never starts with an empty left.
        for (pane in paneSet.sortedBy { it.side }) {
            // A new serial makes the reader treat every restored pane as a fresh image rather than
            // reusing the last process's state.
            val restored = pane.paper.copy(openSerial = serials.incrementAndGet())
            // Companions carry no open stamp.
            val opened = if (!restored.isCompanion) {
                restored.copy(via = Analytics.OpenVia.RESTORE, openedAt = System.currentTimeMillis())
            } else {
                restored
            }
            if (!opened.isCompanion) {
                Analytics.screen(Analytics.Screen.READER, Analytics.OpenVia.RESTORE)
            }
            if (pane.side == Side.LEFT || left == null) left = opened else right = opened
            views[pane.side] = pane.view
            // The page count is set to 0 until the pane reports its real count through noteView.
            shownPages[pane.side] = pane.view.page to 0
        }
        // A saved right focus without a right pane falls back to the left.
        focused = if (right != null && saved.focused == Side.RIGHT) Side.RIGHT else Side.LEFT
        swapped = saved.swapped && right != null
        Log.i(
            "BradaniaWorkspace",
            "restored ${paneSet.size} pane(s) and ${shelf.size} open paper(s) from the last session",
        )
    }

    /** Save the session now; clears it when nothing is open. */
    fun persistNow() {
        // Any pending delayed write is cancelled, since this write already covers its state.
        persistJob?.cancel()
        // When a pane has not reported a pose, a view built from its last shown page is saved
        // instead. If no page is known either, page 0 is used.
        val liveLeft = left?.let { SavedPane(Side.LEFT, it, views[Side.LEFT] ?: PaperView(shownPages[Side.LEFT]?.first ?: 0)) }
        val liveRight = right?.let { SavedPane(Side.RIGHT, it, views[Side.RIGHT] ?: PaperView(shownPages[Side.RIGHT]?.first ?: 0)) }
        val panes = listOfNotNull(liveLeft, liveRight)
        val prior = shelf.entries
        // With no panes and an empty shelf the session file is cleared, so the next restore finds
        // nothing.
        if (panes.isEmpty() && prior.isEmpty()) WorkspaceSession.clear(context)
        else WorkspaceSession.save(
            context,
            SavedWorkspace(
                panes = panes,
                focused = focused,
                shelf = prior,
                swapped = swapped && right != null,
            ),
        )
    }

    /** Coalesced: view changes arrive in bursts, so the write waits for them to settle. */
    private fun persistSoon() {
        // Each call replaces the earlier timer. A burst of view changes ends in one write, made
        // PERSIST_DELAY_MILLIS after the last change.
        persistJob?.cancel()
        persistJob = scope.launch {
            delay(PERSIST_DELAY_MILLIS)
            persistNow()
        }
    }

    /**
     * A companion alone splits only when a remembered paper can come back beside it, because
     * companions are not mirrored.
     */
    val canSplit: Boolean get() = left != null && (isSplit || !left!!.isCompanion || rememberedPaper != null)

    /** True while both panes show the same file. */
    val isMirror: Boolean get() = right != null && left?.file == right?.file

    /**
     * True only while the right pane still shows the image the translation twin command opened,
     * as a mirror of the left.
     */
    val translationTwin: Boolean get() =
        translationTwinSerial != null && translationTwinSerial == right?.openSerial && isMirror

    /** Whether [side] sits in the first position on screen. A single pane is never swapped. */
    fun isFirstOnScreen(side: Side): Boolean = (side == Side.LEFT) != (swapped && isSplit)

    /** The side whose pane sits in the [first] position on screen—[isFirstOnScreen]'s inverse. */
    fun sideOnScreen(first: Boolean): Side = if (first != (swapped && isSplit)) Side.LEFT else Side.RIGHT

    /** Exchange the two positions. Collapsing resets it—see [swapped]. */
    fun swapPanes() {
        if (!isSplit) return
        swapped = !swapped
        persistNow()
    }

    /** Give one side keyboard focus. An empty side does nothing. */
    fun selectPane(side: Side) {
        if (paper(side) == null) return
        focused = side
        paneFocusRequests += 1
    }

    /** The document a pane shows; null for an empty one. */
    fun paper(side: Side): OpenPaper? = if (side == Side.LEFT) left else right

    /** The opposite pane; visual order is [sideOnScreen]. */
    fun other(side: Side): Side =
        if (side == Side.LEFT) Side.RIGHT else Side.LEFT

    sealed class Loading {
        data class Fetching(val documentId: String, val title: String, val side: Side) : Loading()
        data class Failed(
            val title: String,
            val reason: Analytics.FailureReason,
            val kind: OpenFailure = OpenFailure.OTHER,
            val retry: (() -> Unit)? = null,
        ) : Loading()
    }

    /** Why a [Loading.Failed] open failed. */
    enum class OpenFailure { NO_PDF, OFFLINE, SIGNED_OUT, OTHER }

    enum class Side { LEFT, RIGHT }

    fun toggleSplit(from: Side) = if (isSplit) collapse(from) else expand(from)

    /**
     * Close the split: [keep] survives as the left pane, the other pane closes. A different paper
     * in the closed pane is remembered, with its page, for the next split.
     */
    private fun collapse(keep: Side) {
        val surviving = paper(keep) ?: return
        translationTwinSerial = null
        val closing = other(keep)
        val beside = paper(closing)
        // Files are compared, not ids. Two panes showing the same file are a mirror, and a
        // mirror's other pane is not worth remembering.
        val sameDocument = beside != null && beside.file == surviving.file
        // A mirror of the same file is not remembered.
        val companion = if (beside != null && !sameDocument) beside else null
        rememberedPaper = companion
        // The page is recorded even when no paper is remembered. secondScreenPage may offer it to
        // the next mirrored split when the preference asks for it.
        rememberedPage = shownPages[closing]?.first
        UsageMeter.splitClosed(sameDocument, splitShownAs)
        // The surviving right pane moves to the left on the page it was showing.
        if (keep == Side.RIGHT) {
            val page = shownPages[Side.RIGHT]?.first
            // A fresh serial with initialPage makes the moved pane reopen on the page it showed.
            // With no page known, the paper moves as it is.
            left = if (page == null) surviving else surviving.copy(initialPage = page, openSerial = serials.incrementAndGet())
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
        }
        right = null
        shownPages.remove(Side.RIGHT)
        views.remove(Side.RIGHT) // a pose for a pane that no longer exists
        focused = Side.LEFT // the only pane left
        // The swapped flag is cleared because a single pane has no screen order.
        swapped = false
        persistNow()
    }

    /** Open a second pane beside [from]: the remembered paper if it is still available, else the same paper. */
    private fun expand(from: Side) {
        val current = paper(from) ?: return
        fun canRestore(candidate: OpenPaper) =
            candidate.file != current.file &&
                if (candidate.isCompanion) candidate.file.isFile else shelf.contains(candidate.documentId)
        val remembered = rememberedPaper?.takeIf(::canRestore)
        // A companion is not mirrored; it splits only with a remembered paper.
        if (current.isCompanion && remembered == null) return
        if (!Paywall.requirePaidSurface(
                Analytics.PaywallGate.SPLIT,
                allowed = Paywall.isFreeSurface(current) || Paywall.isFreeSurface(remembered),
            )
        ) return
        val lastSeen = shownPages[from] ?: (0 to 0)
        val second = if (remembered != null) {
            // The remembered paper is offered only once.
            rememberedPaper = null // consumed
            val page = rememberedPage ?: remembered.initialPage
            remembered.copy(initialPage = page, openSerial = serials.incrementAndGet())
        } else {
            current.copy(
                initialPage = secondScreenPage(lastSeen.first, lastSeen.second),
                openSerial = serials.incrementAndGet(),
            )
        }
        right = second
        views.remove(Side.RIGHT) // the pane is new
        UsageMeter.splitOpened()
        HintCenter.featureUsed(HintId.TWO_PANES)
        persistNow()
    }

    /**
     * The page the mirrored second pane opens on: the remembered page when the preference asks for
     * it and it is in range, else the next page, never the page already shown unless there is only one.
     */
    private fun secondScreenPage(current: Int, pageCount: Int): Int {
        val remembered = rememberedPage?.takeIf {
            AppPrefs.splitRestore == SplitRestore.REMEMBER_COMPANION
        }
        // Without a known page count the page is only kept non-negative, since there is no upper
        // bound to check it against.
        if (pageCount <= 0) return (remembered ?: current + 1).coerceAtLeast(0)
        val last = pageCount - 1
        // A remembered page outside 0..last is dropped in favour of the next page. Example: 10
        // pages, shown page 4, remembered page 12 gives page 5.
        return (remembered?.takeIf { it in 0..last } ?: (current + 1)).coerceIn(0, last).let { page ->
            when {
                // The mirror must not land on the page already shown: at the last page it steps
                // back. Example: 10 pages, shown page 9 gives page 8. A one-page paper has no
                // other page, so it gets page 0.
                page != current || pageCount == 1 -> page
                current < last -> current + 1
                else -> current - 1
            }
        }
    }

    /** Serial of the right-pane image the translation twin command opened. */
    private var translationTwinSerial: Long? by mutableStateOf(null)

    /** Open the left paper beside itself on the same page; toggling again closes the mirror. */
    fun toggleTranslationTwin() {
        if (translationTwin) { collapse(Side.LEFT); return }
        val paper = left ?: return
        if (paper.isCompanion) return
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(paper))) return
        val serial = serials.incrementAndGet()
        // Start from the page the left pane shows.
        val page = shownPages[Side.LEFT]?.first ?: 0
        if (right == null) UsageMeter.splitOpened()
        right = paper.copy(
            initialPage = page,
            initialTarget = null,
            openSerial = serial,
            view = null,
            showCard = false,
        )
        views.remove(Side.RIGHT)
        translationTwinSerial = serial
        // The original keeps focus.
        focused = Side.LEFT
        persistNow()
    }

    /** The side a paper opens in: where it is already shown, beside the focused pane, or by the split defaults. */
    internal fun targetSide(documentId: String, beside: Boolean): Side {
        val showing = when {
            // When the document is in both panes, the focused copy is the one it opens in.
            left?.documentId == documentId && right?.documentId == documentId -> focused
            left?.documentId == documentId -> Side.LEFT
            right?.documentId == documentId -> Side.RIGHT
            else -> null
        }
        // Opening beside always uses the pane opposite the focus, even if the paper is already
        // shown somewhere.
        if (beside) return if (focused == Side.LEFT) Side.RIGHT else Side.LEFT
        if (showing != null) return showing
        if (right != null) {
            // A companion in the focused pane is not replaced while a paper sits in the other.
            if (paper(focused)?.isCompanion == true && paper(other(focused))?.isCompanion == false) {
                return other(focused)
            }
            return focused
        }
        // Only an unlocked user gets the automatic right-side placement beside a companion or from
        // the split-by-default preference. Everyone else replaces the left pane.
        return if (left?.isCompanion == true && BillingStore.entitlements.isUnlocked) Side.RIGHT
        else if (left != null && AppPrefs.splitByDefault && BillingStore.entitlements.isUnlocked) Side.RIGHT
        else Side.LEFT
    }

    /**
     * Fetch and open a library paper. A cached paper always opens; otherwise the first-paper
     * allowance or the fetch gate must allow it.
     */
    fun open(
        doc: MendeleyClient.RemoteDocument,
        groupId: String?,
        beside: Boolean,
        onOpened: (String) -> Unit = {},
        side: Side? = null,
        target: ReaderTarget? = null,
        via: Analytics.OpenVia = Analytics.OpenVia.LIBRARY,
        showCard: Boolean = false,
    ) {
        val target2 = side ?: targetSide(doc.id, beside)
        // Opening beside is a split.
        if (beside && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT)) return
        val client = MendeleyClient(context, AccountStore.activeId)
        val cached = isCached(client, doc.id)
        val ent = BillingStore.entitlements.state
        // The first-paper allowance is consulted only for uncached papers. Cached papers open
        // without a gate.
        val freeShot = !cached && FirstPaperAllowance.allows(
            doc.id, ent, FirstPaperAllowance.fetchedDocumentIds(context),
        )
        if (!cached && !freeShot && !Paywall.require(Paywall.fetchGate())) return
        // The Fetching state is set before the coroutine starts, so the target pane shows progress
        // right away.
        loading = Loading.Fetching(doc.id, doc.title, target2)
        scope.launch { fetchAndOpen(client, this@Workspace, doc, groupId, freeShot, target, showCard, target2, via, onOpened, cached, beside) }
    }

    /** Open a PDF that is already on this machine. [pdfsTogether] is how many PDFs were opened at once. */
    fun openLocal(source: File, via: Analytics.OpenVia = Analytics.OpenVia.LOCAL, title: String = source.nameWithoutExtension, pdfsTogether: Int = 1) {
        if (!source.isFile || !source.name.endsWith(".pdf", ignoreCase = true)) return
        scope.launch { openLocalPdf(pdfsTogether, this@Workspace, source, title, via) }
    }

    /**
     * Intake for a file on disk: a PDF opens as a paper, a document or note as a companion, and
     * anything else is reported as unsupported.
     */
    fun openFile(file: File, via: Analytics.OpenVia = Analytics.OpenVia.LOCAL, pdfsTogether: Int = 1) {
        if (!file.isFile) return
        when (CompanionKind.of(file)) {
            CompanionKind.PDF -> openLocal(file, via, pdfsTogether = pdfsTogether)
            CompanionKind.DOCUMENT -> {
                // Some formats are checked for readability before they replace what is shown.
                val format = DocumentFormat.of(file)
                // Probed formats are read on the IO dispatcher first. A file that fails the check
                // is reported as unsupported and does not replace the pane.
                if (format != null && format.isProbedBeforeOpening(file)) openProbed(file) else openCompanion(file)
            }
            CompanionKind.NOTE -> openCompanion(file)
            CompanionKind.UNSUPPORTED -> unsupported = file
        }
    }

    private fun openProbed(file: File) {
        val format = DocumentFormat.of(file) ?: return
        // Any earlier unsupported report is cleared while the probe runs.
        unsupported = null
        scope.launch {
            if (withContext(Dispatchers.IO) { format.isReadable(file) }) openCompanion(file)
            else unsupported = file
        }
    }

    fun dismissUnsupported() { unsupported = null }

    /** The note shown beside [side]'s paper, or null. */
    fun noteBeside(side: Side): File? = paper(other(side))
        ?.takeIf { it.isCompanion && CompanionKind.of(it.file) == CompanionKind.NOTE }?.file

    /**
     * Put a non-PDF companion beside the paper being read. A companion already shown is only
     * focused; adding a second pane beside a paper goes through the paywall.
     */
    fun openCompanion(file: File) {
        if (!file.isFile || !CompanionKind.of(file).isCompanion) return
        unsupported = null

        val item = OpenPaper.companion(file, serials.incrementAndGet())
        // Companion ids come from the file, so the same file found in a pane is only focused, not
        // opened twice.
        val already = Side.entries.firstOrNull { paper(it)?.documentId == item.documentId }
        val primary = left
        val placement = when {
            already != null -> {
                focused = already
                null
            }
            primary == null -> Side.LEFT
            // In a split a companion replaces the existing companion pane first. Otherwise it
            // replaces the unfocused pane, so the paper being read stays.
            right != null -> Side.entries.firstOrNull { paper(it)?.isCompanion == true }
                ?: other(focused)
            // A locked user with a companion alone on the left replaces it rather than adding a
            // paid second pane.
            primary.isCompanion && !BillingStore.entitlements.isUnlocked -> Side.LEFT
            // Opening beside a paper is paid unless the primary paper is a free surface. A refusal
            // leaves placement null, so nothing is placed.
            Paywall.requirePaidSurface(
                if (CompanionKind.of(file) == CompanionKind.NOTE) Analytics.PaywallGate.THEMES_COLUMN
                else Analytics.PaywallGate.MANUSCRIPT,
                allowed = Paywall.isFreeSurface(primary),
            ) -> Side.RIGHT
            else -> null
        }
        placement?.let {
            place(it, item)
            // Reported only when the companion was actually placed, not merely focused.
            val feature = if (CompanionKind.of(file) == CompanionKind.NOTE) Analytics.Feature.THEME_COLUMN_SHOWN else Analytics.Feature.MANUSCRIPT_OPEN
            Analytics.featureUsed(feature, surface = Analytics.Surface.THEME)
        }
    }

    /**
     * Open the paper a note quotes:
     *
     *   1. already open in a pane—show it there at the quote;
     *   2. on this machine—open it beside the note;
     *   3. in the library—fetch it into the pane beside the note;
     *   4. nowhere—report [SourceProblem.NOT_IN_LIBRARY].
     */
    fun openSource(source: NoteSource, quote: String?, noteSide: Side) {
        sourceProblem = null
        val target = source.toTarget(quote)
        // A snapshot of the panes is taken on the calling thread. The IO search must not read
        // Compose state while it runs.
        val open = Side.entries.mapNotNull { s -> paper(s)?.let { s to it } }
        scope.launch {
            val found = withContext(Dispatchers.IO) { findSource(source, open) }
            Analytics.themeSourceOpened(found !is PaperLocator.Found.Missing)

            when (found) {
                is PaperLocator.Found.Showing -> place(found.side, found.paper.at(target).copy(openSerial = serials.incrementAndGet()), Analytics.OpenVia.THEME_SOURCE)
                is PaperLocator.Found.OnDisk -> openBesideNote(found.paper.at(target), noteSide)
                is PaperLocator.Found.InLibrary -> open(found.doc, found.groupId, false, side = other(noteSide), target = target, via = Analytics.OpenVia.THEME_SOURCE)
                PaperLocator.Found.Missing -> sourceProblem = SourceProblem.NOT_IN_LIBRARY
            }
        }
    }

    /** Open the paper and annotation a notes link names, or flag it as missing. */
    fun openNotesLink(link: NotesLink.Place) {
        notesLinkMissing = false
        val source = NoteSource(link.documentId, link.pageIndex, link.fileId, groupId = link.groupId)
        val target = source.toTarget(null).copy(annotationId = link.annotationId)
        val open = Side.entries.mapNotNull { s -> paper(s)?.let { s to it } }
        scope.launch {
            val via = Analytics.OpenVia.NOTES_LINK
            when (val found = withContext(Dispatchers.IO) { findNotesSource(source, open) }) {
                is PaperLocator.Found.Showing -> place(found.side, found.paper.at(target).copy(openSerial = serials.incrementAndGet()), via)
                is PaperLocator.Found.OnDisk -> openCached(found.paper.at(target), via)
                is PaperLocator.Found.InLibrary -> open(found.doc, found.groupId, false, target = target, via = via)
                PaperLocator.Found.Missing -> notesLinkMissing = true
            }
        }
    }

    /** Open [opened] in the pane beside the note; filling an empty pane is a split. */
    private fun openBesideNote(opened: OpenPaper, noteSide: Side) {
        val side = other(noteSide)
        // A refused paywall leaves the panes unchanged. Replacing an occupied pane is not a split
        // and is not gated.
        if (paper(side) == null && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(opened))) return
        place(side, opened.copy(openSerial = serials.incrementAndGet()), Analytics.OpenVia.THEME_SOURCE)
    }

    /**
     * Open a paper from a paper card: a library document through [open], otherwise the cached
     * paper at [target]. Returns false when there is nothing to open.
     */
    fun openPaperCard(
        doc: MendeleyClient.RemoteDocument?,
        groupId: String?,
        onDisk: OpenPaper?,
        target: ReaderTarget?,
        showCard: Boolean,
    ): Boolean {
        when {
            doc != null -> open(doc, groupId, beside = false, target = target, via = Analytics.OpenVia.PAPER_CARD, showCard = showCard)
            onDisk != null -> openCached((if (target != null) onDisk.at(target) else onDisk).copy(showCard = showCard), Analytics.OpenVia.PAPER_CARD)
            else -> return false
        }
        return true
    }

    /** Open a paper that is already on this machine in the usual target pane. */
    fun openCached(paper: OpenPaper, via: Analytics.OpenVia = Analytics.OpenVia.CROSS_PAPER) {
        place(targetSide(paper.documentId, beside = false), paper.copy(openSerial = serials.incrementAndGet()), via)
    }

    fun openPassage(paper: OpenPaper, target: ReaderTarget, from: Side, beside: Boolean) {
        // A passage of a paper already shown moves that pane rather than opening a second copy.
        val side = when {
            beside -> other(from)
            else -> Side.entries.firstOrNull { this.paper(it)?.documentId == paper.documentId } ?: from
        }
        // Filling an empty pane beside is a split.
        if (beside && this.paper(side) == null && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(paper))) return
        place(side, paper.at(target).copy(openSerial = serials.incrementAndGet()), Analytics.OpenVia.RELATED)
        Analytics.signal("Related.opened", mapOf("beside" to if (beside) "1" else "0"))
    }

    /**
     * Put [paper] in [side] (the left pane when the left pane is empty), admit it to the shelf,
     * focus it and persist. [via], when given, stamps and reports the open of a real paper.
     */
    private fun place(side: Side, paper: OpenPaper, via: Analytics.OpenVia? = null) {
        // A split never starts with an empty left pane.
        val target = if (side == Side.RIGHT && left == null) Side.LEFT else side
        val attributed = if (via != null && !paper.isCompanion) paper.copy(via = via, openedAt = System.currentTimeMillis()) else paper
        val shown = asLastShown(attributed, target)
        // The paper in the other pane and the one being placed are kept on the shelf.
        shelf.admit(shown, keep = setOfNotNull(paper(other(target))?.documentId, shown.documentId))
        if (target == Side.LEFT) left = shown else right = shown
        focused = target

        // The old pose must not be applied to the new paper.
        views.remove(target) // a fresh paper opens on no particular page
        persistNow()
        // The screen is reported after persisting, and only for real papers opened with an
        // attribution.
        if (via != null && !paper.isCompanion) Analytics.screen(Analytics.Screen.READER, via)
        // Only real papers count toward hints and the theme column default.
        if (!paper.isCompanion) {
            HintCenter.paperPlaced(shelf.size)
            openThemeBesideByDefault(target)
        }
    }

    /**
     * Once, on the first placed paper: open the current research theme beside it when the
     * preference asks for it, the right pane is free and there is room for two panes.
     */
    private fun openThemeBesideByDefault(side: Side) {
        if (!themeBesideDefaultPending) return
        // The flag is cleared before the checks, so the default is tried only on the first placed
        // paper even when its conditions fail.
        themeBesideDefaultPending = false
        if (!AppPrefs.themeBesideDefault || right != null || !panesRoomForTwo) return
        val shownPaper = paper(side) ?: return
        if (!BillingStore.entitlements.isUnlocked && !Paywall.isFreeSurface(shownPaper)) return
        ResearchThemes.current?.takeIf(File::isFile)?.let { note ->
            openCompanion(note)
            // openCompanion focuses the new column, so focus is handed back to the paper.
            focused = side
        }
    }

    /**
     * A paper opened without a destination reopens in the pose its shelf entry last recorded;
     * the page is only taken from a fresh view.
     */
    private fun asLastShown(candidate: OpenPaper, side: Side): OpenPaper {
        // Any explicit destination wins over the remembered pose.
        if (candidate.initialPage != null || candidate.initialTarget != null || candidate.view != null || candidate.showCard) return candidate
        // A paper that is already in this pane keeps its current state instead of jumping to its
        // shelf pose.
        if (paper(side)?.documentId == candidate.documentId) return candidate
        val entry = shelf.entry(candidate.documentId) ?: return candidate
        val view = entry.view ?: return candidate
        // The pose is always restored, but a stale view supplies no starting page.
        return candidate.copy(initialPage = view.page.takeIf { entry.viewIsFresh }, view = view)
    }

    /** Show or hide the shelf; an empty shelf does not open. */
    fun toggleShelf() {
        if (shelfShown) hideShelf() else if (!shelf.isEmpty) {
            shelfShown = true
            HintCenter.featureUsed(HintId.OPEN_PAPERS)
            Analytics.featureUsed(Analytics.Feature.SHELF_OPENED, surface = Analytics.Surface.SHELF)
        }
    }
    fun hideShelf(returnFocus: Boolean = true) {
        if (!shelfShown) return
        shelfShown = false
        if (returnFocus) paneFocusRequests += 1
    }

    /**
     * The pane a shelf paper replaces: the focused one, unless it holds a companion beside a paper,
     * in which case the paper's pane.
     */
    internal fun shelfSide(): Side {
        val lone = left ?: return Side.LEFT
        // A locked user with a lone companion gets the left pane replaced rather than a paid
        // split.
        if (right == null) return if (lone.isCompanion && BillingStore.entitlements.isUnlocked) Side.RIGHT else Side.LEFT
        val focusedPaper = paper(focused)
        if (focusedPaper?.isCompanion == true) {
            paper(other(focused))?.takeIf { !it.isCompanion }?.let { return other(focused) }
        }
        return focused
    }

    /** Show a shelf paper: focus it where it is already shown, else place it; hides the shelf when shown. */
    fun showFromShelf(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        val shown = when {
            // The paper is already on both panes, so a focus request is enough.
            cardsOpenOnBoth && isMirror && left?.documentId == documentId -> {
                paneFocusRequests += 1; true
            }
            cardsOpenOnBoth -> showOnBothScreens(entry)
            else -> {
                val side = if (paper(focused)?.documentId == documentId) focused
                    else Side.entries.firstOrNull { paper(it)?.documentId == documentId }
                if (side != null) { focused = side; paneFocusRequests += 1; true }
                else showEntry(entry, shelfSide())
            }
        }
        // The shelf stays open when the paywall refused, so the user can choose again.
        if (shown) shelfShown = false
    }

    /** Whether shelf cards open a paper on both panes: the preference, with a paper in each pane. */
    private val cardsOpenOnBoth: Boolean
        get() = AppPrefs.shelfCardActivation == ShelfCardActivation.BOTH_PANES &&
            left?.isCompanion == false && right?.isCompanion == false

    /**
     * Show [entry] on both panes: the left on its current page, the right on the page after.
     * Showing a paper twice is a split, so it goes through the paywall.
     */
    private fun showOnBothScreens(entry: ShelfEntry): Boolean {
        // A refusal returns false, which keeps the shelf open.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(entry.paper))) return false
        val id = entry.documentId
        val onOne = Side.entries.firstOrNull { paper(it)?.documentId == id }
        // The copy already on screen, or a fresh placement from the shelf.
        val current = (if (onOne != null) paper(onOne) else null) ?: run {
            entry.placement(serials.incrementAndGet())
        }
        // A copy already on screen starts from its live page. A fresh one starts from its initial
        // page, then its resume page, then 0.
        val seen = onOne?.let { shownPages[it] }
            ?: ((current.initialPage ?: ReadingStateStore.resumePageIndex(id) ?: 0) to entry.pageCount)
        val second = entry.paper.copy(
            initialPage = pageAfter(seen.first, seen.second),
            openSerial = serials.incrementAndGet(),
        )
        if (onOne == Side.RIGHT) {
            // The copy moves from the right pane to the left, with its page and pose.
            shownPages[Side.RIGHT]?.let { shownPages[Side.LEFT] = it }
            val view = views[Side.RIGHT]
            if (view != null) views[Side.LEFT] = view else views.remove(Side.LEFT)
            // The copy now sits on the left, so a swapped order would put the pair back to front.
            if (swapped) swapped = false
        } else if (onOne == null) {
            // A fresh paper on the left must not inherit the old left paper's pose or page.
            views.remove(Side.LEFT)
            shownPages.remove(Side.LEFT)
        }
        left = current
        right = second
        views.remove(Side.RIGHT)
        shownPages.remove(Side.RIGHT)
        persistNow()
        return true
    }

    /** Open a shelf paper in the pane beside the one being read. */
    fun showFromShelfBeside(documentId: String) {
        val entry = shelf.entry(documentId) ?: return
        val side = if (right == null) Side.LEFT else shelfSide()
        // With no pane to read beside, the paper just opens on the left.
        val reading = paper(side) ?: run { shelfShown = false; showEntry(entry, Side.LEFT); return }
        val target = other(side)
        // Already beside: only focus it.
        if (paper(target)?.documentId == documentId) {
            shelfShown = false
            focused = target
            paneFocusRequests += 1
            return
        }
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(entry.paper) || Paywall.isFreeSurface(reading))) return
        shelfShown = false
        // The paper being read opens a second copy on the page after the one shown.
        val slot = if (reading.documentId == documentId) {
                val seen = shownPages[side] ?: (0 to 0)
                reading.copy(
                    initialPage = pageAfter(seen.first, seen.second),
                    initialTarget = null,
                    openSerial = serials.incrementAndGet(),
                    view = null,
                    showCard = false,
                )
            } else {
                entry.placement(serials.incrementAndGet())
            }
        place(target, slot, Analytics.OpenVia.SHELF)
    }

    /**
     * Close a paper from the shelf. Not shown: just remove it. Shown in one pane of a split:
     * collapse to the other pane. Otherwise the panes empty and the shelf neighbour at the same
     * position, if any, opens on the left.
     */
    fun closeFromShelf(documentId: String) {
        // A paper not on the shelf does nothing.
        val position = shelf.indexOf(documentId).takeIf { it >= 0 } ?: return
        val sides = Side.entries.filter { paper(it)?.documentId == documentId }
        shelf.remove(documentId)
        // An empty shelf cannot stay open.
        if (shelf.isEmpty) shelfShown = false
        if (rememberedPaper?.documentId == documentId) forgetRemembered()
        if (sides.isEmpty()) {
            persistNow()
        } else if (sides.size == 1 && isSplit) {
            // The other pane survives. Forgetting afterwards keeps collapse from offering the
            // closed paper again.
            collapse(other(sides.single()))
            forgetRemembered()
        } else {
            left = null; right = null; swapped = false
            shownPages.clear(); views.clear(); focused = Side.LEFT
            // The next paper takes over the removed one's position, or the last one when the
            // removed paper was at the end. If the shelf is now empty, the session is still saved.
            shelf.entries.getOrNull(minOf(position, shelf.size - 1))?.let { place(Side.LEFT, it.placement(serials.incrementAndGet()), Analytics.OpenVia.SHELF) }
                ?: persistNow()
        }
    }

    /** Move a shelf paper to [toIndex]; an unknown paper does nothing. */
    fun moveOnShelf(documentId: String, toIndex: Int) {
        if (!shelf.contains(documentId)) return
        shelf.move(documentId, toIndex)
        persistNow()
    }

    /**
     * Step through the shelf by [delta] from the paper in the shelf pane. With cards open on both
     * panes the step shows on both; otherwise the paper in the other pane is skipped.
     */
    fun cycleShelf(delta: Int): Boolean {
        if (shelf.isEmpty) return false
        HintCenter.featureUsed(HintId.OPEN_PAPERS)
        val side = shelfSide()
        return when {
            cardsOpenOnBoth -> {
                shelf.step(paper(side)?.takeIf { !it.isCompanion }?.documentId, delta)?.let { showOnBothScreens(it) }; true
            }
            else -> {
                val current = paper(side)?.takeIf { !it.isCompanion }?.documentId
                val avoid = paper(other(side))?.takeIf { !it.isCompanion }?.documentId
                // The paper in the other pane is skipped so that stepping does not produce an
                // accidental mirror.
                shelf.step(current, delta, setOfNotNull(avoid))?.let { showEntry(it, side) };
                true
            }
        }
    }

    /** Place a shelf paper in [side]; next to another pane this is a split and goes through the paywall. */
    private fun showEntry(entry: ShelfEntry, side: Side): Boolean {
        // A split never starts with an empty left pane.
        val target = if (side == Side.RIGHT && left == null) Side.LEFT else side
        val beside = paper(other(target))
        if (beside != null && !Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(entry.paper) || Paywall.isFreeSurface(beside))) return false
        place(target, entry.placement(serials.incrementAndGet()), Analytics.OpenVia.SHELF)
        return true
    }

    private fun forgetRemembered() { rememberedPaper = null; rememberedPage = null }

    /**
     * The page after [current], or the page before it when [current] is the last page, and never
     * below 0. Example: 5 pages gives 2 → 3 and 4 → 3. With 1 page it gives 0. With an unknown
     * count (0) it gives current + 1.
     */
    private fun pageAfter(current: Int, pageCount: Int): Int =
        if (pageCount <= 0) current + 1 else if (current < pageCount - 1) current + 1 else (current - 1).coerceAtLeast(0)

    /** Close a pane: in a split the other pane stays; a single left pane empties. */
    fun close(side: Side) {
        if (isSplit) { collapse(other(side)); return }
        // Closing the single left pane also drops the remembered paper, so the next split cannot
        // bring it back.
        if (side == Side.LEFT) { left = null; rememberedPaper = null; rememberedPage = null }
        shownPages.clear(); views.clear(); focused = Side.LEFT
        persistNow()
    }

    /** The side showing [file] as a companion, or null. */
    fun sideShowing(file: File): Side? = Side.entries.firstOrNull { s ->
        paper(s)?.let { it.isCompanion && it.file.absoluteFile == file.absoluteFile } == true
    }

    /** A companion file was moved: every pane showing it, and the remembered paper, follow it to [to]. */
    fun companionMoved(from: File, to: File) {
        fun OpenPaper.isTheFile() = isCompanion && file.absoluteFile == from.absoluteFile

        for (s in Side.entries) {
            val p = paper(s)?.takeIf { it.isTheFile() } ?: continue
            // The moved copy keeps the pane's pose and page.
            val viewNow = views[s] ?: p.view
            // A fresh serial reloads the pane from the new path. The pose last seen in the pane
            // wins over the one the paper was opened with.
            val moved = OpenPaper.companion(to, serials.incrementAndGet()).copy(
                initialPage = if (viewNow != null) viewNow.page else p.initialPage,
                view = viewNow,
            )
            if (s == Side.LEFT) left = moved else right = moved
        }

        rememberedPaper?.takeIf { it.isTheFile() }?.let {
            // The remembered copy gets no serial, because expand assigns one when the paper is
            // offered again.
            rememberedPaper = OpenPaper.companion(to)
        }
        persistNow()
    }

    /** A companion file was removed: its pane closes and it is no longer remembered. */
    fun companionRemoved(file: File) {
        sideShowing(file)?.let { close(it) }
        rememberedPaper
            ?.takeIf { it.isCompanion && it.file.absoluteFile == file.absoluteFile }
            ?.let { rememberedPaper = null; rememberedPage = null }
    }

    /** Dismiss a failed open. */
    fun dismissFailure() {
        if (loading is Loading.Failed) loading = null
    }

    /** Clear a failed open and run its retry, if it has one. */
    fun retryFailed() {
        val failed = loading as? Loading.Failed ?: return
        loading = null
        failed.retry?.invoke()
    }

    /** Close everything, without persisting. */
    fun clear() {
        // Clearing does not persist, so the saved session stays and can be restored.
        persistJob?.cancel() // a pending write would otherwise save the emptied session
        left = null; right = null; loading = null
        unsupported = null
        focused = Side.LEFT; swapped = false
        shownPages.clear(); views.clear()
        rememberedPaper = null; rememberedPage = null
        shelf.clear(); shelfShown = false
    }

    /** Whether the document's file is in the given account's cache. */
    private fun isCached(client: MendeleyClient, documentId: String): Boolean =
        SyncCatalog(context, client.profileId).entries().firstOrNull { it.documentId == documentId }
            ?.let { client.cachedFilePath(it.fileId).exists() } ?: false

    companion object {
        private const val PERSIST_DELAY_MILLIS = 1_500L

        /** Process-unique serials for each opened image. */
        internal val serials = AtomicLong()

        /** Sort an open's error into the kind of failure shown to the user. */
        fun classify(error: Throwable): OpenFailure = when {
            // This is matched on the exact exception message, so changing that message where it is
            // thrown silently turns this case into OTHER.
            error is IllegalStateException && error.message == "no PDF attached" -> OpenFailure.NO_PDF
            error is MendeleyAuthException -> OpenFailure.SIGNED_OUT
            // A 401 from the API means the session is no longer signed in.
            error is MendeleyApiException && error.code == 401 -> OpenFailure.SIGNED_OUT
            else -> when (Analytics.classify(error)) {
                Analytics.FailureReason.AUTH, Analytics.FailureReason.UNSIGNED -> OpenFailure.SIGNED_OUT
                Analytics.FailureReason.NETWORK -> OpenFailure.OFFLINE
                else -> OpenFailure.OTHER
            }
        }
    }
}

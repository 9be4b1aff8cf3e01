package com.bradania.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.companion.UnsupportedFileNotice
import com.bradania.desktop.filesync.LinkedFilePicker
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.TipBubble
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.watch.WatchFolderChooser
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.OpenFailureWhereabouts
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaneHost
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.help.HintId
import com.bradania.zotero.library.PdfWhereabouts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.ReorderTarget
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.nio.file.Paths

/**
 * The workspace column: a progress bar while a paper is fetched, the
 * open-failure banner, the current notice line and the unsupported-file
 * notice, followed by the content area.
 *
 * The content area gets the open papers (left and/or right side) and whether
 * the shelf is up: the shelf shows when it holds papers and is either toggled
 * on or no paper is open.
 */
@Composable
fun WorkspaceArea(
    workspace: Workspace,
    /** Renders the reader for one open paper on the given side. */
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    modifier: Modifier,
    /** Opens the library; null when the host offers none. */
    onShowLibrary: (() -> Unit)? = null,
    /** Opens the Add Paper flow; null when the host offers none. */
    onAddPaper: (() -> Unit)? = null,
) {
    Column(modifier) {
        // Fetching and Failed exclude each other, so at most one of the progress bar and the
        // failure banner is drawn.
        when (val l = workspace.loading) {
            is Workspace.Loading.Fetching -> LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth())
            is Workspace.Loading.Failed -> OpenFailureBanner(workspace, l)
            null -> Unit
        }
        workspace.notice?.let { WorkspaceNoticeLine(workspace, it) }
        // Explains why a file of an unsupported type was not opened.
        UnsupportedFileNotice(workspace)

        // Left always comes before right, and a missing side is dropped, so the list holds zero to
        // two entries and being empty means no paper is open.
        val panes = listOfNotNull(
            workspace.left?.let { it to Workspace.Side.LEFT },
            workspace.right?.let { it to Workspace.Side.RIGHT })
        // An empty shelf never shows, even when toggled on. For example, a non-empty shelf with
        // shelfShown false and no open paper still shows.
        val shelfUp = !workspace.shelf.isEmpty &&
            (workspace.shelfShown || panes.isEmpty())

        // Weight 1 gives the content area all the height left below the banners. The
        // BoxWithConstraints scope is passed on so the content can read the space available.
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth()
        ) {
            workspaceAreaContent(
                workspace, shelfUp, onAddPaper, panes, onShowLibrary,
                paneContent, this)
        }
    }
}

/**
 * The content area below the banners: the panes (or the empty state) over the open-paper shelf
 * strip, laid out for the space [box] offers.
 */
@Composable
private fun workspaceAreaContent(
    workspace: Workspace,
    shelfUp: Boolean,
    onAddPaper: (() -> Unit)?,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    onShowLibrary: (() -> Unit)?,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    box: BoxWithConstraintsScope,
) {
    // Direction follows the user's layout setting and the available size.
    val direction = WindowLayout.splitDirection(AppPrefs.splitPreference, box.maxWidth.value, box.maxHeight.value)
    val bothFit = WindowLayout.showsBothPanes(box.maxWidth.value, box.maxHeight.value, direction)
    // Report how the split is actually shown, and whether there is room for two panes.
    workspace.splitShownAs =
        if (direction == SplitDirection.STACKED) Analytics.SplitDirection.VERTICAL else Analytics.SplitDirection.HORIZONTAL
    workspace.panesRoomForTwo = bothFit
    Column(Modifier.fillMaxSize()) {
        // The shelf strip keeps its own height; the panes take the rest.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (panes.isEmpty()) EmptyWorkspace(onShowLibrary) else Panes(workspace, panes, paneContent, direction, bothFit)
        }
        if (shelfUp) OpenShelfStrip(workspace, direction, onAddPaper, workspace.shelfShown)
    }
}

/** The panes inside the split layout, keyed on paper and side; a split gives each a grip. */
@Composable
private fun PanesSplitContent(
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    split: Boolean,
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    reorder: StripReorder<Int>,
    bothFit: Boolean,
    direction: SplitDirection,
) {
    panes.forEachIndexed { index, (paper, side) ->
        key(paper.file.path, side) {
            val grip: (@Composable BoxScope.() -> Unit)? =
                if (split) { { PaneGrip(workspace, reorder, index, side, direction) } } else null
            Pane(workspace, paper, side, paneContent, Modifier.fillMaxSize().liftedIn(reorder, index), bothFit, direction, grip)
        }
    }
}

@Composable
fun OpenFailureBanner(workspace: Workspace, failure: Workspace.Loading.Failed) {
    // The guide offer for this failure, if there is one.
    val whereabouts: PdfWhereabouts.Guide? = remember(failure) { OpenFailureWhereabouts.guide(failure) }
    // A fresh tally per failure, and only when a guide is offered, so choices are never counted
    // against a failure that had no guide.
    val openGuide = remember(failure) { whereabouts?.let { Analytics.OpenGuideTally(it.cause) } }
    // Keyed on the failure, so the hint and the guide are counted once per failure, not on every
    // recomposition.
    LaunchedEffect(failure) {
        if (failure.webDavHint) WebDavHint.shown()
        whereabouts?.let { guide -> Analytics.openGuideShown(guide.cause) }
    }
    // Accounts the tally when the banner leaves the composition.
    DisposableEffect(failure) { onDispose { openGuide?.disappeared() } }
    val taken: (Analytics.OpenGuideChoice) -> Unit = { choice -> openGuide?.choose(choice) }
    // Keyed on the failure, so a new failure starts with both dialogs closed.
    var settingUpWebDav by remember(failure) { mutableStateOf(false) }
    val setUpWebDav = {
        if (failure.webDavHint) WebDavHint.tapped()
        settingUpWebDav = true
    }
    var askingWhere by remember(failure) { mutableStateOf(false) }
    var answered by remember(failure) { mutableStateOf<Analytics.OpenGuideChoice?>(null) }
    // Acts on the choice picked in the dialog, then clears it.
    LaunchedEffect(answered) {
        answered?.let { choice ->
            answered = null
            doPdfWhereabouts(choice, workspace, failure, setUpWebDav)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the message the width left over by the buttons.
            Text(
                text = openFailureText(failure),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            OpenFailureActions(workspace, failure, setUpWebDav, taken)
            if (whereabouts != null) {
                TextButton(onClick = { askingWhere = true }) {
                    Text(Strings.get(PdfWhereabouts.TITLE_KEY))
                }
            }
            TextButton(onClick = workspace::dismissFailure) {
                Text(Strings.get("common.close"))
            }
        }
    }
    // openGuide is non-null whenever whereabouts is, so this check narrows both types for the
    // dialog.
    if (askingWhere && whereabouts != null && openGuide != null) {
        PdfWhereaboutsDialog(
            failure = failure,
            whereabouts = whereabouts,
            openGuide = openGuide,
            onChoice = { choice ->
                askingWhere = false
                answered = choice
            },
            onDismiss = { askingWhere = false },
        )
    }
    // Quick setup needs an active account id, so with none the dialog is not shown.
    val signedIn = AccountStore.activeId
    if (settingUpWebDav && signedIn != null) {
        // Only a finished setup closes the banner; dismissing leaves the failure in place.
        WebDavQuickSetupDialog(
            userId = signedIn,
            onVerified = {
                settingUpWebDav = false
                workspace.dismissFailure()
            },
            onDismiss = { settingUpWebDav = false },
        )
    }
}

/** One-line status bar for a workspace notice. */
@Composable
fun WorkspaceNoticeLine(workspace: Workspace, notice: Workspace.Notice) {
    // A missing source is a warning; the linked-file notices only inform.
    InlineMessageBar(
        style = if (notice == Workspace.Notice.SOURCE_MISSING) InlineMessageStyle.WARN else InlineMessageStyle.INFO,
        message = Strings.get(noticeKey(notice)),
        dismissLabel = Strings.get("common.close"),
        onDismiss = { workspace.dismissNotice() })
}

/** The string key of each notice; the when is exhaustive, so a new notice needs its text. */
private fun noticeKey(notice: Workspace.Notice): String = when (notice) {
    Workspace.Notice.LINKED_FOUND -> "workspace.notice.linkedFound"
    Workspace.Notice.LINKED_FOUND_OTHERS -> "workspace.notice.linkedFoundOthers"
    Workspace.Notice.LINKED_ONE -> "workspace.notice.linkedOne"
    Workspace.Notice.SOURCE_MISSING -> "workspace.notice.sourceMissing"
}

private val LIFTED_ELEVATION = 12.dp

// Failures expected to clear on their own: connectivity, rate limits, a
// missing link target or an unclassified error.
private val PASSING = setOf(
    Workspace.OpenFailure.OFFLINE,
    Workspace.OpenFailure.OTHER,
    Workspace.OpenFailure.WEBDAV_UNREACHABLE,
    Workspace.OpenFailure.WEBDAV_RATE_LIMITED,
    Workspace.OpenFailure.LINKED_NOT_FOUND)

// Auth / setup failures that are resolved in Settings rather than by retrying.
private val IN_SETTINGS = setOf(
    Workspace.OpenFailure.WEBDAV_AUTH,
    Workspace.OpenFailure.WEBDAV_TLS,
    Workspace.OpenFailure.WEBDAV_NOT_CONFIGURED,
    Workspace.OpenFailure.WEBDAV_UNVERIFIED)

/**
 * Static local with a default PaneChrome() when nothing is provided; changing the provided value
 * recomposes the whole subtree below, not only readers.
 */
val LocalPaneChrome: ProvidableCompositionLocal<PaneChrome?> = staticCompositionLocalOf { null }

/**
 * Built on first use and then reused by every button.
 */
val SplitSideBySideIcon: ImageVector by lazy { splitIcon("", stacked = false) }

/**
 * The true flag selects the stacked layout, where the side-by-side icon passes false.
 */
internal val SplitStackedIcon: ImageVector by lazy { splitIcon("SplitStacked", true) }

/** Renders the open panes: split when both fit, otherwise two panes behind one tab strip. */
@Composable
private fun Panes(
    workspace:    Workspace,
    panes:        List<Pair<OpenPaper, Workspace.Side>>,
    paneContent:  @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    direction:    SplitDirection,
    bothFit:      Boolean,
) {
    // Below the width that fits both panes, a split can no longer show them
    // side by side. Instead one tabbed strip switches between the two, so
    // neither pane is ever half off screen.
    if (panes.size == 2 && !bothFit) {
        Column(Modifier.fillMaxSize()) {
            PaneTabs(workspace, panes, direction)
            // The focused side's pane is shown. If neither pane's side is focused, the first pane
            // is shown.
            val (paper, side) = panes.firstOrNull { it.second == workspace.focused } ?: panes.first()
            // Keyed on the paper *and* its side.
            key(paper.file.path, side) {
                // weight(1f) gives the pane all the height the tab strip leaves.
                Pane(workspace, paper, side, paneContent, Modifier.weight(1f).fillMaxWidth(), bothFit, direction)
            }
        }
        // Returning here keeps the split layout below from also being composed.
        return
    }

    // Both panes fit: the split layout shows them, each with a grip to move it.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PanesContent(direction, panes, workspace, paneContent, bothFit)
    }
}

/**
 * Drag handle in a pane's top corner. It stays faded until hovered, and dragging it carries the
 * pane's paper as an open-paper tab that originates from a pane.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun BoxScope.PaneGrip(
    workspace: Workspace,
    reorder: StripReorder<Int>,
    child: Int,
    side: Workspace.Side,
    direction: SplitDirection,
) {
    // Faded until the pointer is over it.
    var revealed by remember { mutableStateOf(false) }
    // Fades over 140 ms between full tint and 35% alpha.
    val tint by animateColorAsState(
        if (revealed) BradaniaColors.onSurface else BradaniaColors.onSurface.copy(alpha = 0.35f),
        tween(140),
        label = "grip-tint",
    )
    TooltipArea(
        tooltip = { TipBubble("Drag to move this pane") },
        modifier = Modifier.align(Alignment.TopStart),
        delayMillis = 600,
    ) {
        // Padding keeps the button inside the pane rather than on its edge.
        Box(
            Modifier
                .padding(8.dp)
                .liftedIn<Int>(reorder, child)
                .size(44.dp)
                .onPointerEvent(PointerEventType.Enter) { revealed = true }
                .onPointerEvent(PointerEventType.Exit) { revealed = false }
                .pointerInput(child, direction) {
                    // The run along the split axis since the drag began.
                    var run = 0f
                    detectDragGestures(
                        onDragStart = {
                            run = 0f
                            // Only more than one pane can be rearranged.
                            if (workspace.panes.size > 1 && reorder.start(child)) {
                                workspace.selectPane(side)
                            } else {
                                reorder.cancel()
                            }
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            run += direction.shared(amount.x, amount.y)
                            reorder.dragTo(run)
                        },
                        // A new order of the two panes is a swap.
                        onDragEnd = { if (reorder.release() != null) workspace.swapPanes() },
                        onDragCancel = { reorder.cancel() },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                BradaniaIcons.DragIndicator,
                contentDescription = "Move pane",
                tint = tint,
                modifier = Modifier
                    .size(24.dp)
                    .pointerHoverIcon(PointerIcon.Hand),
            )
        }
    }
}

/**
 * The lambda form of graphicsLayer is read when the layer updates, so the lifted pane's offset can
 * change without recomposing the pane.
 */
fun <K : Any> Modifier.liftedIn(reorder: StripReorder<K>, key: K): Modifier =
    graphicsLayer { liftedShadow(reorder, key) }

/**
 * The message shown when a document could not be opened, chosen by the failure's kind.
 * Kinds without their own text fall back to the WebDAV wording for the error, if any.
 */
fun openFailureText(failure: Workspace.Loading.Failed): String {
    // Worked out for every kind but used only by the else branch; null when the failure carries no
    // error, which then falls back to the generic text.
    val webDavWords = failure.error?.let { WebDavWords.of(it, failure.webDav) }
    return when (failure.kind) {
        Workspace.OpenFailure.NO_PDF -> Strings.get("reader.open.noPdf", failure.title)
        // The setup hint is checked first and wins even when a WebDAV server is set; only without
        // it does a set server give the "not on server" text.
        Workspace.OpenFailure.NOT_IN_STORAGE -> when {
            failure.webDavHint -> Strings.get("webdav.setUp.hint")
            failure.webDav != null -> Strings.get("webdav.error.notOnServer")
            else -> Strings.get("reader.open.notInStorage")
        }
        Workspace.OpenFailure.OFFLINE -> Strings.get("reader.open.offline", failure.title)
        Workspace.OpenFailure.SIGNED_OUT -> Strings.get("reader.open.signedOut", failure.title)
        Workspace.OpenFailure.LINKED_NO_BASE -> Strings.get("linked.error.noBase")
        Workspace.OpenFailure.LINKED_NOT_FOUND -> Strings.get("linked.error.notFound", linkedFileName(failure))
        Workspace.OpenFailure.LINKED_NO_PERMISSION -> Strings.get("linked.error.permission")
        // A missing password gets its own text, apart from WebDAV not being set up at all.
        Workspace.OpenFailure.WEBDAV_NOT_CONFIGURED -> Strings.get(
            if (failure.webDavPasswordMissing) "webdav.setUp.passwordMissing" else "webdav.setUp.notConfigured"
        )
        else -> webDavWords ?: Strings.get("reader.open.other", failure.title)
    }
}

/**
 * The file's name, so the "linked attachment" message can name the one that is missing.
 * Falls back to the document's linked file name and then to its title.
 */
private fun linkedFileName(failure: Workspace.Loading.Failed): String =
    (failure.error as? LinkedFileException)?.fileName ?: failure.doc?.linkedFileName ?: failure.title

/** Whether this failure offers the WebDAV setup from here. */
fun setsUpWebDavHere(failure: Workspace.Loading.Failed): Boolean =
    failure.webDavHint || failure.kind in IN_SETTINGS

@Composable
private fun OpenFailureActions(
    workspace: Workspace,
    failure: Workspace.Loading.Failed,
    onSetUpWebDav: () -> Unit,
    onTaken: (Analytics.OpenGuideChoice) -> Unit,
) {
    when (failure.kind) {
        // Two different jobs, both "tell it where the file is": once for the whole base
        // folder, once for this one file that it could not find.
        Workspace.OpenFailure.LINKED_NO_BASE, Workspace.OpenFailure.LINKED_NO_PERMISSION -> {
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.CHOOSE_FOLDER); chooseLinkedBase(workspace) }) { Text(Strings.get("linked.chooseFolder")) }
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.LOCATE); locateLinkedFile(workspace) }) { Text(Strings.get("linked.locate")) }
        }
        Workspace.OpenFailure.LINKED_NOT_FOUND -> {
            TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.LOCATE); locateLinkedFile(workspace) }) { Text(Strings.get("linked.locate")) }
        }
        else -> Unit
    }
    // The WebDAV setup, offered on the hint and on the kinds that set it up here.
    if (setsUpWebDavHere(failure)) {
        // The choice is recorded from the failure's cause before the form opens, so the event is
        // logged even if setup is abandoned.
        TextButton(onClick = { onTaken(PdfWhereabouts.webDavFormChoice(OpenFailureWhereabouts.cause(failure))); onSetUpWebDav() }) {
            Text(Strings.get("webdav.setUp"))
        }
    }
    // Retry only on the kinds where trying again can actually work.
    if (failure.retry != null && failure.kind in PASSING) {
        TextButton(onClick = { onTaken(Analytics.OpenGuideChoice.RETRY); workspace.retryFailed() }) {
            Text(Strings.get("reader.retry"))
        }
    }
}

/**
 * The folder that resolves linked-file attachments. The chooser starts at the current base
 * folder, or at the user's home when there is none or it is not a valid path.
 */
fun chooseLinkedBase(workspace: Workspace) {
    val current = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
    // A stored base that is not a valid path makes Paths.get throw, so runCatching turns it into
    // null and the chooser starts at the user's home instead.
    val start = current?.let { runCatching { Paths.get(it) }.getOrNull() } ?: Paths.get(System.getProperty("user.home"))
    // A cancelled chooser returns null, which leaves the base folder unchanged.
    WatchFolderChooser.pick(Strings.get("linked.base"), start)?.let(workspace::chooseLinkedBase)
}

/**
 * Ask for this one file, starting at the base folder if one is set.
 */
fun locateLinkedFile(workspace: Workspace) {
    val base = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)?.let(::File)
    LinkedFilePicker.pick(Strings.get("linked.locate.title"), base)?.let(workspace::locateLinked)
}

/**
 * Picks this one attachment's file and hands it to the workspace, which reports the
 * result through `onOpened`. Returns false when the user cancels.
 */
fun relocateLinkedFile(
    workspace: Workspace,
    pdf: ZoteroClient.RemoteDocument,
    groupId: String?,
    onOpened: (String) -> Unit = {},
): Boolean {
    val base = LinkedFiles.base(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)?.let(::File)
    // A cancelled pick returns false before the workspace is touched.
    val file = LinkedFilePicker.pick(Strings.get("linked.locate.title"), base) ?: return false
    workspace.relocateLinked(pdf, groupId, file, onOpened)
    return true
}

@Composable
private fun EmptyWorkspace(onShowLibrary: (() -> Unit)?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Caps the text block at 420 dp so lines stay short in wide windows.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(Strings.get("workspace.empty.title"), style = MaterialTheme.typography.titleLarge)
            Text(
                Strings.get("workspace.empty.body"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // With a null callback the open action is left out, leaving only the title and body.
            if (onShowLibrary != null) {
                TextButton(onClick = onShowLibrary) {
                    Text(
                        Strings.get("workspace.empty.open"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Tabs follow the panes' on-screen order, so the selected index is taken from the sorted list, not
 * from the order passed in.
 */
@Composable
private fun PaneTabs(
    workspace: Workspace,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    direction: SplitDirection,
) {
    val tabsLabel = Strings.get("workspace.panes.tabs")
    // First pane first, matching the view.
    val shown = panes.sortedBy { if (workspace.isFirstOnScreen(it.second)) 0 else 1 }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // indexOfFirst gives -1 when no shown pane is on the focused side, including when the list is
    // empty; clamping to 0 keeps TabRow's selected index in range.
    val selectedIndex = shown.indexOfFirst { (_, side) -> side == workspace.focused }.coerceAtLeast(0)
    TabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier.semantics { contentDescription = tabsLabel },
    ) {
    }
}

/** One pane: a full-height column with an optional header above the paper's content, which gets the pane's
 *  [PaneHost] and chrome through composition locals. */
@Composable
private fun Pane(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    modifier: Modifier,
    bothFit: Boolean,
    direction: SplitDirection,
    grip: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Focus is reported only in a split; a lone pane is never marked focused.
    val focused = workspace.focused == side && workspace.isSplit
    // Keyed on workspace and side, so the same host is kept across recompositions until either
    // changes.
    val host = remember(workspace, side) { PaneHost(workspace, side) }
    // A pane is bare only when the workspace is unsplit and the paper is not a companion.
    val bare = !workspace.isSplit && !paper.isCompanion
    val chrome = if (bare) {
        // The close action is always offered, but swap only when both docks fit.
        PaneChrome(
            secondScreen = if (bothFit) remember(workspace, side) { { workspace.toggleSplit(side) } } else null,
            close = remember(workspace, side) { { workspace.close(side) } },
        )
    } else null
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A bare pane has no header; its swap/close are offered through LocalPaneChrome instead.
        if (!bare) PaneHeader(workspace, paper, side, bothFit, direction, focused, grip)
        // Non-bare panes provide null chrome, so their content never sees an outer pane's
        // swap/close.
        CompositionLocalProvider(LocalPaneHost provides host, LocalPaneChrome provides chrome) {
            // The content takes the remaining height of the pane's column.
            paneContent(paper, side, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
private fun PaneHeader(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    bothFit: Boolean,
    direction: SplitDirection,
    focused: Boolean,
    grip: (@Composable BoxScope.() -> Unit)?,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                if (focused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f) else MaterialTheme.colorScheme.surface,
            ),
    ) {
        // The grip is placed first so the title row is laid over it.
        if (grip != null) grip()
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The title depends on layout direction as well as side and split direction.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            Text(
                paneTitle(workspace, paper, side, direction, rtl),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (workspace.pagesLinkable) {
                val linked = workspace.twinPageLink.linked
                // The label names the action a click performs, so it is the opposite of the
                // current state.
                val label = Strings.get(if (linked) "reader.pane.unlinkPages" else "reader.pane.linkPages")
                IconTip(label) {
                    paneHeaderTwinLinkButton(workspace, label, linked)
                }
            }
            // The toggle stays available while already split, even if both panes no longer fit, so
            // the user can always return to a single pane.
            val canToggleSplit = bothFit || workspace.isSplit
            // Companion papers never show the split toggle.
            if (canToggleSplit && !paper.isCompanion) {
                val label = Strings.get(if (workspace.isSplit) "reader.singlePane" else "reader.dualPane")
                IconTip(label, KeyAction.DUAL_PANE, Modifier.hintAnchor(HintId.TWO_PANES)) {
                    paneHeaderSplitButton(workspace, side, label)
                }
            }
            // Choosing the split direction only matters once both sides hold a paper.
            if (workspace.left != null && workspace.right != null) {
                SplitDirectionButton(SplitDirection.SIDE_BY_SIDE)
                SplitDirectionButton(SplitDirection.STACKED)
            }
            IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
                paneHeaderCloseButton(workspace, side)
            }
        }
    }
}

/**
 * Button for one split direction, wrapped in an [IconTip] titled with the split
 * setting. The glyph is tinted with the accent when that direction is the
 * current preference.
 */
@Composable
private fun SplitDirectionButton(direction: SplitDirection) {
    val preference = AppPrefs.splitPreference
    val title = Strings.get("workspace.split.title")
    val choice = Strings.get(splitPreferenceKey(preference))
    // Offer the split-arrangement hint when the stacked button first appears.
    if (direction == SplitDirection.STACKED) {
        // Only the stacked button offers the hint, so a pair of buttons offers it once; the Unit
        // key limits this to when the button enters composition.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SPLIT_ARRANGEMENT) }
    }
    IconTip(
        title,
        modifier = Modifier
            .hintAnchor(HintId.SPLIT_ARRANGEMENT)
            .semantics {
                role = Role.Button
                contentDescription = title
                // The read-back value — the chosen arrangement — so a screen
                // reader knows which arrangement is currently selected, not just
                // what the button is.
                stateDescription = choice
            },
    ) {
        // AUTO maps to neither direction, so under AUTO neither button shows the accent tint.
        val isSelected = preference == when (direction) {
            SplitDirection.SIDE_BY_SIDE -> SplitPreference.SIDE_BY_SIDE
            SplitDirection.STACKED -> SplitPreference.STACKED
        }
        Box(
            modifier = Modifier
                .size(AppLinearSize.CompactButton)
                .pointerHoverIcon(pointingHandIcon(), overrideDescendants = true)
                .clickable {
                    AppPrefs.updateSplitPreference(
                        when (direction) {
                            SplitDirection.SIDE_BY_SIDE -> SplitPreference.SIDE_BY_SIDE
                            SplitDirection.STACKED -> SplitPreference.STACKED
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = when (direction) {
                    SplitDirection.SIDE_BY_SIDE -> SplitSideBySideIcon
                    SplitDirection.STACKED -> SplitStackedIcon
                },
                contentDescription = null,
                modifier = Modifier.size(AppLinearSize.IconTileGlyph),
                tint = if (isSelected) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            )
        }
    }
}

/**
 * The when is exhaustive, so a new SplitPreference value will not compile until it has a string
 * key.
 */
fun splitPreferenceKey(preference: SplitPreference): String = when (preference) {
    SplitPreference.AUTO -> "workspace.split.auto"
    SplitPreference.SIDE_BY_SIDE -> "workspace.split.sideBySide"
    SplitPreference.STACKED -> "workspace.split.stacked"
}

private fun splitIcon(name: String, stacked: Boolean): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Frame.
            moveTo(4f, 5f)
            lineTo(20f, 5f)
            lineTo(20f, 19f)
            lineTo(4f, 19f)
            close()
            if (stacked) {
                // Horizontal separator through the centre.
                moveTo(4f, 12f)
                lineTo(20f, 12f)
            } else {
                // Vertical separator through the centre.
                moveTo(12f, 5f)
                lineTo(12f, 19f)
            }
        }
    }.build()

/**
 * Pane title for the split view. For a mirrored workspace the paper title is
 * followed by the pane's on-screen position: top/bottom when stacked,
 * left/right otherwise, with left and right swapped under RTL.
 */
private fun paneTitle(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    direction: SplitDirection,
    rtl: Boolean,
): String {
    // A non-mirrored workspace shows the bare paper title with no position suffix.
    if (!workspace.isMirror) return paper.title
    val canonicalFirst = workspace.isFirstOnScreen(side)
    val label = if (direction == SplitDirection.STACKED) {
        // Vertical order does not change under RTL, so stacked labels ignore the rtl flag.
        if (canonicalFirst) Strings.get("reader.pane.top") else Strings.get("reader.pane.bottom")
    } else {
        // Left/right comes from the first pane's slot flipped under RTL: LTR first gives left, RTL
        // first gives right, and RTL second gives left.
        val showingLeft = canonicalFirst != rtl
        if (showingLeft) Strings.get("reader.pane.left") else Strings.get("reader.pane.right")
    }
    return "${paper.title} · $label"
}

/**
 * The workspace area where open papers are shown, split into panes when more
 * than one is open. Papers dropped onto it are opened; with no paper open it
 * shows an empty state instead.
 */
@Composable
@JvmName("WorkspaceAreaDropTarget")
fun WorkspaceArea(
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    /** Switch the workspace to the library — the way out of an empty workspace. */
    onShowLibrary: () -> Unit = {},
    /** App-wide "open a file". */
    onAddPaper: () -> Unit = {},
) {
    // Each dropped path is opened in turn, and the drop is always reported as handled; an empty
    // list opens nothing.
    DropTarget(
        onDrop = { paths -> paths.forEach(workspace::openFile); true },
        modifier = modifier,
    ) {
        // Read outside BoxWithConstraints so the pane list and shelf flag are taken once per
        // composition of the drop target.
        val panes = workspace.panes
        val shelfUp = !workspace.shelf.isEmpty && (workspace.shelfShown || panes.isEmpty())
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Direction follows the user's layout setting and the available size.
            val direction = WindowLayout.splitDirection(AppPrefs.splitPreference, maxWidth.value, maxHeight.value)
            val bothFit = WindowLayout.showsBothPanes(maxWidth.value, maxHeight.value, direction)
            // Report how the split is actually shown.
            workspace.splitShownAs = if (direction == SplitDirection.STACKED) {
                Analytics.SplitDirection.VERTICAL
            } else {
                Analytics.SplitDirection.HORIZONTAL
            }
            // Whether the current size has room to show both panes.
            workspace.panesRoomForTwo = bothFit
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the panes whatever height the shelf strip leaves, so the strip
                // keeps its own height below them.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (panes.isEmpty()) {
                        EmptyWorkspace(onShowLibrary, workspace::restore)
                    } else {
                        Panes(workspace, panes, paneContent, direction, bothFit)
                    }
                }
                if (shelfUp) OpenShelfStrip(workspace, direction, onAddPaper, workspace.shelfShown)
            }
        }
    }
}

/** Shown when no paper is open; offers a way to the library. */
@Composable
@JvmName("EmptyWorkspaceWithLibrary")
private fun EmptyWorkspace(onShowLibrary: () -> Unit, onReopenSession: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            BradaniaIcons.ReadMode,
            contentDescription = null,
            tint = BradaniaColors.onSurfaceMuted,
            modifier = Modifier.size(40.dp),
        )
        Spacer(Modifier.height(BradaniaSpacing.md))
        Text("No paper open", style = androidx.compose.material.MaterialTheme.typography.h2, color = BradaniaColors.onSurface)
        Spacer(Modifier.height(BradaniaSpacing.xs))
        Text(
            "Pick a highlighted paper from the shelf strip above to reopen it, " +
                "or open one of your papers from the library.",
            style = androidx.compose.material.MaterialTheme.typography.caption,
            color = BradaniaColors.onSurfaceMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = BradaniaSpacing.xl),
        )
        Spacer(Modifier.height(BradaniaSpacing.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onShowLibrary) { Text("Open the library", color = BradaniaColors.primary) }
            Spacer(Modifier.width(BradaniaSpacing.sm))
            TextButton(onClick = onReopenSession) { Text("Reopen last session", color = BradaniaColors.primary) }
        }
    }
}

/** Lays out the open panes; when split, each pane gets a grip to move it. */
@Composable
@JvmName("PanesWithGrips")
private fun Panes(
    workspace: Workspace,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    paneContent: @Composable (OpenPaper, Workspace.Side, Boolean) -> Unit,
    direction: SplitDirection,
    bothFit: Boolean,
) {
    // A lone pane gets no grip, because there is nothing to move it against.
    val split = panes.size > 1
    // Remembered across recompositions; items are identified by pane index.
    val reorder = rememberStripReorder<Int>()
    SplitPanes(direction) {
        panes.forEachIndexed { i, (paper, side) ->
            // The same file can be open in several panes; counting the earlier
            // panes with it keeps each pane's key distinct.
            val occurrence = panes.take(i).count { it.first.file == paper.file }
            // Keyed by file path plus occurrence rather than by index, so a pane's remembered
            // state follows its paper when panes are reordered.
            key(paper.file.path, occurrence) {
                val grip: (@Composable BoxScope.() -> Unit)? = if (split) {
                    { PaneGrip(workspace, reorder, i, side, direction) }
                } else {
                    null
                }
                // Lifted by index, so the pane and its grip both follow the same reorder slot.
                // This content takes whether the pane is the focused one instead of a modifier.
                val content: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit = { p, s, m ->
                    Box(m) { paneContent(p, s, workspace.focused == s) }
                }
                Pane(workspace, paper, side, content, Modifier.liftedIn(reorder, i), bothFit, direction, grip)
            }
        }
    }
}

/** Round close button in a pane's top corner; [left] flips its horizontal offset. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun BoxScope.ClosePaneButton(
    left: Boolean,
    onClose: () -> Unit,
) {
    TooltipArea(
        tooltip = { TipBubble("Close this pane") },
        delayMillis = 600,
    ) {
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(x = if (left) 4.dp else (-4).dp, y = 4.dp)
                .size(24.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(BradaniaColors.leaf)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(BradaniaIcons.Close, "Close pane", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}

/** True while a pane grip is being dragged. */
val LocalPaneDragActive = compositionLocalOf { false }

/**
 * Content of the panes box: lays the open [panes] out in a split along [direction], one pane alone
 * when only one is open.
 */
@Composable
private fun BoxWithConstraintsScope.PanesContent(
    direction: SplitDirection,
    panes: List<Pair<OpenPaper, Workspace.Side>>,
    workspace: Workspace,
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    bothFit: Boolean,
) {
    // Room along the split axis, in dp.
    val room  = direction.shared(maxWidth.value, maxHeight.value)
    // Per-pane minimum along the split axis; the clamp reserves it on each side.
    val minSide = WindowLayout.paneMinDp(direction)
    // Only exactly two panes split; one pane, or none, lays out unsplit.
    val split = panes.size == 2
    // Live reorder state for the pane strip, tied to this composition's coroutine scope.
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the reorder state lives across recompositions. The lambda reads the e-ink
    // preference each time it runs, so a change to it applies without rebuilding the state.
    val reorder = remember(scope) { StripReorder<Int>(scope) { !AppPrefs.einkOptimized } }

    // The stored split fraction, clamped so that neither pane drops below its minimum.
    val clampFraction = WindowLayout.clampFraction(
        AppPrefs.paneSplitFraction, room, minSide, minSide,
    )

    // The dividing line stays within the clamped fraction. Dragging it stores the new fraction,
    // and a reset stores 0.5.
    SplitLayout(
        direction = direction,
        split     = split,
        minFirst  = minSide.dp,
        minSecond = minSide.dp,
        fraction  = clampFraction,
        onFraction = AppPrefs::updatePaneSplitFraction,
        onReset   = { AppPrefs.updatePaneSplitFraction(0.5f) },  // back to an equal split
        swapped   = workspace.swapped,  // mirror the panes when the workspace is swapped
        modifier  = Modifier.fillMaxSize(),
        reorder   = reorder,
        content   = {
            PanesSplitContent(panes, split, workspace, paneContent, reorder, bothFit, direction)
        },
    )
}

/** Raises the lifted item of [reorder] with a shadow; every other item stays flat. */
private fun <K : Any> GraphicsLayerScope.liftedShadow(reorder: StripReorder<K>, key: K) {
    // The shadow is in dp and is converted with the layer's density. Only the item whose key
    // matches the lifted one casts it.
    shadowElevation = if (reorder.lifted == key) LIFTED_ELEVATION.toPx() else 0f
}

/** Disposes the failure banner's guide tally when the banner leaves the composition. */
private fun DisposableEffectScope.openFailureBannerOnDispose(
    tally: Analytics.OpenGuideTally?,
): DisposableEffectResult = onDispose { tally?.disappeared() }

/** Records the user's guide choice in the tally, if there is one. */
private fun openFailureBannerTally(
    tally: Analytics.OpenGuideTally?,
    choice: Analytics.OpenGuideChoice,
) {
    // Does nothing when the banner has no tally.
    tally?.choose(choice)
}

/** Closes the "where is the file" question and remembers the answer. */
private fun openFailureBannerAnswer(
    askingWhere: MutableState<Boolean>,
    answered: MutableState<Analytics.OpenGuideChoice>,
    choice: Analytics.OpenGuideChoice,
) {
    // Hide the question before storing the chosen answer.
    askingWhere.value = false
    answered.value = choice
}

/**
 * Leaves WebDAV setup, then retries the failed open.
 */
private fun openFailureBannerRetry(
    workspace: Workspace,
    settingUpWebDav: MutableState<Boolean>,
) {
    settingUpWebDav.value = false
    // Try the failed open again.
    workspace.retryFailed()
}

/** The accessible name a screen reader reads for a pane tab. */
private fun SemanticsPropertyReceiver.paneTabDescription(label: String) {
    contentDescription = label
}

/** One tab per shown pane; selecting a tab focuses that pane. */
@Composable
private fun PaneTabItems(
    shown: List<Pair<OpenPaper, Workspace.Side>>,
    workspace: Workspace,
    direction: SplitDirection,
    rtl: Boolean,
) {
    for ((paper, side) in shown) {
        // A tab shows as selected when its side is the focused side.
        Tab(
            selected = workspace.focused == side,
            onClick = { workspace.focused = side },
            text = {
                Text(
                    paneTitle(workspace, paper, side, direction, rtl),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}

/** The pane body, taking the remaining height of the pane column. */
@Composable
private fun ColumnScope.paneContentSlot(
    paneContent: @Composable (OpenPaper, Workspace.Side, Modifier) -> Unit,
    paper: OpenPaper,
    side: Workspace.Side,
) {
    // Weight 1 gives the body all height the fixed children of the column leave over.
    paneContent(paper, side, Modifier.weight(1f).fillMaxWidth())
}

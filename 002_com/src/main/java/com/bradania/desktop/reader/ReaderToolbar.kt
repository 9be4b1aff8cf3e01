/*
 * Draws the reader's top toolbar and wires each button to a ReaderState action. ReaderToolbar lays
 * out a row with a flexible area on the left and fixed buttons on the right: sync status,
 * hand-off, figure slot, translation, side panel and pane chrome. In the flexible area,
 * ReaderToolbarContent filters the user's toolbar layout by mode and splits it by the width left
 * after the mode switch. Tools that don't fit go to the More menu, and the list that spilled is
 * written back to a state held by ReaderToolbar. ToolbarHintMoments then uses that list, with
 * document and sync state, to offer one-time hints through HintCenter. Zoom goes through zoomBy
 * and clampZoom, which keep ReaderState.zoom between MIN_ZOOM and MAX_ZOOM, with null meaning the
 * fitted zoom.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.AutoFixOff
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.export.HandOffButtons
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.LocalPaneChrome
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.ToolbarCustomizeDialog
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.sync.SyncRetryPlan
import com.bradania.zotero.ui.AppPrefs

/**
 * Toolbar tools that stay available in reading mode even when the page tools
 * don't apply.
 */
private val READING_ALONE_TOOLS = setOf(ToolbarItem.UNDO, ToolbarItem.REDO)

/**
 * Caps the width of the More menu's FlowRow so spilled tools wrap onto several rows instead of
 * widening the menu.
 */
private val MORE_TOOLS_MAX_WIDTH = 220.dp

/**
 * Width in dp held back for the mode switch before ToolbarFit.split measures the tools; with a
 * 600dp flexible area, 416dp is left for tool buttons.
 */
private const val MODE_SWITCH_WIDTH_DP = 184f

/** Every interactive toolbar icon button shares this fixed square size; the text
 * buttons (fit label, page readout) use [LabelButtonPadding] as their content padding. */
internal val ToolButtonSize = Modifier.size(32.dp)

/**
 * Keeps the fit-zoom label and the page readout narrow beside the 32dp icon buttons.
 */
private val LabelButtonPadding = PaddingValues(horizontal = 6.dp)

/**
 * ToolbarHintMoments offers the figure panel hint once the figure slot holds at least this many
 * figures, so 3 figures trigger it and 2 don't.
 */
private const val FIGURE_PANEL_HINT_FIGURES = 3

/**
 * The comparison is strictly greater, so handwriting must be read on a fourth page before the
 * handwriting search hint is offered.
 */
private const val HANDWRITING_SEARCH_HINT_PAGES = 3

/**
 * Factor for one zoom-in step; from 1.0 two steps give 1.15 and then 1.3225, shown as 115% and
 * 132%.
 */
const val ZOOM_STEP = 1.15f

/**
 * Lower bound applied by clampZoom; any smaller product of zoomBy is raised to 0.25.
 */
const val MIN_ZOOM = 0.25f

/**
 * Upper bound applied by clampZoom; for example 5.5 × 1.15 = 6.325 is stored as 6.
 */
const val MAX_ZOOM = 6f

/**
 * Toolbar row for the reader. Receives everything via params + callbacks.
 * [onPageTools] opens the page-tools popup.
 */
@Composable
fun ReaderToolbar(
    state: ReaderState,
    sidePanel: Boolean,
    onToggleSide: () -> Unit,
    onGoTo: () -> Unit,
    goToOpen: Boolean,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
) {
    // Whether the tools spill over the available width; starts false (everything inline).
    val spilled = remember { mutableStateOf<List<ToolbarItem>>(emptyList()) }
    // The list is written in a SideEffect by ReaderToolbarContent after it splits the tools, so
    // this flag follows the split one composition later, and the write recomposes this function.
    val toolsSpill = spilled.value.isNotEmpty()

    // Only the flexible box has a weight, so the fixed buttons after it take their own width first
    // and the tools get the rest.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flexible middle area: takes all width the fixed buttons leave.
        BoxWithConstraints(Modifier.weight(1f)) {
            // Hands down the holder for the spilled-tools list together with the go-to-page open
            // flag and callbacks, so the content can report the spill and anchor the popup.
            ReaderToolbarContent(state, spilled, goToOpen, onGoTo, onGoToDismiss, onPageTools)
        }
        // Placed right after the tool area so the sync status sits just before the fixed buttons.
        SyncIndicator(state)
        // Export hand-off first, then the function tools; the side panel and chrome stay last.
        HandOffButtons(state)
        // Emits no layout of its own, only launched effects that offer hints, so its place in the
        // row doesn't move any button.
        ToolbarHintMoments(state, toolsSpill)
        // Figure slot only when a document is open and the slot is offered.
        if (state.document != null && state.figureSlotOffered) FigureSlotButton(state)
        // Translation menu only in PDF mode.
        if (state.document != null && state.mode == ReaderState.Mode.PDF) TranslationMenuButton(state)
        if (state.document != null) PdfChoiceButton(state)
        // The tooltip wraps the toggle, which tints the icon by the sidePanel flag and calls
        // onToggleSide on click.
        IconTip(Strings.get("help.tip.sidePanel")) { PanelToggle(sidePanel, onToggleSide) }
        // Chrome buttons — only present when a pane chrome is provided (null chrome = buttons absent).
        LocalPaneChrome.current?.let { chrome -> PaneChromeButtons(chrome) }
    }
    // Drawn under the whole toolbar row, outside it, so it spans the full width.
    HorizontalDivider()
}

/** Boutons du panneau : ↔ 2 panneaux (si disponible) et fermer. */
@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    // A nullable action; when present it is passed as the split button's click handler, and when
    // absent only the close button is shown.
    val second = chrome.secondScreen
    if (second != null) {
        val textDual = Strings.get("reader.dualPane")
        // The tooltip also carries the dual-pane shortcut and anchors the TWO_PANES hint to this
        // button.
        IconTip(textDual, KeyAction.DUAL_PANE, modifier = Modifier.hintAnchor(HintId.TWO_PANES)) {
            SplitButton(textDual, second)
        }
    }
    // The close button is shown whenever pane chrome exists, whether or not a second screen is
    // offered.
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        CloseSplitButton(chrome)
    }
}

/**
 * Shows the More button and its dropdown of spilled tools, and owns the flags for the open menu
 * and the customize dialog.
 */
@Composable
private fun MoreTools(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) {
    // Local to this composable, so the menu closes if the More button leaves composition, for
    // example when every tool fits again.
    val open = remember { mutableStateOf(false) }
    // Set by the menu's customize row and cleared by closeCustomize; the dialog is drawn outside
    // the Box so it doesn't depend on the menu staying open.
    val customizing = remember { mutableStateOf(false) }
    Box {
        // The TOOLBAR_MORE hint anchors here, matching the hint ToolbarHintMoments offers when
        // tools spill.
        IconTip(Strings.get("reader.toolbar.more"), modifier = Modifier.hintAnchor(HintId.TOOLBAR_MORE)) {
            MoreToolsButton(open)
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // Passes the dropdown's ColumnScope so MoreToolsMenu can place its FlowRow and menu
            // rows as children of the menu column.
            MoreToolsMenu(state, items, goTo, open, customizing, this)
        }
    }
    // Dialogue « Personnaliser la barre ».
    if (customizing.value) {
        // Closing the dialog also returns focus to the reader, so keyboard shortcuts work again
        // without a click on the page.
        ToolbarCustomizeDialog(onDismiss = { closeCustomize(state, customizing) })
    }
}

/**
 * Wraps the two mode segments in a single-choice row; the caller's modifier carries the
 * READING_MODE hint anchor.
 */
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        ModeSwitchItems(state)
    }
}

/**
 * Draws the button or buttons for one toolbar item, used both inline and in the More menu. ZOOM
 * emits three buttons and PAGE may emit none, so one item can take a different number of slots.
 * The via parameter only reaches the visibility toggle, where it tags the analytics source.
 */
@Composable
internal fun ToolbarItemButton(
    item: ToolbarItem,
    state: ReaderState,
    goTo: GoToPage,
    via: Analytics.Via = Analytics.Via.TOOLBAR,
) { when (item) {
    // ZOOM emits zoom out, the fit/percentage label and zoom in as three separate tooltip-wrapped
    // buttons.
    ToolbarItem.ZOOM -> {
        IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) {
            ZoomOutButton(state)
        }
        // Vertical scrolling fits to width, so the label reads as fit width, while any other
        // direction fits the whole page; the same key serves as tooltip and as the label text
        // shown while zoom is null.
        val fitLabel = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL)
            "reader.zoom.fit" else "reader.zoom.fitPage"
        IconTip(Strings.get(fitLabel), KeyAction.FIT_WIDTH) {
            fitZoomButton(state, fitLabel)
        }
        IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) {
            zoomInButton(state)
        }
    }
    ToolbarItem.PAGE -> {
        // With no pages (for example no document loaded) the page item draws nothing, not even a
        // placeholder.
        if (state.pageCount > 0) {
            // The Box keeps the go-to-page popup anchored to its button.
            Box(contentAlignment = Alignment.TopStart) {
                IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) {
                    pageJumpButton(goTo, state)
                }
                // The popup is drawn inside the same Box so its offset is measured from the page
                // readout button.
                if (goTo.open) GoToPagePopup(state, goTo.onDismiss)
            }
        }
    }
    // Each tool toggle is checked when its tool is active; the click lambda is remembered per
    // state so its identity stays stable between recompositions.
    ToolbarItem.STICKY ->
        ToolToggle(
            state.tool == ReaderState.Tool.STICKY,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.STICKY) } },
            label = Strings.get("reader.tool.note"),
        ) {
            PageIcon()
        }
    ToolbarItem.AREA ->
        ToolToggle(
            state.tool == ReaderState.Tool.AREA,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.AREA) } },
            label = Strings.get("reader.tool.area"),
        ) {
            BoxSelectIcon()
        }
    ToolbarItem.TEXT ->
        ToolToggle(
            state.tool == ReaderState.Tool.TEXT,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.TEXT) } },
            label = Strings.get("reader.tool.text"),
        ) {
            TextToolIcon()
        }
    ToolbarItem.IMAGE ->
        ToolToggle(
            state.tool == ReaderState.Tool.IMAGE,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.IMAGE) } },
            label = Strings.get("reader.tool.image"),
        ) {
            ImageToolIcon()
        }
    ToolbarItem.MARKER ->
        ToolToggle(
            state.tool == ReaderState.Tool.MARKER,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.MARKER) } },
            label = Strings.get("reader.tool.marker"),
        ) {
            HighlighterIcon()
        }
    // The pen button anchors two hints, so both the handwriting sync hint and the try-ink hint
    // point at it.
    ToolbarItem.PEN ->
        ToolToggle(
            state.tool == ReaderState.Tool.PEN,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.PEN) } },
            label = Strings.get("reader.tool.pen"),
            action = KeyAction.PEN,
            modifier =
                Modifier
                    .hintAnchor(HintId.HANDWRITING_SYNC)
                    .hintAnchor(HintId.TRY_INK),
        ) {
            PenToolIcon()
        }
    ToolbarItem.ERASER ->
        ToolToggle(
            state.tool == ReaderState.Tool.ERASER,
            onClick = remember(state) { { state.toggleTool(ReaderState.Tool.ERASER) } },
            label = Strings.get("reader.tool.eraser"),
            action = KeyAction.ERASER,
        ) {
            EraserIcon()
        }
    // Undo and redo carry their key actions, so the tooltips show the shortcuts as well.
    ToolbarItem.UNDO ->
        IconTip(Strings.get("reader.undo"), KeyAction.UNDO) {
            undoButton(state)
        }
    ToolbarItem.REDO ->
        IconTip(Strings.get("reader.redo"), KeyAction.REDO) {
            redoButton(state)
        }
    // The find toggle reflects whether find is active and either closes or opens it, so a second
    // click closes search.
    ToolbarItem.FIND -> {
        ToolToggle(
            checked = state.find.active,
            onClick = remember(state) { { if (state.find.active) state.find.close() else state.find.open() } },
            label = Strings.get("reader.find"),
            action = KeyAction.FIND,
            modifier = Modifier.hintAnchor(HintId.HANDWRITING_SEARCH),
        ) {
            SearchIcon()
        }
    }
    ToolbarItem.BOOKMARK -> {
        // The current page is checked against the bookmark set; the label then names the action a
        // click performs, remove when marked and add otherwise.
        val marked = state.currentPage in state.bookmarks
        ToolToggle(
            checked = marked,
            onClick = remember(state) { { state.toggleBookmark() } },
            label =
                Strings.get(
                    if (marked) {
                        "reader.bookmark.remove"
                    } else {
                        "reader.bookmark.add"
                    },
                ),
            action = KeyAction.BOOKMARK,
        ) {
            bookmarkIcon(marked)
        }
    }
    ToolbarItem.VISIBILITY -> {
        // Any hidden annotation counts as hiding, and the label names the reverse action, so it
        // reads show while something is hidden.
        val hiding = state.hidden.isNotEmpty()
        val label =
            Strings.get(
                if (hiding) {
                    "reader.annotations.show"
                } else {
                    "reader.annotations.hide"
                },
            )
        IconTip(label) {
            // via reaches the toggle, so a click from the More menu is logged with MENU and an
            // inline click with TOOLBAR.
            hideButton(hiding, state, via, label)
        }
    }
} }

/**
 * Pin-style toggle for the figure slot, drawn like ToolToggle with a filled square when a figure
 * is pinned and transparent otherwise.
 */
@Composable
private fun FigureSlotButton(state: ReaderState) {
    // Pinned means some figure id is held in the slot; the button's look depends on it, not on
    // whether the slot is open.
    val pinned = state.figureSlot.pinnedId != null
    IconTip(Strings.get("figureSlot.toggle"), KeyAction.FIGURE_SLOT, Modifier.hintAnchor(HintId.FIGURE_PANEL)) {
        // A clickable Surface is used instead of an IconButton so the fill color covers the whole
        // 32dp square.
        Surface(
            onClick = { state.toggleFigureSlot() },
            shape = RoundedCornerShape(5.dp),
            color = if (pinned) Color(0xFFFF6F00) else Color.Transparent,
            modifier = ToolButtonSize,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The tint is set directly to white or gray to match the two background states of
                // the Surface.
                Icon(Icons.Default.PushPin, null, Modifier.size(18.dp), tint = if (pinned) Color.White else Color.Gray)
            }
        }
    }
}

/**
 * Shared look for checkable tool buttons: a rounded square filled when checked, transparent
 * otherwise, wrapped in a tooltip that can show a shortcut.
 */
@Composable
private fun ToolToggle(checked: Boolean, onClick: () -> Unit, label: String, action: KeyAction? = null, modifier: Modifier = Modifier, icon: @Composable () -> Unit) {
    IconTip(label, action, modifier) {
        // The Surface itself handles the click, so checked state is not managed here; it comes
        // from the caller on each recomposition.
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(5.dp),
            color = if (checked) Color(0xFFFF6F00) else Color.Transparent,
            modifier = ToolButtonSize,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The icon color is provided through LocalContentColor so icon composables that
                // keep Icon's default tint turn white when checked and gray when not.
                CompositionLocalProvider(LocalContentColor provides if (checked) Color.White else Color.Gray) { icon() }
            }
        }
    }
}

/**
 * Small popup text field for jumping to a page. The number is typed 1-based and converted to
 * ReaderState's 0-based index. It is shown from the inline page item or, when that item is not
 * inline, from ReaderToolbarContent.
 */
@Composable
internal fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    // Starts with the 1-based current page fully selected so typing replaces it; for currentPage 4
    // the text is "5" with selection 0..1.
    val textState = remember { mutableStateOf(TextFieldValue((state.currentPage + 1).toString(), TextRange(0, (state.currentPage + 1).toString().length))) }
    // Remembered so the same requester stays attached to the field for the popup's lifetime.
    val focus = remember { FocusRequester() }
    // Focus the field once the popup is shown; a failed request is ignored
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The offset is in pixels below the anchor; focusable lets the field receive keys, and
    // onDismissRequest closes the popup on an outside click.
    Popup(offset = IntOffset(0, 40), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = RoundedCornerShape(5.dp), shadowElevation = 4.dp) {
            OutlinedTextField(
                value = textState.value,
                onValueChange = { textState.value = it },
                singleLine = true,
                modifier = Modifier.width(96.dp).focusRequester(focus).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events reach this, so one Enter press jumps once and doesn't
                    // fire again on release.
                    when (event.key) {
                        // Enter jumps to the typed page (1-based), Escape just closes
                        Key.Enter -> {
                            // Text that isn't a number skips the jump but still closes the popup;
                            // typing 12 calls goToPage(11).
                            textState.value.text.toIntOrNull()?.let { state.goToPage(it - 1) }
                            // Dismissal comes after the jump so the page changes before the popup
                            // leaves composition.
                            onDismiss()
                            // Returning true consumes Enter, so the single-line field doesn't get
                            // to handle it.
                            true
                        }
                        Key.Escape -> {
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                },
            )
        }
    }
}

/**
 * Offers one-time hints through HintCenter when reader conditions are met, and draws nothing. Each
 * LaunchedEffect is keyed on Unit, so it runs when its condition becomes true and again only after
 * the condition turns false and then true.
 */
@Composable
private fun ToolbarHintMoments(state: ReaderState, toolsSpill: Boolean) {
    // When the tools spill over, offer the toolbar-more hint once the reader basics hint is done.
    if (toolsSpill) {
        LaunchedEffect(Unit) {
            // The toolbar-more hint is gated on the reader basics hint, so it is not offered until
            // that one is done.
            if (HintCenter.isDone(HintId.READER_BASICS)) {
                HintCenter.offer(HintId.TOOLBAR_MORE)
            }
        }
    }
    // Enough offered figures → the figure panel hint.
    if (state.figureSlotOffered && state.figureSlot.figures.size >= FIGURE_PANEL_HINT_FIGURES) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    }
    // Handwriting read on more pages → the handwriting search hint.
    if (DesktopHandwriting.available && DesktopHandwriting.pagesRead > HANDWRITING_SEARCH_HINT_PAGES) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    }
    // Any highlight with a conflict kind → the conflict hint.
    if (state.annotations.highlights.any { it.conflictKind != null }) {
        // Offering here lets the SYNC_CONFLICT hint point at the sync button, which anchors it in
        // SyncIndicator.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
    }
}

/**
 * Shows sync status as a short text, a pending-push badge, and either a spinner or a sync-now
 * button. Local papers only get a fixed local label.
 */
@Composable
private fun SyncIndicator(state: ReaderState) {
    // Local papers return early, so they show no status, no pending count and no sync button.
    if (state.paper.isLocal) {
        Text(
            Strings.get("reader.sync.local"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    val status = state.syncStatus
    // A retry plan status, when present, says when the next attempt runs and which attempt of how
    // many it is.
    val retry: SyncRetryPlan.RetryStatus? = state.session.retry.status
    val pending = state.pendingPushCount
    // A pending, unpaused retry countdown takes precedence over the last finished status.
    val label = when {
        // A running sync wins over everything, including a scheduled retry.
        status == ReaderState.SyncStatus.Running -> Strings.get("reader.sync.running")
        // Format arguments in order: seconds until retry, current attempt and attempt limit; a
        // paused retry falls through to the last status.
        retry != null && !retry.paused -> Strings.get("reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max)
        // A finished sync with at least one failed push reads as partial rather than done.
        status is ReaderState.SyncStatus.Done -> if (status.pushFailures > 0) {
            Strings.get("reader.sync.partial")
        } else {
            Strings.get("reader.sync.done")
        }

        status is ReaderState.SyncStatus.Failed -> Strings.get("reader.sync.failed")
        status == ReaderState.SyncStatus.Locked -> Strings.get("reader.sync.locked")
        else -> null
    }
    if (label != null) {
        Text(
            label,
            color = if (status is ReaderState.SyncStatus.Failed) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The pending count is hidden during a run, since a running sync is already pushing.
    if (pending > 0 && status != ReaderState.SyncStatus.Running) {
        Text(
            Strings.get("reader.sync.pending", pending),
            modifier = Modifier.padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
    // While a sync runs the spinner replaces the sync button, so this button can't start a second
    // sync during a run.
    if (status == ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(Modifier.padding(horizontal = 8.dp).size(16.dp), strokeWidth = 2.dp)
    } else {
        // The sync button anchors the SYNC_CONFLICT hint that ToolbarHintMoments offers.
        IconTip(Strings.get("reader.sync"), modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT)) {
            SyncIndicatorTipContent(state)
        }
    }
}

/** The indicator's tip: syncs now. */
@Composable
private fun SyncIndicatorTipContent(state: ReaderState) {
    // The click lambda is remembered per state so the button keeps the same handler across
    // recompositions.
    IconButton(
        onClick = remember(state) { { state.sync() } },
        modifier = ToolButtonSize,
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Sync")
    }
}

/**
 * Keeps any zoom between the bounds; 0.2 becomes 0.25, 7 becomes 6, and 1.5 is unchanged.
 */
fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

/**
 * Multiplies the current zoom by a factor and stores the clamped result; ZOOM_STEP zooms in and
 * its reciprocal zooms out.
 */
fun zoomBy(state: ReaderState, factor: Float) {
    // A null zoom is scaled from the fitted zoom the pages show (1.2 before any layout), so zooming
    // by 2 doubles it; repeated steps stop at the clamp bounds, e.g. 5 × 2 clamps to 6.
    state.zoom = clampZoom((state.zoom ?: state.fitZoom ?: 1.2f) * factor)
}

/**
 * Fills the flexible area with the mode switch, the tools that fit, and a More button for the
 * rest. maxWidth comes from the enclosing BoxWithConstraints, so the split reacts to window
 * resizes.
 */
@Composable
private fun BoxWithConstraintsScope.ReaderToolbarContent(
    state: ReaderState,
    toolsSpill: MutableState<List<ToolbarItem>>,
    goToOpen: Boolean,
    onGoTo: () -> Unit,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
) {
    // Page tools apply in PDF mode or while the reading split is shown;
    // otherwise only the reading-alone tools are offered.
    val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown

    // The visible tools from the user's layout; those that don't fit the width
    // left after 184dp of fixed chrome spill into the more menu.
    val tools = AppPrefs.toolbarLayout.visible.filter { pageTools || it in READING_ALONE_TOOLS }
    // maxWidth.value is in dp; split returns the tools that fit and those that spill, keeping the
    // layout's order within each list.
    val (shown, more) = ToolbarFit.split(tools, maxWidth.value - MODE_SWITCH_WIDTH_DP)
    // Record which tools spilled into the more menu.
    SideEffect { toolsSpill.value = more }

    // The mode switch and the tool row sit side by side with 2dp gaps, matching the gaps between
    // tools.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The mode switch leads the row.
        ModeSwitch(
            state,
            Modifier.hintAnchor(HintId.READING_MODE),
        )

        // Bundles the open flag and callbacks so every page item, inline or in the menu, reaches
        // the same popup state.
        val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)
        // Without an inline page item the go-to-page popup is anchored here.
        if (goToOpen && ToolbarItem.PAGE !in shown) {
            // This covers a spilled PAGE item and reading mode without page tools, since
            // MoreToolItems never draws PAGE in the menu.
            Box(contentAlignment = Alignment.TopStart) { GoToPagePopup(state, onGoToDismiss) }
        }
        // Side presses on the tool row call onPageTools in reading mode when
        // page tools apply.
        Row(
            modifier = Modifier
                .onSidePress(state.mode == ReaderState.Mode.READING && pageTools, onPageTools)
                .hintAnchor(HintId.READER_BASICS),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tools are drawn in layout order; a ZOOM item adds three buttons here.
            for (item in shown) {
                ToolbarItemButton(item, state, goTo)
            }
            // The More button appears only when something spilled, so a wide window shows no More
            // button at all.
            if (more.isNotEmpty()) {
                MoreTools(more, state, goTo)
            }
        }
    }
}

// Side panel toggle. The sidebar glyph is mirrored through Modifier.graphicsLayer
// when the sidebar section is placed before the main section.
@Composable
private fun PanelToggle(sidePanel: Boolean, onToggleSide: () -> Unit) {
    IconButton(onClick = onToggleSide, modifier = ToolButtonSize) {
        // Reads the user's section order to decide whether the sidebar sits before the main
        // section.
        val atStart = ReaderSectionOrder.beforeMain(AppPrefs.readerSectionOrder, ReaderSection.SIDEBAR)
        val tint =
            if (sidePanel) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        // scaleX of -1 flips the glyph horizontally so its panel side points to the sidebar's
        // actual position.
        val mirror = Modifier.graphicsLayer { scaleX = if (atStart) -1f else 1f }
        Icon(Icons.AutoMirrored.Outlined.ViewSidebar, Strings.get("help.tip.sidePanel"), mirror, tint)
    }
}

/**
 * Icon button that opens the second pane; the label is used as the icon's description.
 */
@Composable
private fun SplitButton(label: String, open: () -> Unit) {
    IconButton(onClick = open, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.VerticalSplit, label)
    }
}

// Closes the pane through the chrome's close action.
@Composable
private fun CloseSplitButton(chrome: PaneChrome) {
    // The chrome's close action is passed straight through as the click handler.
    IconButton(onClick = chrome.close, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.Close, Strings.get("reader.close"))
    }
}

// Opens the More tools menu.
@Composable
private fun MoreToolsButton(open: MutableState<Boolean>) {
    // Sets the shared flag that MoreTools uses to expand the dropdown.
    IconButton(onClick = { open.value = true }, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.MoreVert, Strings.get("reader.more"))
    }
}

// PAGE is left out of the More menu.
@Composable
private fun FlowRowScope.MoreToolItems(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) =
    items.filterNot { it == ToolbarItem.PAGE }.forEach {
        // Menu copies log as MENU, so hiding annotations from the menu is attributed to the menu.
        ToolbarItemButton(it, state, goTo, Analytics.Via.MENU)
    }

// Closes the More menu and starts the reading guide from it.
private fun dismissGuideMenu(guide: ReadingGuideSession, open: MutableState<Boolean>) {
    // The menu is closed first so it doesn't stay over the page while the guide shows.
    open.value = false
    guide.show(GuideVia.MENU)
}

/**
 * Menu content: a wrapping row of spilled tools, a divider, an optional reading guide row, and the
 * customize row. Menu and dialog state come from MoreTools, so closing the menu and opening the
 * dialog happen through the shared flags.
 */
@Suppress("LongParameterList")
@Composable
private fun MoreToolsMenu(
    state: ReaderState,
    items: List<ToolbarItem>,
    goTo: GoToPage,
    openState: MutableState<Boolean>,
    customizeState: MutableState<Boolean>,
    scope: ColumnScope,
) =
    with(scope) {
        // The tap detector with an empty handler takes taps that land between tool buttons.
        val contentModifier = Modifier
            .widthIn(max = MORE_TOOLS_MAX_WIDTH)
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // Taps between the tools are consumed here.
                detectTapGestures { }
            }
        // FlowRow wraps the tools inside the width cap, so many spilled tools form several rows.
        FlowRow(
            modifier = contentModifier,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            MoreToolItems(items, state, goTo)
        }
        // The customize row's click closes the menu, marks the TOOLBAR_MORE hint as used, logs the
        // analytics event and then sets customizeState, which makes MoreTools show the dialog.
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // The guide toggle is appended only while a guide session is open.
        state.readingGuide?.let { guide ->
            DropdownMenuItem(
                text = { Text(Strings.get("readingGuide.endSession")) },
                onClick = { dismissGuideMenu(guide, openState) },
                leadingIcon = { Icon(Icons.Outlined.AutoFixOff, null) },
            )
        }
        // The customize row sits after both the tool items and the guide toggle.
        DropdownMenuItem(
            text = { Text(Strings.get("toolbar.customize")) },
            onClick = {
                openState.value = false
                HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                Analytics.featureUsed(
                    feature = Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                    via = Analytics.Via.MENU,
                    surface = Analytics.Surface.PDF,
                )
                customizeState.value = true
            },
            leadingIcon = { Icon(Icons.Outlined.Tune, null) },
        )
    }

/** Closes the customize dialog and returns focus to the reader. */
private fun closeCustomize(state: ReaderState, customizeState: MutableState<Boolean>) {
    // Clearing the flag removes the dialog from composition in MoreTools.
    customizeState.value = false
    // Focus returns to the reader so keyboard shortcuts act on the page again.
    state.requestFocus()
}

/**
 * The PDF / Reading mode switch segments.
 */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModeSwitchItems(state: ReaderState) {
    // Selection follows the mode; toggleMode flips between the two modes, so each segment calls it
    // only when its own mode is not current.
    val pdfSelected = state.mode == ReaderState.Mode.PDF
    // toggleMode runs only when this segment is not already selected, so clicking the selected
    // segment leaves the mode unchanged. Either segment hands the keys back to the reader.
    SegmentedButton(
        selected = pdfSelected,
        onClick = { if (state.mode != ReaderState.Mode.PDF) state.toggleMode(); state.requestFocus() },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = { Text(Strings.get("reader.mode.pdf")) },
    )
    val readingSelected = state.mode == ReaderState.Mode.READING
    SegmentedButton(
        selected = readingSelected,
        onClick = { if (state.mode != ReaderState.Mode.READING) state.toggleMode(); state.requestFocus() },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        label = { Text(Strings.get("reader.mode.reading")) },
    )
}

/**
 * Zoom out by the reciprocal of ZOOM_STEP, so one step out undoes one step in unless a clamp bound
 * was hit.
 */
@Composable
private fun ZoomOutButton(state: ReaderState) {
    // For example 1.15 × 0.86956525 ≈ 1.0, and from 0.28 a step out gives about 0.243, which
    // clamps to 0.25.
    val minOut = { zoomBy(state, 0.86956525f) } // 1 / 1.15
    IconButton(onClick = minOut, modifier = ToolButtonSize) {
        Icon(
            Icons.Rounded.ZoomOut,
            Strings.get("btn.zoomOut"),
        )
    }
}

/**
 * Text inside the fit button: the zoom as a whole percentage, or the fit label while zoom is null.
 */
@Composable
private fun ZoomLabel(
    state: ReaderState,
    fit: String,
    textButtonScope: RowScope,
) = with(textButtonScope) {
    // Without a zoom level the fit label is shown.
    val label = state.zoom?.let { zoom -> "${(zoom * 100).toInt()}%" } ?: Strings.get(fit)
    // toInt truncates, so a zoom of 1.3225 shows 132% and 0.999 shows 99%.
    Text(label, style = MaterialTheme.typography.labelMedium)
}

/**
 * Text button that resets zoom to fitted and shows the current zoom or the fit label.
 */
@Composable
private fun fitZoomButton(state: ReaderState, fit: String) {
    // Hoisted so the click handler keeps its identity across recompositions.
    val reselect = remember(state) {
        {
            // A null zoom means fitted, and the next zoomBy scales from fitZoom rather than from
            // the last manual value.
            state.zoom = null
        }
    }
    TextButton(
        onClick = reselect,
        contentPadding = LabelButtonPadding,
    ) {
        // The button's RowScope is passed so the label is laid out as the button's content.
        ZoomLabel(state, fit, this)
    }
}

/**
 * One step in; the stored zoom is clamped to MAX_ZOOM.
 */
@Composable
private fun zoomInButton(state: ReaderState) {
    // Click -> +15%.
    val onZoomIn = remember(state) { { zoomBy(state, ZOOM_STEP) } }
    IconButton(onClick = onZoomIn, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.ZoomIn, contentDescription = null)
    }
}

/**
 * Page readout that opens the go-to-page popup; it is only composed when the page count is above
 * zero.
 */
@Composable
private fun pageJumpButton(goTo: GoToPage, state: ReaderState) {
    TextButton(
        onClick = goTo.onOpen,
        contentPadding = LabelButtonPadding,
    ) {
        // Shows the 1-based page over the total; currentPage 0 of 12 pages reads 1 / 12.
        Text(
            text = "${state.currentPage + 1} / ${state.pageCount}",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Undo button, enabled only while the state reports something to undo.
 */
@Composable
private fun undoButton(state: ReaderState) {
    // Read during composition, so the button re-enables when undo history changes.
    val canUndo = state.canUndo
    // The reader takes the keys back from the clicked button.
    val onUndo = remember<() -> Unit>(state) { { state.undo(); state.requestFocus() } }
    // The handler undoes and then returns focus to the reader, as redo does.
    IconButton(onClick = onUndo, modifier = ToolButtonSize, enabled = canUndo) {
        Icon(Icons.Outlined.Undo, contentDescription = null)
    }
}

/**
 * Redo button with the same focus handling and enabled rule as undo, driven by canRedo.
 */
@Composable
private fun redoButton(state: ReaderState) {
    val canRedo = state.canRedo
    val onRedo = remember<() -> Unit>(state) { { state.redo(); state.requestFocus() } }
    IconButton(onClick = onRedo, modifier = ToolButtonSize, enabled = canRedo) {
        Icon(Icons.Outlined.Redo, contentDescription = null)
    }
}

@Composable
private fun bookmarkIcon(marked: Boolean) {
    // The filled bookmark shows for a marked page and the outline otherwise; the description names
    // the action a click performs.
    Icon(
        if (marked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = Strings.get(
            if (marked) "reader.bookmark.remove" else "reader.bookmark.add",
        ),
    )
}

/**
 * Reader hide/show toggle for the configured hide scope. It stays enabled while
 * hiding, and otherwise only when the hide scope is not empty.
 */
@Composable
private fun hideButton(hiding: Boolean, state: ReaderState, via: Analytics.Via, label: String) {
    // With nothing hidden and an empty hide scope the button is disabled, because toggling would
    // hide nothing.
    val controlEnabled = hiding || AppPrefs.hideScope.isNotEmpty()
    // The click lambda reads AppPrefs.hideScope when invoked, so a scope changed after composition
    // still applies.
    IconToggleButton(
        checked = hiding,
        onCheckedChange = remember(state, via) {
            { state.toggleHiddenByReader(AppPrefs.hideScope, via) }
        },
        modifier = ToolButtonSize,
        enabled = controlEnabled,
    ) {
        val icon = if (hiding) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
        // The primary tint marks the hiding state; otherwise the icon keeps the surrounding
        // content color.
        val engaged = hiding
        Icon(
            icon,
            contentDescription = label,
            tint = if (engaged) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }
}

/* ---------------- 부가 도구 토글 ---------------- */

/**
 * "그림 고정 슬롯" 토글 버튼. 켜져 있으면 아이콘이 primary 색으로 표시된다.
 */
@Composable
private fun figureSlotBody(state: ReaderState, pinned: Boolean) {
    // The click lambda is remembered per state and toggles the figure slot.
    IconButton(
        onClick = remember(state) { { state.toggleFigureSlot() } },
        modifier = ToolButtonSize,
    ) {
        figureSlotIcon(pinned)
    }
}

/**
 * Photo-library icon whose tint marks the pinned state in primary and otherwise uses
 * onSurfaceVariant.
 */
@Composable
private fun figureSlotIcon(pinned: Boolean) {
    Icon(
        imageVector = Icons.Outlined.PhotoLibrary,
        contentDescription = Strings.get("figureSlot.toggle"),
        tint = if (pinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** "켜짐 = 원형 배경(primaryContainer)" 방식의 도구 토글 공통 부분. */
@Composable
private fun toolToggleBody(
    checked: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The new checked value from the button is ignored; onClick alone decides what changes, and
    // the caller supplies checked.
    IconToggleButton(
        checked = checked,
        onCheckedChange = remember(onClick) { { _: Boolean -> onClick() } },
        modifier = ToolButtonSize,
    ) {
        // A circle drawn behind the icon marks the checked state instead of a filled square.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    color = if (checked) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon draws on top of the circle, centered by the Box.
            icon()
        }
    }
}

/** 입력값은 숫자만 남기고 최대 6자리로 자른다. */
private fun goToPageInput(textState: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Drops non-digits and keeps at most six characters; typing 12a3456789 leaves 123456.
    val digits = v.text.filter(Char::isDigit).take(6)
    // copy keeps the incoming selection and composition and replaces only the text.
    textState.value = v.copy(text = digits)
}

/** The free-text tool's icon. */
@Composable
private fun TextToolIcon() = Icon(Icons.Outlined.TextFields, contentDescription = null, modifier = Modifier.size(IconSize))

/** The image-area tool's icon. */
@Composable
private fun ImageToolIcon() = Icon(Icons.Outlined.Image, contentDescription = null, modifier = Modifier.size(IconSize))

/**
 * Hint text that receives the page count as its format argument.
 */
@Composable
private fun goToPageHint(state: ReaderState) {
    Text(Strings.get("reader.goto.hint", state.pageCount))
}

/*
 * Builds the reader's top toolbar in Compose and wires each button to ReaderState. ToolbarContent
 * reads the available width, filters the saved toolbar layout by reading mode and asks ToolbarFit
 * to split the tools into shown buttons and an overflow list for the More menu. After each
 * composition it writes into a caller-owned MutableState whether anything spilled. Shown buttons
 * go through ToolbarItemButton and overflow entries through the ⋮ menu. Go-to-page popups turn a
 * typed 1-based number into a page jump. HintCenter hints are offered from composition-time
 * conditions, and small top-level helpers read or write the same MutableState flags and keep zoom
 * within 0.25 to 6.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.ZoomOut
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.desktop.handwriting.DesktopHandwriting
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.PaneChrome
import com.bradania.desktop.ui.ToolbarCustomizeDialog
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

/**
 * Pane controls for a split view: a dual-pane button appears only when chrome.secondScreen is
 * non-null, followed in every case by a close button bound to chrome.close.
 */
@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    // The let receiver is the open action itself and becomes the click handler, so a null
    // secondScreen removes the button rather than disabling it.
    chrome.secondScreen?.let { open ->
        val label = Strings.get("reader.dualPane")
        // The TWO_PANES hint anchor is placed on the tooltip wrapper, so the hint points at the
        // whole button.
        IconTip(label, KeyAction.DUAL_PANE, Modifier.hintAnchor(HintId.TWO_PANES)) {
            IconButton(onClick = open) {
                Icon(
                    Icons.Filled.VerticalSplit, contentDescription = label,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        IconButton(onClick = chrome.close) {
            Icon(
                Icons.Filled.Close, contentDescription = Strings.get("common.close"),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * The ⋮ overflow menu. Each Single item contributes a create-PDF row and then a plain row. Each
 * Group item contributes one row per visible member. A final row opens the customize dialog, which
 * lives outside the dropdown so that it survives the menu closing.
 */
@Composable
private fun MoreTools(
    items: List<ToolbarItem>,
    state: ReaderState,
    goTo: GoToPage,
    translationExportOffered: Boolean = false,
) {
    // Expanded flag of the dropdown, kept across recompositions. Every row click sets it back to
    // false.
    val open = remember { mutableStateOf(false) }
    // Whether the toolbar-customize dialog is shown; it is opened from the ⋮ menu.
    val customize = remember { mutableStateOf(false) }
    Box {
        IconTip(Strings.get("reader.toolbar.more"), modifier = Modifier.hintAnchor(HintId.TOOLBAR_MORE)) {
            IconButton(onClick = { open.value = true }) {
                Icon(
                    Icons.Filled.MoreVert, contentDescription = Strings.get("reader.toolbar.more"),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // The dismiss lambda is remembered so the same instance is passed on each recomposition.
        DropdownMenu(expanded = open.value, onDismissRequest = remember { { open.value = false } }) {
            // Rows appear in the order of the overflow list handed in by the caller.
            items.forEach { item ->
                when (item) {
                    is ToolbarItem.Single -> {
                        // Create PDF row; choosing it also closes the ⋮ menu.
                        CreatePdfMenuItem(item.controller, item.definition, state, translationExportOffered) {
                            open.value = false
                        }
                        val def = item.definition
                        // return@forEach works like continue here. For the create-PDF definition,
                        // the plain row is skipped whenever the controller reports it as not
                        // visible. Other definitions get their plain row without any visibility
                        // check.
                        if (def.id == CreatePdfItem.ID && !item.controller.visible(def, state)) return@forEach
                        // The menu flag is cleared before moreItemClick runs, so the action starts
                        // with the menu already marked closed.
                        DropdownMenuItem(
                            text = { Text(def.submenuTitle(state)) },
                            onClick = {
                                open.value = false
                                ToolbarMenuActions.moreItemClick(
                                    item = item,
                                    state = state,
                                    goToPage = goTo,
                                )
                            },
                        )
                    }
                    is ToolbarItem.Group ->
                        for (def in item.controller.visible(item.members, state)) {
                            // Only members passed by controller.visible get rows. A group with no
                            // visible members adds nothing to the menu.
                            DropdownMenuItem(
                                text = { Text(def.submenuTitle(state)) },
                                onClick = {
                                    open.value = false
                                    ToolbarMenuActions.groupMemberClick(
                                        member = def,
                                        state = state,
                                    )
                                },
                            )
                        }
                }
            }
            // Always the last row, even when the overflow list is empty. It closes the menu and
            // then raises the customize flag.
            DropdownMenuItem(
                text = { Text(Strings.get("tb.group.ellipsis")) },
                leadingIcon = { Icon(Icons.Filled.Tune, contentDescription = null, modifier = Modifier.size(18.dp)) },
                onClick = {
                    open.value = false
                    customize.value = true
                },
            )
        }
    }
    // The dismiss callback is remembered per reader state.
    if (customize.value) {
        // The dismiss lambda clears the flag. On the next recomposition the if fails and the
        // dialog leaves composition.
        ToolbarCustomizeDialog(remember(state) { { customize.value = false } })
    }
}

/** Zoom-mode switch (Fit / Width). */
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier) {
    // Selection is derived from state.zoomMode on each recomposition. A click only calls
    // setZoomMode, and the highlight follows the state.
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // itemShape(0, 2) gives the leading segment's shape out of two. The second button uses
        // index 1 for the trailing edge.
        SegmentedButton(
            selected = state.zoomMode == ZoomMode.Fit,
            onClick = { state.setZoomMode(ZoomMode.Fit) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = {},
            label = { Text(Strings.get("reader.zoomMode.fit")) },
        )
        SegmentedButton(
            selected = state.zoomMode == ZoomMode.Width,
            onClick = { state.setZoomMode(ZoomMode.Width) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = {},
            label = { Text(Strings.get("reader.zoomMode.width")) },
        )
    }
}

/**
 * Maps one ToolbarItem to its control and binds it to ReaderState. via defaults to TOOLBAR, and
 * MoreToolItems passes MENU. Only the VISIBILITY branch forwards via to Analytics.
 */
@Composable
private fun ToolbarItemButton(
    item: ToolbarItem,
    state: ReaderState,
    goTo: GoToPage,
    via: Analytics.Via? = Analytics.Via.TOOLBAR,
) {
    when (item) {
        // ZOOM expands to three tips in order: zoom out, fit and zoom in. Each is tied to its own
        // key action.
        ToolbarItem.ZOOM -> {
            IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) { state.zoomOut() }
            // The fit label depends on the scroll direction preference. Vertical scrolling uses
            // "reader.zoom.fit", and any other direction uses "reader.zoom.fitPage". Both labels
            // run smartZoom under FIT_WIDTH.
            val fit = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL) "reader.zoom.fit" else "reader.zoom.fitPage"
            IconTip(Strings.get(fit), KeyAction.FIT_WIDTH) { state.smartZoom() }
            IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) { state.zoomIn() }
        }
        ToolbarItem.PAGE -> {
            // Go-to-page button; the popup is anchored to the same box while open.
            if (state.pageCount > 0) {
                Box {
                    // The popup opens through the go-to state.
                    IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) { goTo.onOpen() }
                    // The popup is composed inside the same Box only while goTo.open is true. Its
                    // dismissal goes to goTo.onDismiss.
                    if (goTo.open) {
                        GoToPagePopup(state, goTo.onDismiss)
                    }
                }
            }
        }
        // The tool toggles STICKY, AREA, MARKER, PEN and ERASER share one pattern. Each is checked
        // when state.tool equals its tool, and each click calls toggleTool with that tool.
        ToolbarItem.STICKY ->
            ToolToggle(state.tool == ReaderState.Tool.STICKY, { state.toggleTool(ReaderState.Tool.STICKY) }, Strings.get("reader.tool.note"), icon = { IconStickyNote(12.dp) })
        ToolbarItem.AREA ->
            ToolToggle(state.tool == ReaderState.Tool.AREA, { state.toggleTool(ReaderState.Tool.AREA) }, Strings.get("reader.tool.area"), icon = { IconAreaTool(12.dp) })
        ToolbarItem.MARKER ->
            ToolToggle(state.tool == ReaderState.Tool.MARKER, { state.toggleTool(ReaderState.Tool.MARKER) }, Strings.get("reader.tool.marker"), icon = { IconHighlightTool(12.dp) })
        // PEN chains two hint anchors on one modifier, so both the HANDWRITING_SYNC and TRY_INK
        // hints point at this button.
        ToolbarItem.PEN ->
            ToolToggle(
                state.tool == ReaderState.Tool.PEN, { state.toggleTool(ReaderState.Tool.PEN) }, Strings.get("reader.tool.pen"),
                action = KeyAction.PEN,
                modifier = Modifier
                    .hintAnchor(HintId.HANDWRITING_SYNC)
                    .hintAnchor(HintId.TRY_INK),
                icon = { IconPen(12.dp) },
            )
        ToolbarItem.ERASER ->
            ToolToggle(state.tool == ReaderState.Tool.ERASER, { state.toggleTool(ReaderState.Tool.ERASER) }, Strings.get("reader.tool.eraser"), KeyAction.ERASER, icon = { IconEraser(12.dp) })
        ToolbarItem.UNDO ->
            IconTip(Strings.get("reader.undo"), KeyAction.UNDO) { state.undo() }
        ToolbarItem.REDO ->
            IconTip(Strings.get("reader.redo"), KeyAction.REDO) { state.redo() }
        // The checked state mirrors state.find.active. A click closes find when it is active and
        // opens it otherwise.
        ToolbarItem.FIND ->
            ToolToggle(
                state.find.active, { if (state.find.active) state.find.close() else state.find.open() }, Strings.get("reader.find"),
                action = KeyAction.FIND,
                modifier = Modifier.hintAnchor(HintId.HANDWRITING_SEARCH),
                icon = { IconFind(12.dp) },
            )
        ToolbarItem.BOOKMARK -> {
            // Bookmark toggle for the page in view.
            val marked = state.currentPage in state.bookmarks
            ToolToggle(
                marked,
                { state.toggleBookmark() },
                Strings.get(if (marked) "reader.bookmark.remove" else "reader.bookmark.add"),
                KeyAction.BOOKMARK,
                icon = { IconBookmark(filled = marked, size = 12.dp) },
            )
        }
        ToolbarItem.VISIBILITY -> {
            // Toggles hiding of annotations; the label names what a click will do.
            val hiding = state.hidden.isNotEmpty()
            val label = Strings.get(if (hiding) "reader.annotations.show" else "reader.annotations.hide")
            IconTip(label) {
                // The analytics event is recorded before the toggle, with via passed through as
                // given, including null.
                Analytics.trackToolbarClick(Analytics.ToolbarTarget.TOGGLE_ANNOTATIONS, via)
                state.toggleAnnotationVisibility()
            }
        }
    }
}

/** One toolbar toggle button: flat at rest, highlighted while hovered or [checked]. */
@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    action: KeyAction? = null,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    // Hover state is shared by the background and border calculations and by the hoverPointer
    // modifier.
    val hover = rememberHoverState()
    // Checked takes precedence over hover; no fill at rest.
    val bg = when {
        checked -> Palette.DividerLine
        hover.hovered -> Palette.FrameButtonHover
        else -> null
    }
    // The border depends only on hover and not on checked. A checked toggle at rest keeps the
    // hairline border.
    val border = if (hover.hovered) Palette.FlatButtonHover else Palette.Hairline
    // Modifier order: the fixed size comes first, then hover tracking, then the border with its
    // optional fill, and click handling last.
    Box(
        modifier = modifier
            .size(12.dp)
            .hoverPointer(hover)
            .raisedBorder(borderWidth = 1.dp, color = border, rounded = false, fill = bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        icon()
        // This overlay is drawn above the icon and fills the whole toggle. It carries the same
        // onClick together with the tooltip label and key action, so the tooltip covers the full
        // button area.
        Box(Modifier.fillMaxSize().clickable(onClick = onClick).tooltipTarget(label, action))
    }
}

// Go-to-page popup: a page number field and a Go button. The typed number is 1-based and
// is clamped to the document before jumping; Enter commits, Esc or an outside click dismisses.
@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    // Raw field text. onValueChange keeps only digits, so it is either empty or all digits.
    var value by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The effect keyed on Unit runs once when the popup enters composition. runCatching keeps a
    // failed focus request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Example with pageCount 10: "25" becomes 24 and is clamped to 9, the last page. "0" becomes
    // -1 and is clamped to 0. Empty text skips the jump. The popup is dismissed in every case.
    val commit = {
        (value.toIntOrNull()?.minus(1))?.let { state.goToPage(it.coerceIn(0, state.pageCount - 1)) }
        onDismiss()
    }
    // The popup is aligned to the top-start of its parent, 40 pixels down. An outside click
    // reaches onDismissRequest.
    Popup(alignment = Alignment.TopStart, offset = IntOffset(0, 40), onDismissRequest = onDismiss) {
        GlassPanel(Modifier.width(PopupLayout.GoToPageWidth).padding(6.dp), cornerRadius = PopupLayout.Corner) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.get("reader.page"), fontFamily = Mono, fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
                // Because only digits are kept, toIntOrNull returns null only for empty text or a
                // number beyond Int range. A null result means commit just dismisses.
                BasicTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit) },
                    singleLine = true,
                    textStyle = TextStyle(fontFamily = Mono, fontSize = 12.sp, color = Palette.Foreground),
                    modifier = Modifier.width(PopupLayout.GoToPageFieldWidth).focusRequester(focus).onKeyEvent {
                        // Enter and Escape are consumed by returning true. Every other key returns
                        // false and reaches the field, so typing still works.
                        when (it.key) { Key.Enter -> { commit(); true } Key.Escape -> { onDismiss(); true } else -> false }
                    },
                )
                Spacer(Modifier.width(8.dp))
                // With pageCount 10, "10" enables Go while "11" and "0" do not. Enter does not
                // check canGo and commits through the clamp.
                val canGo = value.isNotEmpty() && (value.toIntOrNull()?.let { it >= 1 && it <= state.pageCount } ?: false)
                // While canGo is false, the capsule uses the Empty fill, its clickable is disabled
                // and the label is drawn in Tertiary.
                Box(Modifier.modern(Capsule, borderWidth = 1.dp,
                    fill = if (canGo) Palette.FrameButtonFace else Palette.Empty)
                    .clickable(enabled = canGo, onClick = commit).padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text(Strings.get("common.go"), fontFamily = Mono, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = if (canGo) Palette.Foreground else Palette.Tertiary)
                }
            }
        }
    }
}

/**
 * A single icon button that calls toggleFigureSlot. Its tint is read from figureSlotPinned on each
 * recomposition.
 */
@Composable
private fun FigureSlotButton(state: ReaderState) {
    val pinned = state.figureSlotPinned
    IconButton(
        onClick = { state.toggleFigureSlot() },
        modifier = ToolButtonSize,
    ) {
        Icon(
            Icons.Outlined.PhotoLibrary,
            contentDescription = Strings.get("figureSlot.toggle"),
            // Highlighted while the figure slot is pinned.
            tint = if (pinned) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

/**
 * Returns ToolButtonSize, which is the bare Modifier, so callers receive no size constraint from
 * it.
 */
fun getToolButtonSize() = ToolButtonSize

// Starts the hint effects for the toolbar: the more-tools hint, the figure
// panel hint, the handwriting search hint and the sync conflict hint.
@Composable
private fun ToolbarHintMoments(
    state: ReaderState,
    toolsSpill: Boolean,
) {
    // A too-narrow window folds tools behind the More chip; the hint is only
    // offered once the reader basics hint is done.
    if (toolsSpill) {
        // A LaunchedEffect keyed on Unit runs once per entry into composition. If toolsSpill turns
        // false and then true again, the effect is recreated and offers the hint again.
        LaunchedEffect(Unit) {
            // Completion of READER_BASICS is checked when the effect launches, not when toolsSpill
            // changes later.
            if (HintCenter.isDone(HintId.READER_BASICS)) HintCenter.offer(HintId.TOOLBAR_MORE)
        }
    }
    // The figure panel hint, once at least three figures are on offer.
    if (state.figureSlotOffered && state.figureSlot.figures.size >= 3) {
        // For example, two figures offer nothing. The hint is offered once the third figure
        // arrives, and only while figureSlotOffered is true.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    }
    // Handwriting search, once recognition has run over more than three pages.
    if (DesktopHandwriting.available && DesktopHandwriting.pagesRead > 3) {
        // Both conditions are read from DesktopHandwriting at composition time. A pagesRead of 3
        // is not enough, and 4 is.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    }
    // Any highlight with a sync conflict brings up the conflict hint.
    val conflict = state.annotations.highlights.any { it.conflictKind != null }
    if (conflict) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
    }
}

@Composable
private fun SyncIndicator(state: ReaderState) {
    // Local backend -> "Local" label instead of sync status.
    if (state.paper.isLocal) {
        Text(
            Strings["reader.sync.local"],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val status = state.syncStatus
    val retry = state.session.retry.status
    val pending = state.pendingPushCount
    // Precedence of the label: Running wins first, then an unpaused retry shows its delay, attempt
    // and max. Otherwise the status decides, and a Done status with pushFailures above 0 reads as
    // partial.
    val label = when {
        status == ReaderState.SyncStatus.Running -> Strings["reader.sync.running"]
        retry != null && !retry.paused -> Strings["reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max]
        else -> when (status) {
            is ReaderState.SyncStatus.Done ->
                if (status.pushFailures > 0) Strings["reader.sync.partial"] else Strings["reader.sync.done"]
            is ReaderState.SyncStatus.Failed -> Strings["reader.sync.failed"]
            // Any status not matched here produces a null label, and no status text is drawn.
            ReaderState.SyncStatus.Locked -> Strings["reader.sync.locked"]
            else -> null
        }
    }
    if (label != null) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (status is ReaderState.SyncStatus.Failed) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
    // The pending-push badge needs at least one pending push and is hidden while a sync is
    // running.
    if (pending > 0 && status != ReaderState.SyncStatus.Running) {
        Text(
            Strings["reader.sync.pending", pending],
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            modifier = Modifier
                .padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
    // While running, a spinner takes the place of the sync tip. In every other state the tip
    // carries the SYNC_CONFLICT hint anchor.
    if (status == ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 8.dp).size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        IconTip(
            Strings["reader.sync"],
            modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT),
        ) { syncIndicatorLambda2(state) }
    }
}

/**
 * For example, 8 becomes 6, 0.1 becomes 0.25, and 1.5 is unchanged.
 */
fun clampZoom(zoom: Float): Float = zoom.coerceIn(0.25f, 6f)

// An unset zoom counts as 1.2.
fun zoomBy(state: ReaderState, factor: Float) {
    // From an unset zoom with factor 1.15, 1.2 × 1.15 gives 1.38. From 6 with the same factor, 6.9
    // is clamped back to 6.
    state.zoom = clampZoom((state.zoom ?: 1.2f) * factor)
}

/**
 * Plain getter of the toolsSpill flag. The next function is its setter.
 */
private fun readerToolbarLambda1(toolsSpill: MutableState<Boolean>): Boolean { return toolsSpill.value }

private fun readerToolbarLambda2(toolsSpill: MutableState<Boolean>, value: Boolean) {
    toolsSpill.value = value
}

/**
 * Getter and setter of the ⋮ menu's open flag, in the same style as the toolsSpill pair.
 */
private fun moreToolsLambda1(open: MutableState<Boolean>): Boolean { return open.value }

private fun moreToolsLambda2(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Getter and setter of the customize-dialog flag.
 */
private fun moreToolsLambda4(customize: MutableState<Boolean>): Boolean { return customize.value }

private fun moreToolsLambda5(customize: MutableState<Boolean>, value: Boolean) {
    customize.value = value
}

/**
 * Getter and setter of the go-to-page text, which is held as a TextFieldValue.
 */
private fun goToPagePopupLambda1(page: MutableState<TextFieldValue>): TextFieldValue { return page.value }

private fun goToPagePopupLambda2(page: MutableState<TextFieldValue>, value: TextFieldValue) {
    page.value = value
}

// Jumps to the typed 1-based page, clamped to the document, then closes the popup.
private fun goToPagePopupGo(onDismiss: () -> Unit, page: MutableState<TextFieldValue>, state: ReaderState) {
    // Trimming lets surrounding spaces through, so " 7 " jumps to index 6. Non-numeric text skips
    // the jump but still dismisses the popup.
    page.value.text.trim().toIntOrNull()?.let { state.goToTypedPage((it - 1).coerceIn(0, state.pageCount - 1)) }
    onDismiss()
}

/**
 * Follows the same rule as the SideEffect in ToolbarContent: the flag is true exactly when the
 * overflow list is non-empty.
 */
private fun readerToolbarLambda3(more: List<MenuAction>, toolsSpill: MutableState<Boolean>) {
    readerToolbarLambda2(toolsSpill, more.isNotEmpty())
}

/**
 * Everything in the top bar: the mode switch, the go-to-page popup when its tool is not shown,
 * and the tools that fit into the available width. Tools that do not fit go to the More menu.
 */
@Composable
private fun ToolbarContent(
	state: ReaderState,
	/** Updated after each composition with whether tools spilled into the More menu. */
	toolsSpill: MutableState<Boolean>,
	goToOpen: Boolean,
	onGoTo: () -> Unit,
	onGoToDismiss: () -> Unit,
	onPageTools: () -> Unit,
) {
	// BoxWithConstraints exposes maxWidth for the fit split. The split is recomputed whenever the
	// width changes.
	BoxWithConstraints {
		// pageTools is true in PDF mode, and in reading mode only while the reading split is
		// shown.
		val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown

		// Without page tools only the tools that also work in reading mode are offered.
		val tools = AppPrefs.toolbarLayout.visible.filter { pageTools || it in READING_ALONE_TOOLS }
		// Computed once here and passed down to MoreTools, so keepMore and the menu both use the
		// same value.
		val exportOffered = rememberTranslationExportOffered(state)
		// The More menu stays available for margin comments and translation export.
		val keepMore = marginCommentsRowShown(state) || exportOffered
		// 184dp of the width are kept for the controls outside the tool list.
		val (shown, more) = ToolbarFit.split(tools, maxWidth - 184.dp, keepMore)
		// SideEffect runs after each successful composition, which keeps this state write out of
		// the composition itself. The caller sees the result on a later frame.
		SideEffect { toolsSpill.value = more.isNotEmpty() }
		Row(
			horizontalArrangement = Arrangement.spacedBy(2.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			ModeSwitch(state, Modifier.hintAnchor(HintId.READING_MODE))

			// A single GoToPage value is built from the caller's open flag and callbacks. The page
			// button and the More menu share it.
			val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)

			// Without a visible page tool to anchor to, the popup opens next to the mode switch.
			if (goToOpen && ToolbarItem.PAGE !in shown) {
				// When PAGE is shown, ToolbarItemButton hosts the popup instead, so only one popup
				// is composed. If PAGE is shown but pageCount is 0, neither place composes one.
				Box(contentAlignment = Alignment.TopStart) { GoToPagePopup(state, onDismiss = onGoToDismiss) }
			}

			// The side-press handler is enabled only in reading mode with page tools, which means
			// reading mode with the split shown.
			Row(
				modifier = Modifier
					.onSidePress(state.mode == ReaderState.Mode.READING && pageTools, onPageTools)
					.hintAnchor(HintId.READER_BASICS),
				horizontalArrangement = Arrangement.spacedBy(2.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				for (item in shown) ToolbarItemButton(item, state, goTo)
				// The More chip appears whenever anything overflowed, and also when keepMore holds
				// with an empty overflow list.
				if (more.isNotEmpty() || keepMore) MoreTools(more, state, goTo, exportOffered)
			}
		}
	}
}

/** [ToolbarItem]s that are shown in reading mode even without page tools. */
private val READING_ALONE_TOOLS = setOf(
	ToolbarItem.PREFS,
	ToolbarItem.TRANSLATION_QUOTA,
	ToolbarItem.NOTES,
	ToolbarItem.ADD_BOOKMARK,
	ToolbarItem.TRANSLATION_EXPORT,
	ToolbarItem.TRANSLATION_CANCEL,
	ToolbarItem.ANNOTATIONS,
)

/**
 * This is the bare Modifier. Buttons given it keep their component's default size and add nothing
 * of their own.
 */
private val ToolButtonSize = Modifier

/**
 * Toggles the sidebar. The icon is mirrored when the sidebar sits before the main area,
 * and tinted with the primary colour while the panel is open.
 */
@Composable
private fun SideToggleButton(onToggleSide: () -> Unit, sidePanel: Boolean) {
    // The section order is read from AppPrefs during composition. The mirroring in graphicsLayer
    // follows whatever order is saved.
    val atStart = ReaderSectionOrder.beforeMain(AppPrefs.readerSectionOrder, ReaderSection.SIDEBAR)
    IconButton(onClick = onToggleSide, modifier = ToolButtonSize) {
        Icon(
            Icons.AutoMirrored.Outlined.ViewSidebar, Strings.get("help.tip.sidePanel"),
            tint = if (sidePanel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.graphicsLayer { scaleX = if (atStart) -1f else 1f },
        )
    }
}

@Composable
private fun PaneToggleButton(open: () -> Unit, label: String) {
    // label is used only as the icon's content description.
    IconButton(onClick = open, modifier = ToolButtonSize) { Icon(Icons.Outlined.VerticalSplit, label) }
}

/** Closes the pane. */
@Composable
private fun PaneCloseButton(chrome: PaneChrome) {
    IconButton(onClick = chrome.close, modifier = ToolButtonSize) { Icon(Icons.Outlined.Close, Strings.get("common.close")) }
}

/** Opens the "more tools" overflow menu. */
@Composable
private fun MoreToolsButton(open: MutableState<Boolean>) {
    // The remember has no key, so the lambda keeps the first MutableState it captured even if a
    // different one is passed later.
    IconButton(onClick = remember { { open.value = true } }, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.MoreVert, Strings.get("reader.toolbar.moreTools"))
    }
}

/** The buttons of the "more tools" overflow menu. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoreToolItems(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage, flowRow: FlowRowScope) {
    // Every item except PAGE gets a button here.
    items.filter { it != ToolbarItem.PAGE }.forEach { ToolbarItemButton(it, state, goTo, via = Analytics.Via.MENU) }
}

// Upper bound for the width of the "more tools" overflow body.
private val MORE_TOOLS_MAX_WIDTH = 520.dp

/**
 * Body of the "more tools" dropdown: the wrapping row of overflow items, a divider, then the
 * margin-comments and translation-export entries and the customise-toolbar entry.
 */
@Composable
private fun ColumnScope.MoreToolsDropdownContent(
    items: List<ToolbarItem>,
    state: ReaderState,
    translationExportOffered: Boolean,
    goTo: GoToPage?,
    open: MutableState<Boolean>,
    customize: MutableState<Boolean>,
) {
    // The flow row and the divider below are both skipped for an empty list. The margin-comments,
    // translation-export and customize entries always appear.
    if (items.isNotEmpty()) {
        // Wraps the overflow items into more rows when the width is capped.
        FlowRow(
            modifier =
                Modifier.widthIn(max = MORE_TOOLS_MAX_WIDTH)
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            MoreToolsFlowContent(items, state, goTo)
        }
    }
    if (items.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
    // Both menu entries receive a dismiss callback that closes the ⋮ menu through the same open
    // flag.
    MarginCommentsMenuItem(state, onDismiss = { setMoreToolsOpen(open, false) })
    TranslationExportMenuItem(
        state,
        translationExportOffered,
        onDismiss = { setMoreToolsOpen(open, false) },
    )
    // Closes the menu, marks the hint as used and opens the customise dialog.
    DropdownMenuItem(
        text = { Text(Strings.get("reader.more.menu.customize_toolbar")) },
        onClick = {
            setMoreToolsOpen(open, false)
            HintCenter.featureUsed(HintId.TOOLBAR_MORE)
            Analytics.featureUsed(
                Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                via = Analytics.Via.MENU,
                surface = Analytics.Surface.PDF,
            )
            setMoreToolsCustomize(customize, true)
        },
        leadingIcon = { Icon(Icons.Outlined.Tune, contentDescription = null) },
    )
}

/** The customise dialog was dismissed: close it and give the keyboard focus back to the reader. */
private fun moreToolsCustomizeDismissed(state: ReaderState, customize: MutableState<Boolean>) {
    // The flag is cleared first and focus then goes back to the reader, so the dialog is already
    // leaving composition when focus moves.
    setMoreToolsCustomize(customize, false)
    state.requestFocus()
}

/** The PDF / Reading segmented pair. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.ModeSwitchButtons(state: ReaderState) {
    // Each segment toggles only when the reader is not already in its mode. Clicking the selected
    // segment does nothing, because toggleMode flips between the two modes.
    SegmentedButton(
        selected = state.mode == ReaderState.Mode.PDF,
        onClick = { if (state.mode != ReaderState.Mode.PDF) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text(Strings.get("reader.toolbar.mode.pdf")) },
    )
    SegmentedButton(
        selected = state.mode == ReaderState.Mode.READING,
        onClick = { if (state.mode != ReaderState.Mode.READING) state.toggleMode() },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text(Strings.get("reader.toolbar.mode.reading")) },
    )
}

@Composable
private fun ToolbarItemZoomOutButton(state: ReaderState) {
    // 0.86956525 × 1.15 is about 1.0, so a zoom out followed by ZoomInButton's zoom in returns
    // close to the starting zoom.
    IconButton(
        onClick = { zoomBy(state, 0.86956525f) },
        modifier = ToolButtonSize,
    ) { Icon(Icons.Outlined.ZoomOut, Strings.get("reader.toolbar.zoom_out")) }
}

/** Label of the zoom button. */
@Composable
private fun RowScope.ToolbarItemLabel(state: ReaderState, fit: String) {
    // Zoom readout: the percentage when a zoom is set, otherwise the fit label.
    Text(
        text = state.zoom?.let { "${(it * 100).toInt()}%" } ?: Strings.get(fit),
        style = MaterialTheme.typography.labelMedium,
    )
}

private val LabelButtonPadding = PaddingValues(horizontal = 6.dp)

/** Resets the zoom to the fit mode shown by [fit]. */
@Composable
private fun FitZoomButton(state: ReaderState, fit: String) {
    TextButton(
        onClick = remember(state) { {
            // A null zoom means fit mode. ToolbarItemLabel then shows the fit label instead of a
            // percentage, and zoomBy later treats null as 1.2.
            state.zoom = null
        } },
        contentPadding = LabelButtonPadding,
    ) { Text(fit, style = MaterialTheme.typography.labelMedium) }
}

@Composable
private fun ZoomInButton(state: ReaderState) {
    IconButton(
        onClick = remember(state) { {
            // Each click multiplies by 1.15 within the clamp: 1.0 becomes 1.15 and then 1.3225.
            zoomBy(state, 1.15f)
        } }, modifier = ToolButtonSize,
    ) {
        Icon(
            Icons.Outlined.Add,
            contentDescription = Strings.get("reader.zoom.in"),
        )
    }
}

/** Page indicator that also opens the go-to-page entry. */
@Composable
private fun PageLabelButton(goTo: GoToPage, state: ReaderState) {
    // currentPage is 0-based, so the first page of 12 reads "1 / 12".
    TextButton(onClick = goTo.onOpen, contentPadding = LabelButtonPadding) {
        Text(
            "${state.currentPage + 1} / ${state.pageCount}",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun UndoButton(state: ReaderState) {
    // The button is enabled from state.canUndo on each recomposition. The lambda is remembered per
    // state.
    IconButton(
        onClick = remember(state) { { state.undo() } },
        modifier = ToolButtonSize,
        enabled = state.canUndo,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.Undo,
            contentDescription = Strings.get("reader.annotate.undo"),
        )
    }
}

@Composable
private fun RedoButton(state: ReaderState) {
    // Enabled from state.canRedo, in the same way as UndoButton.
    IconButton(
        onClick = remember(state) { { state.redo() } },
        modifier = ToolButtonSize,
        enabled = state.canRedo,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.Redo,
            contentDescription = Strings.get("reader.annotate.redo"),
        )
    }
}

/**
 * Toggles hiding by the reader; enabled while hiding or when the saved
 * hide scope is not empty.
 */
@Composable
private fun HideToggleButton(
    hiding: Boolean,
    state: ReaderState,
    via: Analytics.Via,
    label: String,
) {
    // onCheckedChange ignores the new checked value and toggles. AppPrefs.hideScope is read inside
    // the lambda, so the scope saved at click time is used rather than the one at composition.
    IconToggleButton(
        checked = hiding,
        onCheckedChange = remember(state, via) {
            { state.toggleHiddenByReader(AppPrefs.hideScope, via) }
        },
        enabled = hiding || AppPrefs.hideScope.isNotEmpty(),
        modifier = ToolButtonSize,
    ) {
        Icon(
            if (hiding) Icons.Outlined.VisibilityOff
            else Icons.Outlined.Visibility,
            contentDescription = label,
            tint = if (hiding) MaterialTheme.colorScheme.primary
                   else LocalContentColor.current,
        )
    }
}

@Composable
private fun BookmarkIcon(marked: Boolean) {
    // The icon and its description both follow marked. The filled icon with "remove" describes the
    // next click on a bookmarked page.
    Icon(
        if (marked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = Strings.get(
            if (marked) "reader.bookmark.remove" else "reader.bookmark.add"),
    )
}

/**
 * For example, "12a345678" becomes "123456". Six digits at most stays below Int's limit, so
 * toIntOrNull always parses non-empty text. The selection is copied unchanged from v.
 */
private fun updateFromText(text: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Keep only digits, at most six of them.
    text.value = v.copy(text = v.text.filter { it.isDigit() }.take(6))
}

@Composable
private fun PageHint(state: ReaderState) {
    // The page count is formatted into the localized hint string.
    Text(Strings.get("reader.goto.hint", state.pageCount))
}

@Composable
private fun goToPagePopupSurface(
    focus: FocusRequester,
    state: ReaderState,
    onDismiss: () -> Unit,
    textState: MutableState<TextFieldValue>,
) {
    // The delegate reads and writes textState.value, so edits land in the caller's state and
    // survive this surface leaving composition.
    var text by textState
    Surface(
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The parsed number goes to goToPage unchanged, without offset or clamp. Non-numeric
            // text only dismisses.
            fun submitGoToPage() {
                text.text.trim().toIntOrNull()?.let { state.goToPage(it) }
                onDismiss()
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier =
                    Modifier
                        .width(160.dp)
                        .focusRequester(focus)
                        .onPreviewKeyEvent(
                            remember(state, onDismiss) {
                                // Enter submits the typed page, Escape closes the popup.
                                { event: KeyEvent ->
                                    when {
                                        // Only KeyDown is handled, so the matching key-up is not
                                        // consumed.
                                        event.type != KeyEventType.KeyDown -> false
                                        // onPreviewKeyEvent sees the key before the text field, so
                                        // Enter submits and is never inserted into the field.
                                        event.key == Key.Enter -> {
                                            submitGoToPage()
                                            true
                                        }
                                        event.key == Key.Escape -> {
                                            onDismiss()
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            },
                        ),
                label = { goToPagePopupFieldLabel(state) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // submitGoToPage reads text through the delegate when called, so the remembered
            // reference still sees the latest input.
            TextButton(onClick = remember(state, onDismiss) { ::submitGoToPage }) {
                Text("Go")
            }
        }
    }
}

@Composable
private fun syncIndicatorContent(state: ReaderState) {
    // The click lambda is remembered per state and starts a sync through state.sync().
    IconButton(
        onClick = remember(state) { { state.sync() } },
        modifier = ToolButtonSize,
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Sync")
    }
}

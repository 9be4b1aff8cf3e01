package com.bradania.desktop.reader

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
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
import com.bradania.desktop.ui.help.shortcutText
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import kotlin.ranges.coerceIn
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material.icons.filled.Refresh

/**
 * The document toolbar — tool, mode and view controls for the open
 * document in a width-measured area, followed by the sync indicator,
 * hand-off buttons, the side-panel toggle and, inside a pane, the pane's
 * own buttons.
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
    // Written from inside the measured area and read by ToolbarHintMoments outside it. It starts
    // false and follows the width one composition late, because SideEffect runs after composition
    // is applied.
    var toolsSpill by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes this row take only the width left after the page tools and the trailing
        // buttons; the view buttons and the centred tools stand in it side by side, not stacked.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The view buttons that don't fit the room left are left out whole, not cut.
            ToolSection(fill = false, Modifier.padding(horizontal = 2.dp)) {
                ReaderViewModesButton(state)
                IconTip(Strings.get("help.tip.readingMode"), KeyAction.TOGGLE_MODE) {
                    FlatButton(
                        // The reader takes the keys back from the clicked button.
                        onClick = { state.toggleMode(); state.requestFocus() },
                        enabled = state.document != null,
                        accent = state.mode == ReaderState.Mode.READING,
                        compact = true,
                    ) { Text("📖") }
                }
                ViewMenuButton(state)
                ThemeToggleButton()
                if (state.document != null) LayoutMenuButton(state)
                if (Language.current.usesIbmMode) ScriptModeButton(state)
            }
            // Weight 1 makes this box take only the width the view buttons and the page tools
            // leave, so maxWidth measures the room the centred tools really get.
            BoxWithConstraints(Modifier.weight(1f)) {
                // Below 184dp the mode switch goes compact. Zoom and page navigation need both flags,
                // and since 184 is under 220, both hold only below 184dp.
                val fitCompact = maxWidth < MODE_SWITCH_WIDTH_DP.dp
                // Below 220dp the tools count as spilling, which is the signal passed on to the hint
                // moments.
                val compactByWidth = maxWidth < MORE_TOOLS_MAX_WIDTH
                // Reported to the hint moments outside the measured area.
                SideEffect { toolsSpill = compactByWidth }
                // Each cluster is one item of the section, so one that doesn't fit is left out whole
                // (zoom and page stay in the page tools, the mode on the 📖 button).
                ToolSection(fill = true, Modifier.padding(horizontal = 2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { ZoomCluster(state, fitCompact && compactByWidth) }
                    // Page navigation and the mode switch need an open document, so without one only
                    // the zoom cluster shows here.
                    if (state.document != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LabelledDivider()
                            PageNavCluster(state, onGoTo, goToOpen, onGoToDismiss, compact = fitCompact && compactByWidth)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LabelledDivider()
                            ModeSwitch(state, compact = fitCompact)
                        }
                    }
                }
            }
        }
        // The page tools keep their own width, taken before the sync indicator's; the centred tools take the rest.
        ToolSection(fill = false, Modifier.padding(horizontal = 2.dp)) {
            if (state.mode == ReaderState.Mode.PDF) PageToolsButton(state, onPageTools)
        }
        SyncIndicator(state)
        HandOffButtons(state)
        ToolbarHintMoments(state, toolsSpill)
        if (state.document != null && state.figureSlotOffered) FigureSlotButton(state)
        if (state.document != null && state.mode == ReaderState.Mode.PDF)
            TranslationMenuButton(state)
        IconTip(Strings.get("help.tip.sidePanel")) {
            FlatButton(onClick = onToggleSide, accent = sidePanel, compact = true,
                modifier = ToolButtonSize) {
                Icon(ReaderIcon.Panel, contentDescription = Strings.get("help.tip.sidePanel"), modifier = Modifier.size(IconSize))
            }
        }
        // The pane chrome is null outside a pane, so its buttons appear only when the reader sits
        // in one.
        val chrome = LocalPaneChrome.current
        if (chrome != null) {
            PaneChromeButtons(chrome)
        }
    }
    // The divider sits below the row, outside its padding, so it runs the full width.
    HorizontalDivider()
}

/** The reading split beside the PDF: on while the split panel shows. */
@Composable
private fun ReaderViewModesButton(state: ReaderState) {
    IconTip(Strings.get("shortcuts.readingSplit"), KeyAction.READING_SPLIT) {
        FlatButton(
            onClick = { state.toggleReadingSplit() },
            enabled = state.document != null,
            accent = state.readingSplitShown,
            compact = true,
        ) { Icon(Icons.Outlined.VerticalSplit, Strings.get("shortcuts.readingSplit"), modifier = Modifier.size(IconSize)) }
    }
}

/** Opens the page tools of the PDF view through [onPageTools]. */
@Composable
private fun PageToolsButton(state: ReaderState, onPageTools: () -> Unit) {
    IconTip(Strings.get("reader.pageTools")) {
        FlatButton(onClick = onPageTools, enabled = state.document != null, compact = true) {
            Icon(Icons.Outlined.PhotoLibrary, Strings.get("reader.pageTools"), modifier = Modifier.size(IconSize))
        }
    }
}

/**
 * The page-tools popup under the toolbar (and its find and marker bars), at the pane's right edge:
 * the tool bar of the second [ReaderToolbar], whose tools that don't fit the pane's width go to
 * More (with Customize). It stays up while the tools are used; the page-tools button closes it.
 */
@Composable
internal fun PageToolsPopup(state: ReaderState, onDismiss: () -> Unit) {
    // Its own go-to popup, so the page item here does not open the toolbar's as well.
    var goToOpen by remember { mutableStateOf(false) }
    // A strip of the pane's width and no height anchors the popup and measures the room.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Popup(
            alignment = Alignment.TopEnd,
            onDismissRequest = onDismiss,
            properties = PopupProperties(dismissOnClickOutside = false),
        ) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 3.dp, shadowElevation = 8.dp) {
                ReaderToolbar(
                    state, goToOpen, onGoTo = { goToOpen = true }, onGoToDismiss = { goToOpen = false },
                    // In reading mode the page tools act on the PDF side of the split.
                    onPageTools = { state.splitSide = ReaderState.SplitSide.PDF },
                    modifier = Modifier.widthIn(max = maxWidth),
                )
            }
        }
    }
}

private val READING_ALONE_TOOLS = setOf(ToolbarItem.UNDO, ToolbarItem.REDO)

/** The pane's buttons: the dual-pane one only when the pane offers a second
 *  screen, and close. */
@Composable
private fun PaneChromeButtons(chrome: PaneChrome) {
    // The dual-pane button appears only when secondScreen is non-null, and that lambda is its
    // click handler.
    chrome.secondScreen?.let { open ->
        val label = Strings.get("reader.dualPane")
        IconTip(label, KeyAction.DUAL_PANE, modifier = Modifier.hintAnchor(HintId.TWO_PANES)) {
            FlatButton(onClick = open, compact = true, modifier = ToolButtonSize) {
                ButtonMetricIcon(MetricIcon.Grid2x2, contentDescription = label)
            }
        }
    }
    IconTip(Strings.get("common.close"), KeyAction.CLOSE_PANE) {
        FlatButton(onClick = chrome.close, compact = true, modifier = ToolButtonSize) {
            ButtonMetricIcon(MetricIcon.Close, contentDescription = Strings.get("common.close"))
        }
    }
}

private val MORE_TOOLS_MAX_WIDTH = 220.dp

/** Width threshold for the mode switch, in dp. */
private const val MODE_SWITCH_WIDTH_DP = 184f

// Shared button size for the toolbar controls.
val ToolButtonSize: Modifier = Modifier.size(32.dp)

private const val FIGURE_PANEL_HINT_FIGURES = 3

private const val HANDWRITING_SEARCH_HINT_PAGES = 3

private val LabelButtonPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding

const val ZOOM_STEP = 1.15f

const val MIN_ZOOM = 0.25f

const val MAX_ZOOM = 6.0f

// Overflow button with a menu of toolbar tools, plus the toolbar customization dialog.
@Composable
private fun MoreTools(items: List<ToolbarItem>, state: ReaderState, goTo: GoToPage) {
    var open by remember { mutableStateOf(false) }
    var customize by remember { mutableStateOf(false) }
    Box {
        IconTip(
            Strings.get("reader.toolbar.more"),
            modifier = Modifier.hintAnchor(HintId.TOOLBAR_MORE),
            content = {
                IconButton(onClick = { open = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreHoriz,
                        contentDescription = Strings.get("reader.toolbar.more"),
                    )
                }
            },
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { item ->
                TopToolsDropdownItem(item, state, goTo) { open = false }
            }
            TranslationExportMenuItem(state, rememberTranslationExportOffered(state)) { open = false }
            DropdownMenuItem(
                text = { Text(Strings.get("reader.toolbar.customize")) },
                onClick = { open = false; customize = true },
            )
        }
    }
    // The dialog stays shown until its dismiss callback clears the flag.
    if (customize) {
        ToolbarCustomizeDialog(
            onDismiss = { customize = false },
        )
    }
}

// Segmented control that switches the reader's viewer mode.
@Composable
private fun ModeSwitch(state: ReaderState, modifier: Modifier = Modifier, compact: Boolean = false) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // Button order follows ViewerMode.entries, and itemShape gets each index with the total
        // count so only the first and last segments get rounded outer ends.
        ViewerMode.entries.forEachIndexed { i, mode ->
            SegmentedButton(
                selected = state.viewerMode == mode,
                onClick = { state.viewerMode = mode; state.requestFocus() },
                shape = SegmentedButtonDefaults.itemShape(i, ViewerMode.entries.size),
            ) {
                // The label key is built from the enum constant's name, so renaming a ViewerMode
                // constant changes which string is looked up.
                Text(Strings.get("${mode.name}.label"), fontSize = if (compact) 10.sp else 12.sp, maxLines = 1)
            }
        }
    }
}

// Draws one toolbar entry for each ToolbarItem and wires it to the reader state
// and the go-to-page state.
@Composable
internal fun ToolbarItemButton(item: ToolbarItem, state: ReaderState, goTo: GoToPage) {
    when (item) {
        ToolbarItem.ZOOM -> {
            IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) {
                IconButton(onClick = { zoomBy(state, 1f / ZOOM_STEP) }) {
                    Icon(Icons.Filled.ZoomOut, contentDescription = null, tint = SidebarText)
                }
            }
            // In vertical scrolling the fit button is labelled fit-width, otherwise fit-page; the
            // shortcut is FIT_WIDTH either way.
            val fit = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL) "reader.zoom.fit" else "reader.zoom.fitPage"
            IconTip(Strings.get(fit), KeyAction.FIT_WIDTH) {
                // fitZoom() is computed at click time, so it follows the current page and scroll
                // direction.
                IconButton(onClick = { state.zoom = null }) {
                    Icon(Icons.Filled.FitScreen, contentDescription = Strings.get(fit), tint = SidebarText)
                }
            }
            IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) {
                IconButton(onClick = { zoomBy(state, ZOOM_STEP) }) {
                    Icon(Icons.Filled.ZoomIn, contentDescription = null, tint = SidebarText)
                }
            }
        }
        ToolbarItem.PAGE -> {
            // The page entry is drawn only once the document has pages; with zero pages there is
            // no button and no popup. currentPage is zero-based, so page index 0 of 12 shows "1 /
            // 12".
            if (state.pageCount > 0) Box {
                // Tapping the page number opens the go-to-page popup.
                IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) {
                    IconButton(onClick = { goTo.onOpen() }) {
                        Text("${state.currentPage + 1} / ${state.pageCount}", color = SidebarText, fontSize = 13.sp, maxLines = 1)
                    }
                }
                // The popup sits in the same Box as the page button and is drawn only while
                // goTo.open is true.
                if (goTo.open) GoToPagePopup(state, goTo.onDismiss)
            }
        }
        // state.tool holds one value, so at most one of the tool toggles is shown as selected.
        ToolbarItem.STICKY -> ToolToggle(state.tool == ReaderState.Tool.STICKY, { state.toggleTool(ReaderState.Tool.STICKY) }, Strings.get("reader.tool.note"), icon = { PageIcon() })
        ToolbarItem.AREA -> ToolToggle(state.tool == ReaderState.Tool.AREA, { state.toggleTool(ReaderState.Tool.AREA) }, Strings.get("reader.tool.area"), icon = { BoxSelectIcon() })
        ToolbarItem.MARKER -> ToolToggle(state.tool == ReaderState.Tool.MARKER, { state.toggleTool(ReaderState.Tool.MARKER) }, Strings.get("reader.tool.marker"), icon = { HighlighterIcon() })
        // The pen button carries the anchor for the handwriting sync hint.
        ToolbarItem.PEN -> ToolToggle(
            state.tool == ReaderState.Tool.PEN, { state.toggleTool(ReaderState.Tool.PEN) },
            Strings.get("reader.tool.pen"), KeyAction.PEN, modifier = Modifier.hintAnchor(HintId.HANDWRITING_SYNC),
        ) { PenToolIcon() }
        ToolbarItem.ERASER -> ToolToggle(
            state.tool == ReaderState.Tool.ERASER, { state.toggleTool(ReaderState.Tool.ERASER) },
            Strings.get("reader.tool.eraser"), KeyAction.ERASER, icon = { EraserIcon() },
        )
        ToolbarItem.UNDO -> IconTip(Strings.get("reader.undo"), KeyAction.UNDO) {
            IconButton(onClick = { state.undo() }) {
                Icon(Icons.Filled.Undo, contentDescription = null, tint = SidebarText)
            }
        }
        ToolbarItem.REDO -> IconTip(Strings.get("reader.redo"), KeyAction.REDO) {
            IconButton(onClick = { state.redo() }) {
                Icon(Icons.Filled.Redo, contentDescription = null, tint = SidebarText)
            }
        }
        // Clicking opens find when it is inactive and closes it when it is active.
        ToolbarItem.FIND -> ToolToggle(state.find.active, { if (state.find.active) state.find.close() else state.find.open() }, Strings.get("reader.find"), KeyAction.FIND, modifier = Modifier.hintAnchor(HintId.HANDWRITING_SEARCH)) { SearchIcon() }
        ToolbarItem.BOOKMARK -> {
            // Bookmark state is keyed by the current page index, so the label, icon and tint
            // change as the reader moves between pages.
            val marked = state.bookmarks.contains(state.currentPage)
            ToolToggle(marked, { state.toggleBookmark() }, Strings.get(if (marked) "reader.bookmark.remove" else "reader.bookmark.add"), KeyAction.BOOKMARK) {
                Icon(
                    if (marked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                    contentDescription = null,
                    tint = if (marked) ActiveTeal else SidebarText,
                )
            }
        }
        ToolbarItem.VISIBILITY -> {
            // Toggle all annotations visible/hidden. When any are hidden, the label
            // offers to show them; otherwise it offers to hide them.
            val hiding = state.hidden.isNotEmpty()
            val label = Strings.get(if (hiding) "reader.annotations.show" else "reader.annotations.hide")
            IconTip(label) {
                IconButton(onClick = { if (hiding) state.showAnnotations() else state.toggleHidden(HideOption.entries.toSet()) }) {
                    Icon(
                        if (hiding) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = label,
                        tint = SidebarText,
                    )
                }
            }
        }
    }
}

/**
 * One spilled tool in the More menu: the tool's own button beside its label. Picking the row
 * closes the menu ([onPicked]); the button acts as it does on the bar.
 */
@Composable
private fun TopToolsDropdownItem(item: ToolbarItem, state: ReaderState, goTo: GoToPage, onPicked: () -> Unit) {
    DropdownMenuItem(
        text = { Text(Strings.get(item.labelKey)) },
        // Row: the zoom item's three buttons stand side by side in the icon slot.
        leadingIcon = { Row { ToolbarItemButton(item, state, goTo) } },
        onClick = onPicked,
    )
}

/** Figure-slot button: shows or hides the pinned-figure row. */
@Composable
private fun FigureSlotButton(state: ReaderState) {
    // The tint shows the row as open while a figure is pinned in the slot.
    val open = state.figureSlot.pinnedId != null
    IconButton(
        onClick = { state.toggleFigureSlot() },
        modifier = ToolButtonSize,
        content = {
            Icon(
                Icons.Outlined.PhotoLibrary,
                contentDescription = Strings.get("figureSlot.toggle"),
                tint = if (open) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}

/** An icon button that is highlighted while its tool/mode is active. */
@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    action: KeyAction? = null,
    modifier: Modifier = ToolButtonSize,
    icon: @Composable () -> Unit,
) {
    // One string feeds the tooltip and the accessibility text, e.g. "Highlight  (H)"
    // for a label "Highlight" bound to H.
    val description = shortcutText(action)?.let { "$label  ($it)" } ?: label
    IconTip(label, action) { IconButton(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = true) {
            // When unchecked, selected is left unset rather than set to false.
            if (checked) selected = true
            contentDescription = description
        },
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = if (checked) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
            contentColor = if (checked) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        icon()
    } }
}

/**
 * Content of the "go to page" popup: a page-number field that submits on Enter and closes on
 * blur (click-away) or Escape.
 */
@Composable
private fun goToPagePopupContent(
    focus: androidx.compose.ui.focus.FocusRequester,
    state: ReaderState,
    onDismiss: () -> Unit,
    textState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 3.dp,
        modifier =
            Modifier.onPreviewKeyEvent { ev ->
                if (ev.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                    ev.key == androidx.compose.ui.input.key.Key.Escape
                ) {
                    // Preview handlers run before the child field sees the key. Returning true
                    // consumes Escape so it goes no further.
                    onDismiss()
                    true
                } else {
                    // All other keys, Enter included, pass through to the text field.
                    false
                }
            },
    ) {
        androidx.compose.foundation.text.BasicTextField(
            value = textState.value,
            onValueChange = { textState.value = it },
            textStyle =
                androidx.compose.ui.text.TextStyle(
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                ),
            singleLine = true,
            cursorBrush =
                androidx.compose.ui.graphics
                    .SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
                    imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                ),
            keyboardActions =
                androidx.compose.foundation.text.KeyboardActions(onDone = {
                    val n = textState.value.text.trim().toIntOrNull()
                    if (n != null) {
                        // The field shows a 1-based page number while scrollToPage takes a
                        // zero-based index, so typing "5" scrolls to index 4. Text that does not
                        // parse as an integer skips the scroll, but the popup still closes.
                        state.goToPage(n - 1)
                    }
                    onDismiss()
                }),
            decorationBox = { inner ->
                Box(
                    modifier =
                        Modifier
                            .widthIn(min = 44.dp)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner field sits in a padded box at least 44 dp wide, so short page
                    // numbers still give a usable target.
                    inner()
                }
            },
            modifier =
                Modifier
                    .focusRequester(focus)
                    .onFocusChanged { if (!it.isFocused) onDismiss() },
        )
    }
}

/**
 * Floating “go to page” box. Keys are previewed before the text field
 * sees them.
 */
@Composable
internal fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    val focus = remember { FocusRequester() }
    // The field shows the 1-based page number while pageIndex is zero-based, so index 0 displays
    // as "1", with the whole text selected, so typing replaces it.
    var text by remember { mutableStateOf((state.currentPage + 1).toString().let { TextFieldValue(it, TextRange(0, it.length)) }) }
    // This runs after the first composition, once focusRequester has been attached to the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val onDismissRequest = remember(onDismiss) { { onDismiss() } }

    fun commit() {
        // Empty input gives null, so the reader stays put but the popup still closes. The field
        // allows at most six digits, so the largest value (999999) always fits an Int. The typed
        // number is shifted back to zero-based: "5" goes to index 4.
        text.text.toIntOrNull()?.let { state.goToPage(it - 1) }
        onDismiss()
    }

    fun onKey(event: KeyEvent): Boolean {
        // Only KeyDown is acted on. Every other event type, and every other key, returns false and
        // reaches the text field unchanged.
        if (event.type != KeyEventType.KeyDown) return false
        // Returning true consumes Enter and Escape, so the single-line field never receives them.
        return when (event.key) {
            Key.Enter -> {
                commit()
                true
            }
            Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }

    Popup(alignment = Alignment.TopCenter, onDismissRequest = onDismissRequest, properties = PopupProperties(focusable = true)) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = text,
                    // Only digits, at most six of them.
                    onValueChange = { v -> text = v.copy(text = v.text.filter { it.isDigit() }.take(6)) },
                    modifier = Modifier
                        .width(160.dp)
                        .focusRequester(focus)
                        .onPreviewKeyEvent(remember(state, onDismiss) { ::onKey }),
                    label = { Text(Strings.get("reader.goto.hint", state.pageCount)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton(onClick = remember(state, onDismiss) { ::commit }) {
                    Text(Strings.get("reader.goto.go"))
                }
            }
        }
    }
}

// Offers the help hints that belong to the toolbar's moments.
@Composable
private fun ToolbarHintMoments(state: ReaderState, toolsSpill: Boolean) {
    // When the tools spill over, offer the toolbar-more hint once the reader basics hint is done.
    if (toolsSpill) {
        // Keyed on Unit, this check runs once each time the tools start spilling, so finishing the
        // basics hint later goes unnoticed until they spill again.
        LaunchedEffect(Unit) {
            if (HintCenter.isDone(HintId.READER_BASICS)) {
                HintCenter.offer(HintId.TOOLBAR_MORE)
            }
        }
    }
    // Three or more offered figures → the figure panel hint.
    if (state.figureSlotOffered && state.figureSlot.figures.size >= 3) {
        // Each effect below likewise fires once when its condition becomes true, and again only
        // after it turns false and back.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.FIGURE_PANEL) }
    }
    // Handwriting read on more than three pages → the handwriting search hint.
    if (DesktopHandwriting.available && DesktopHandwriting.pagesRead > 3) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.HANDWRITING_SEARCH) }
    }
    // Any highlight with a conflict kind → the conflict hint.
    if (state.annotations.highlights.any { it.conflictKind != null }) {
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SYNC_CONFLICT) }
    }
}

@Composable
private fun SyncIndicator(state: ReaderState) {
    // Offline/local paper — no sync at all, so we never pretend
    // anything is syncing.
    if (state.paper.isLocal) {
        Text(
            Strings["reader.sync.local"],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Returns early, so a local paper never shows the pending badge, the spinner or the
        // tooltip.
        return
    }
    val status = state.syncStatus
    val retry = state.session.retry.status
    val pending = state.pendingPushCount
    // Map the current status to a short, self-explanatory label.
    val label = when {
        // Order matters: a running sync outranks a scheduled retry, and an unpaused retry replaces
        // the Done, Failed or Locked label. A paused retry falls through to the status.
        status is ReaderState.SyncStatus.Running -> Strings["reader.sync.running"]
        // An automatic retry is scheduled — show the countdown instead of a terminal "failed".
        retry != null && !retry.paused ->
            Strings["reader.sync.retryIn", retry.delaySeconds, retry.attempt, retry.max]
        status is ReaderState.SyncStatus.Done ->
            if (status.pushFailures > 0) Strings["reader.sync.partial"]
            else Strings["reader.sync.done"]
        status is ReaderState.SyncStatus.Failed -> Strings["reader.sync.failed"]
        status is ReaderState.SyncStatus.Locked -> Strings["reader.sync.locked"]
        else -> null // Nothing to show — stay quiet.
    }
    if (label != null) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = if (status is ReaderState.SyncStatus.Failed)
                MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // Pending-changes badge — flags unsynced changes while no sync is running.
    if (pending > 0 && status !is ReaderState.SyncStatus.Running) {
        Text(
            Strings["reader.sync.pending", pending],
            modifier = Modifier
                .padding(start = 6.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
    }
    // The spinner takes the tooltip's place, so details are only reachable between syncs.
    if (status is ReaderState.SyncStatus.Running) {
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 8.dp).size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Hovering the indicator reveals more detail about the sync status.
        IconTip(Strings["reader.sync"], modifier = Modifier.hintAnchor(HintId.SYNC_CONFLICT)) {
            syncIndicatorContent(state)
        }
    }
}

/**
 * Keeps zoom within 0.25–6×; e.g. 5 × 1.5 = 7.5 becomes 6.
 */
fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

/**
 * With no zoom set, the step starts from the fitted zoom the pages show (1.2 before any layout).
 */
fun zoomBy(state: ReaderState, factor: Float) {
    // Multiply from the current zoom, falling back to the fitted zoom when none is set yet.
    state.zoom = clampZoom((state.zoom ?: state.fitZoom ?: 1.2f) * factor)
}

// Parses the typed 1-based page number, jumps to it if valid, then dismisses the popup.
internal fun submitGoToPage(onDismiss: () -> Unit, text: MutableState<TextFieldValue>, state: ReaderState) {
    text.value.text.trim().toIntOrNull()?.let {
        // Converts to 0-based and clamps: with 10 pages, "0" goes to 0 and "15" to 9.
        // coerceAtLeast(0) keeps the upper bound from dropping to -1 when pageCount is 0, which
        // would make coerceIn throw.
        state.goToTypedPage((it - 1).coerceIn(0, (state.pageCount - 1).coerceAtLeast(0)))
    }
    // Runs even when the text is not a number, so bad input just closes the popup.
    onDismiss()
}

/**
 * Composes the reader's top bar: the mode switch, then the tool buttons. The caller decides
 * whether the go-to popup is open; this only reports opens and dismissals through onGoTo and
 * onGoToDismiss.
 */
@Composable
fun ReaderToolbar(
    state: ReaderState,
    goToOpen: Boolean,
    onGoTo: () -> Unit,
    onGoToDismiss: () -> Unit,
    onPageTools: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var toolsSpill by remember { mutableStateOf(emptyList<ToolbarItem>()) }
    // The mode switch's width as last laid out (184 dp until then).
    var switchWidth by remember { mutableStateOf(184.dp) }
    val density = LocalDensity.current
    // maxWidth is measured inside the 12 dp side padding; the tools get what the mode switch leaves.
    BoxWithConstraints(modifier = modifier.height(52.dp).padding(horizontal = 12.dp)) {
        // Tools that no longer fit move to one "more" menu.
        // Without the PDF or the reading split, only the reading-alone
        // tools are offered.
        val pageTools = state.mode == ReaderState.Mode.PDF || state.readingSplitShown
        // Filtering keeps the order of the user's toolbar layout.
        val tools = AppPrefs.toolbarLayout.visible.filter {
            pageTools || it in READING_ALONE_TOOLS
        }
        // Available width minus the mode switch and the row's spacing after it.
        val (shown, more) =
            ToolbarFit.split(tools, (maxWidth - switchWidth - 2.dp).value)
        // Publish what spilled into the more menu.
        SideEffect { toolsSpill = more }
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mode switch comes first; the tool buttons follow.
            ModeSwitch(state, modifier = Modifier.hintAnchor(HintId.READING_MODE).onSizeChanged { switchWidth = with(density) { it.width.toDp() } })
            // Built once so the shown buttons and the more menu share the same go-to handle.
            val goTo = GoToPage(goToOpen, onGoTo, onGoToDismiss)
            // When the page button isn't shown, the go-to popup is
            // hosted here instead.
            if (goToOpen && ToolbarItem.PAGE !in shown) {
                Box(contentAlignment = Alignment.TopStart) {
                    GoToPagePopup(state, onGoToDismiss)
                }
            }
            // A side press on the tool buttons runs onPageTools in reading
            // mode while page tools are on. The group also serves as the
            // reader-basics hint anchor.
            Row(
                modifier = Modifier
                    .onSidePress(
                        state.mode == ReaderState.Mode.READING && pageTools,
                        onPageTools,
                    )
                    .hintAnchor(HintId.READER_BASICS),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tool buttons keep the toolbar's metric that ToolbarFit counts, not Material's 48dp touch target.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    for (item in shown) ToolbarItemButton(item, state, goTo)
                    // The more menu appears only when at least one tool spilled.
                    if (more.isNotEmpty()) {
                        MoreTools(more, state, goTo)
                    }
                }
            }
        }
    }
}

@Composable
internal fun sidePanelButton(
    onToggleSide: () -> Unit,
    sidePanel: Boolean,
) {
        IconButton(onToggleSide, modifier = ToolButtonSize) {
            // Mirror the icon when the sidebar section sits before the reader.
            val atStart = ReaderSectionOrder.beforeMain(
                AppPrefs.readerSectionOrder,
                ReaderSection.SIDEBAR,
            )
            Icon(
                Icons.AutoMirrored.Outlined.ViewSidebar,
                Strings.get("help.tip.sidePanel"),
                modifier = Modifier.graphicsLayer {
                    // Scaling by -1 flips the icon around its centre, so its bounds stay put.
                    // AutoMirrored already flips in right-to-left layouts, so there the two flips
                    // cancel out.
                    scaleX = if (atStart) -1f else 1f
                },
                tint = if (sidePanel) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
}

@Composable
private fun paneChromeOpenButton(
    open: () -> Unit,
    label: String,
) {
        IconButton(onClick = open, modifier = ToolButtonSize) {
            Icon(Icons.Outlined.VerticalSplit, label)
        }
}

@Composable
private fun paneChromeCloseButton(chrome: PaneChrome) {
        IconButton(chrome.close, modifier = ToolButtonSize) {
            paneChromeCloseIcon()
        }
}

@Composable
private fun moreToolsButton(open: MutableState<Boolean>) {
        IconButton({ open.value = true }, modifier = ToolButtonSize) {
            moreIcon()
        }
}

/** Hidden tools in wrapping rows, then a divider and the Customize item. */
@Composable
private fun ColumnScope.moreToolsMenu(
    items: List<ToolbarItem>,
    state: ReaderState,
    goTo: GoToPage,
    open: MutableState<Boolean>,
    customize: MutableState<Boolean>,
) {
        // Tool rows wrap instead of widening the menu.
        // The page item is left out of the menu.
        val toolRows = items.filter { it != ToolbarItem.PAGE }
        // The maximum width makes the buttons wrap onto new rows instead of widening the menu.
        FlowRow(
            Modifier
                .widthIn(max = MORE_TOOLS_MAX_WIDTH)
                .padding(horizontal = 8.dp)
                .pointerInput(Unit) {
                    // The loop only awaits events and never consumes them, so taps still reach the
                    // tool buttons. It ends only when the modifier leaves composition and its
                    // coroutine is cancelled.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Only the filtered items are drawn, so the page item never appears here.
            for (item in toolRows) ToolbarItemButton(item, state, goTo)
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        // The More menu is closed before the Customize sheet opens, so both are never shown at
        // once.
        DropdownMenuItem(
            text = {
                moreToolsCustomizeText()
            },
            onClick = {
                open.value = false
                HintCenter.featureUsed(HintId.TOOLBAR_MORE)
                Analytics.featureUsed(
                    Analytics.Feature.TOOLBAR_CUSTOMIZE_OPENED,
                    via = Analytics.Via.MENU,
                    surface = Analytics.Surface.PDF,
                )
                customize.value = true
            },
            leadingIcon = { moreToolsCustomizeIcon() },
        )
}

private fun closeCustomize(state: ReaderState, customize: MutableState<Boolean>) {
    // The sheet's state is cleared before focus goes back to the reader.
    customize.value = false
    // Give focus back to the reader once the sheet closes.
    state.requestFocus()
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ToolbarItemButton(item: ToolbarItem, state: ReaderState) {
    // Translation key shown when no explicit zoom is set (fit to window).
    val fit = "zoom.fit"

    // Other toolbar items render nothing here.
    when (item) {
        ToolbarItem.ZOOM -> {
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomOut")) }) {
                // 1/1.15 is the inverse of the zoom-in step, so one zoom out followed by one zoom
                // in returns to about the same level.
                IconButton(onClick = { zoomBy(state, 1f / ZOOM_STEP) }, modifier = ToolButtonSize) {
                    ZoomOutIcon()
                }
            }
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomFit")) }) {
                // Clicking the label sets zoom to null, which is the fit-to-window state.
                TextButton(
                    onClick = { state.zoom = null },
                    contentPadding = LabelButtonPadding,
                ) {
                    // The percentage is truncated, not rounded: 0.876 shows "87%". A null zoom
                    // shows the translated fit label instead.
                    val pdfZoomText = state.zoom?.let { "${(it * 100).toInt()}%" } ?: Strings.get(fit)
                    Text(pdfZoomText, style = MaterialTheme.typography.labelMedium)
                }
            }
            TooltipArea(tooltip = { Text(Strings.get("tooltip.zoomIn")) }) {
                IconButton(onClick = { zoomBy(state, ZOOM_STEP) }, modifier = ToolButtonSize) {
                    ZoomInIcon()
                }
            }
        }

        ToolbarItem.PAGE -> GoToPageHost(state) { goTo ->
            TooltipArea(tooltip = { Text(Strings.get("tooltip.goToPage")) }) {
                TextButton(
                    onClick = goTo.onOpen,
                    contentPadding = LabelButtonPadding,
                ) {
                    // currentPage is zero-based, so page 0 of 12 shows "1 / 12".
                    Text("${state.currentPage + 1} / ${state.pageCount}", style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        ToolbarItem.UNDO -> TooltipArea(tooltip = { Text(Strings.get("tooltip.undo")) }) {
            // The button is disabled while there is nothing to undo.
            IconButton(onClick = { state.undo() }, modifier = ToolButtonSize, enabled = state.canUndo) {
                UndoIcon()
            }
        }

        ToolbarItem.REDO -> TooltipArea(tooltip = { Text(Strings.get("tooltip.redo")) }) {
            IconButton(onClick = { state.redo() }, modifier = ToolButtonSize, enabled = state.canRedo) {
                RedoIcon()
            }
        }

        else -> Unit
    }
}

/**
 * Bookmark toggle whose filled or outlined icon shows the current mark. Its description names the
 * action a click will take.
 */
@Composable
private fun BookmarkToggle(
    marked: Boolean,
    onClick: () -> Unit,
) {
    // As in ToolToggle, the new checked value is ignored and the caller flips the mark in onClick.
    IconToggleButton(
        checked = marked,
        onCheckedChange = { onClick() },
        modifier = ToolButtonSize,
        content = {
            Icon(
                if (marked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = Strings.get(if (marked) "reader.bookmark.remove" else "reader.bookmark.add"),
            )
        },
    )
}

/** Eye toggle: hides or reveals PDF text for the configured hide scope. */
@Composable
private fun HideTextToggle(hiding: Boolean, state: ReaderState, label: String) {
    // The new checked value is ignored; the scope is read from AppPrefs at click time, so a click
    // hides or reveals whatever scope is configured then.
    IconToggleButton(
        checked = hiding,
        onCheckedChange = { state.toggleHidden(AppPrefs.hideScope) },
        modifier = ToolButtonSize,
        enabled = hiding || AppPrefs.hideScope.isNotEmpty(),  // can always turn a hide off; otherwise needs a hide scope
        content = {
            Icon(
                if (hiding) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = label,
                tint = if (hiding) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            )
        },
    )
}

@Composable
private fun syncIndicatorContent(state: ReaderState) {
    IconButton(
        onClick = remember(state) { { state.sync() } },
        modifier = ToolButtonSize,
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Sync")
    }
}

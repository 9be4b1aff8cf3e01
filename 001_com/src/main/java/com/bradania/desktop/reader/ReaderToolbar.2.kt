package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.mendeley.help.HintId
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

@Composable
private fun ToolbarItemButton(
    item: ToolbarItem,
    state: ReaderState,
    goTo: GoToPage,
    via: Analytics.Via? = Analytics.Via.TOOLBAR,
) {
    when (item) {
        ToolbarItem.ZOOM -> {
            IconTip(Strings.get("reader.zoom.out"), KeyAction.ZOOM_OUT) { state.zoomOut() }
            // Both labels trigger the same smart zoom. Only the wording follows the scroll
            // direction.
            val fit = if (AppPrefs.scrollDirection == ScrollDirection.VERTICAL) "reader.zoom.fit" else "reader.zoom.fitPage"
            IconTip(Strings.get(fit), KeyAction.FIT_WIDTH) { state.smartZoom() }
            IconTip(Strings.get("reader.zoom.in"), KeyAction.ZOOM_IN) { state.zoomIn() }
        }
        ToolbarItem.PAGE -> {
            // Go-to-page button; the popup is anchored to the same box while open.
            if (state.pageCount > 0) {
                Box {
                    // The popup opens with the current page passed to the go-to state.
                    IconTip(Strings.get("shortcuts.goToPage"), KeyAction.GO_TO_PAGE) { goTo.onOpen(state.currentPage) }
                    if (goTo.open) {
                        GoToPagePopup(state, goTo.onDismiss)
                    }
                }
            }
        }
        ToolbarItem.STICKY ->
            ToolToggle(state.tool == ReaderState.Tool.STICKY, { state.toggleTool(ReaderState.Tool.STICKY) }, Strings.get("reader.tool.note"), icon = { IconStickyNote(12.dp) })
        ToolbarItem.AREA ->
            ToolToggle(state.tool == ReaderState.Tool.AREA, { state.toggleTool(ReaderState.Tool.AREA) }, Strings.get("reader.tool.area"), icon = { IconAreaTool(12.dp) })
        ToolbarItem.MARKER ->
            ToolToggle(state.tool == ReaderState.Tool.MARKER, { state.toggleTool(ReaderState.Tool.MARKER) }, Strings.get("reader.tool.marker"), icon = { IconHighlightTool(12.dp) })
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
                icon = { IconBookmark(filled = !marked, size = 12.dp) },
            )
        }
        ToolbarItem.VISIBILITY -> {
            // Toggles hiding of annotations; the label names what a click will do.
            val hiding = state.hidden.isNotEmpty()
            val label = Strings.get(if (hiding) "reader.annotations.show" else "reader.annotations.hide")
            IconTip(label) {
                // The click is tracked before the toggle. A null via is passed through as is.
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
    val hover = rememberHoverState()
    // Checked takes precedence over hover; no fill at rest.
    val bg = when {
        checked -> Palette.DividerLine
        hover.hovered -> Palette.FrameButtonHover
        else -> null
    }
    // The border follows hover only, so a checked button still shows the hover border when the
    // pointer is over it.
    val border = if (hover.hovered) Palette.FlatButtonHover else Palette.Hairline
    Box(
        modifier = modifier
            .size(12.dp)
            .hoverPointer(hover)
            .raisedBorder(borderWidth = 1.dp, color = border, rounded = false, fill = bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        icon()
        // This full-size layer is drawn above the icon. It carries the tooltip and handles clicks
        // over the whole button.
        Box(Modifier.fillMaxSize().clickable(onClick = onClick).tooltipTarget(label, action))
    }
}

// Go-to-page popup: a page number field and a Go button. The typed number is 1-based and
// is clamped to the document before jumping; Enter commits, Esc or an outside click dismisses.
@Composable
private fun GoToPagePopup(state: ReaderState, onDismiss: () -> Unit) {
    var value by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Focus is requested once when the popup enters composition. A failed request is swallowed so
    // the field simply stays unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val commit = {
        (value.toIntOrNull()?.minus(1))?.let { state.goToPage(it.coerceIn(0, state.pageCount - 1)) }
        onDismiss()
    }
    // The offset is in pixels and places the popup 40 px below the top of the anchoring box.
    Popup(alignment = Alignment.TopStart, offset = IntOffset(0, 40), onDismissRequest = onDismiss) {
        GlassPanel(Modifier.width(PopupLayout.GoToPageWidth).padding(6.dp), cornerRadius = PopupLayout.Corner) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.get("reader.page"), fontFamily = Mono, fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit) },
                    singleLine = true,
                    textStyle = TextStyle(fontFamily = Mono, fontSize = 12.sp, color = Palette.Foreground),
                    modifier = Modifier.width(PopupLayout.GoToPageFieldWidth).focusRequester(focus).onKeyEvent {
                        // Enter commits even when the Go button is disabled, so an out-of-range
                        // number still jumps to the nearest page through the clamp above.
                        when (it.key) { Key.Enter -> { commit(); true } Key.Escape -> { onDismiss(); true } else -> false }
                    },
                )
                Spacer(Modifier.width(8.dp))
                // The Go button only accepts an exact page from 1 to pageCount. Unlike Enter, it
                // never relies on clamping.
                val canGo = value.isNotEmpty() && (value.toIntOrNull()?.let { it >= 1 && it <= state.pageCount } ?: false)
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

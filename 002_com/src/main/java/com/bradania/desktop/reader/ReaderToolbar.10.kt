package com.bradania.desktop.reader

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/** Every interactive toolbar icon button shares this fixed square size; the text
 * buttons (fit label, page readout) use [LabelButtonPadding] as their content padding. */
private val ToolButtonSize = Modifier.size(32.dp)
private val LabelButtonPadding = PaddingValues(horizontal = 4.dp)

@Composable
private fun fitZoomButton(state: ReaderState, fit: String) {
    // Hoisted so the click handler keeps its identity across recompositions.
    val reselect = remember(state) {
        {
            // The whole action is setting zoom to null; the fit string is never passed here, so it
            // only affects the label.
            state.zoom = null
        }
    }
    TextButton(
        onClick = reselect,
        contentPadding = LabelButtonPadding,
    ) {
        // The TextButton's RowScope is passed on so fitLabel can lay out its content in the row.
        fitLabel(state, fit, this)
    }
}

@Composable
private fun zoomInButton(state: ReaderState) {
    // Click -> +15%.
    val onZoomIn = remember(state) { { zoomBy(state, 1.15f) } }
    IconButton(onClick = onZoomIn, modifier = ToolButtonSize) {
        Icon(Icons.Outlined.ZoomIn, contentDescription = null)
    }
}

@Composable
private fun pageJumpButton(goTo: GoToPage, state: ReaderState) {
    TextButton(
        onClick = goTo.onOpen,
        contentPadding = LabelButtonPadding,
    ) {
        // currentPage gets +1 but pageCount does not, so page index 0 of 12 reads "1 / 12".
        Text(
            text = "${state.currentPage + 1} / ${state.pageCount}",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun undoButton(state: ReaderState) {
    val canUndo = state.canUndo
    val onUndo = remember(state) { { state.undo() } }
    IconButton(onClick = onUndo, modifier = ToolButtonSize, enabled = canUndo) {
        Icon(Icons.Outlined.Undo, contentDescription = null)
    }
}

@Composable
private fun redoButton(state: ReaderState) {
    val canRedo = state.canRedo
    val onRedo = remember(state) { { state.redo() } }
    IconButton(onClick = onRedo, modifier = ToolButtonSize, enabled = canRedo) {
        Icon(Icons.Outlined.Redo, contentDescription = null)
    }
}

@Composable
private fun bookmarkIcon(marked: Boolean) {
    // The description names the action a click would take (remove when marked, add when not), not
    // the current state.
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
    // Staying enabled while hiding means an active hide can still be turned off after the hide
    // scope becomes empty.
    val controlEnabled = hiding || AppPrefs.hideScope.isNotEmpty()
    // The lambda ignores the new checked value and only toggles. It reads AppPrefs.hideScope on
    // each click, so a scope change after the lambda is remembered still applies.
    IconToggleButton(
        checked = hiding,
        onCheckedChange = remember(state, via) {
            { state.toggleHiddenByReader(AppPrefs.hideScope, via) }
        },
        modifier = ToolButtonSize,
        enabled = controlEnabled,
    ) {
        val icon = if (hiding) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
        val engaged = hiding
        // The primary tint marks the control as engaged only while hiding.
        Icon(
            icon,
            contentDescription = label,
            tint = if (engaged) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }
}

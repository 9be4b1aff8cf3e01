package com.bradania.desktop.reader

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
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
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs

/**
 * Shared by the icon buttons so they all keep the same 48 dp size.
 */
private val ToolButtonSize = Modifier.size(48.dp)
private val LabelButtonPadding = PaddingValues(horizontal = 6.dp)

/** Resets the zoom to the fit mode shown by [fit]. */
@Composable
private fun FitZoomButton(state: ReaderState, fit: String) {
    TextButton(
        onClick = remember(state) { {
            state.zoom = null
        } },
        contentPadding = LabelButtonPadding,
    ) { Text(fit, style = MaterialTheme.typography.labelMedium) }
}

@Composable
private fun ZoomInButton(state: ReaderState) {
    // The remembered callback is keyed on state, so it is reused across recompositions until the
    // reader state changes.
    IconButton(
        onClick = remember(state) { {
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
    TextButton(onClick = goTo.onOpen, contentPadding = LabelButtonPadding) {
        // currentPage is zero-based, so the first of 12 pages reads "1 / 12".
        Text(
            "${state.currentPage + 1} / ${state.pageCount}",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun UndoButton(state: ReaderState) {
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
    // Enabled while hiding even with an empty scope, so hiding can always be turned off; when not
    // hiding, an empty scope leaves nothing to hide. The callback reads AppPrefs.hideScope at
    // click time, and it is rebuilt only when state or via change.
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
    // The description names what a press will do, so a marked page reads as "remove" rather than
    // "marked".
    Icon(
        if (marked) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = Strings.get(
            if (marked) "reader.bookmark.remove" else "reader.bookmark.add"),
    )
}

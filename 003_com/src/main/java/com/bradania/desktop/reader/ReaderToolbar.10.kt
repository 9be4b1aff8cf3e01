package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ui.AppPrefs

/** Shared size for every toolbar control. */
private val ToolButtonSize = Modifier.size(38.dp)

/** Toggle that shows a filled circle behind its icon while checked. */
@Composable
private fun ToolToggle(
    checked: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The toggle's new value is dropped and onClick alone decides the change, so the caller owns
    // the checked state. The 34dp highlight leaves a 2dp margin inside the 38dp button.
    IconToggleButton(
        checked = checked,
        onCheckedChange = { onClick() },
        modifier = ToolButtonSize,
        content = {
            // Circular highlight behind the icon; transparent when unchecked.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(
                        if (checked) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) { icon() }
        },
    )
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

/** Figure-slot button: shows or hides the pinned-figure row. */
@Composable
private fun FigureSlotButton(state: ReaderState) {
    // The tint follows AppPrefs.showFigureSlot rather than ReaderState, so it only shows the row
    // as open when that preference is set.
    val open = AppPrefs.showFigureSlot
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

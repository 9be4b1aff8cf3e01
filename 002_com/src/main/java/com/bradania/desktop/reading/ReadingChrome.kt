/*
 * Builds the small composable pieces used for the reading view's buttons and menus: icon lambdas
 * held as private vals, and label functions whose text comes from Strings.get by key. Icons shown
 * next to a label pass a null contentDescription, so only the label is announced. The icon-only
 * close and remove-bookmark icons carry their own description instead. Nothing here holds state.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings

private val settingsIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

@Composable
private fun openSettingsText() {
    Text(Strings.get("reading.translation.settings.open"))
}

private val refreshIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

@Composable
private fun redoText() {
    Text(Strings.get("reading.translation.redo"))
}

private val gestureIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.Gesture,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

@Composable
private fun reportText() {
    Text(Strings.get("reading.layoutIssue.report"))
}

private val bugReportIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.BugReport,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Uses a fixed amber tint, so it ignores the surrounding content color that the other icons here
 * inherit through Icon's default tint.
 */
private val bookmarkIcon = @Composable {
    Icon(
        imageVector = Icons.Filled.Bookmark,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFFE8A33D),
    )
}

/**
 * At 14.dp this is the smallest icon here, and it is icon-only, so its content description is the
 * only label a screen reader gets.
 */
private val removeBookmarkIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = Strings.get("reading.bookmark.remove"),
        modifier = Modifier.size(14.dp),
    )
}

private val closeIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = Strings.get("reading.close"),
        modifier = Modifier.size(18.dp),
    )
}

/**
 * The RowScope receiver means this can only be called inside a Row, which lays the icon and text
 * side by side; the 6.dp start padding separates the text from the 16.dp icon.
 */
@Composable
private fun RowScope.pinContent() {
    Icon(
        imageVector = Icons.Outlined.PushPin,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Text(Strings.get("figureSlot.pin"), modifier = Modifier.padding(start = 6.dp))
}

@Composable
private fun RowScope.showInPdfContent() {
    Icon(
        imageVector = Icons.Outlined.PictureAsPdf,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Text(Strings.get("reading.block.showInPdf"), modifier = Modifier.padding(start = 6.dp))
}

/**
 * Unlike closeIcon, this sets no size, so Icon's default size applies; it uses the same
 * reading.close description.
 */
private val closeIconOnly = @Composable {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = Strings.get("reading.close"),
    )
}

/*
 * Provides small composables that pair Material icons with localized labels for the reading view's
 * chrome, keeping icon sizes and text keys consistent. Icons that carry no content description
 * leave their accessible meaning to nearby text. Standalone close icons take their accessible
 * label from Strings.get.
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

/**
 * A null content description leaves this icon without an accessibility label, so it suits
 * placement beside visible text.
 */
@Composable
private fun GestureIcon() = Icon(Icons.Outlined.Gesture, null, Modifier.size(18.dp))

@Composable
private fun RedoText() = Text(Strings.get("reading.translation.redo"))

@Composable
private fun RefreshIcon() = Icon(Icons.Outlined.Refresh, null, Modifier.size(18.dp))

@Composable
private fun SettingsOpenText() = Text(Strings.get("reading.translation.settings.open"))

@Composable
private fun SettingsIcon() = Icon(Icons.Outlined.Settings, null, Modifier.size(18.dp))

@Composable
private fun LayoutIssueReportText() = Text(Strings.get("reading.layoutIssue.report"))

@Composable
private fun BugReportIcon() = Icon(Icons.Outlined.BugReport, null, Modifier.size(18.dp))

/**
 * Uses a fixed tint instead of the theme's content color, at 16dp, smaller than the 18dp icons
 * above.
 */
@Composable
private fun BookmarkIcon() = Icon(Icons.Filled.Bookmark, null, Modifier.size(16.dp), Color(0xFFE8A33D))

// 移除书签按钮的图标。
@Composable
private fun RemoveBookmarkCloseIcon() = Icon(
    Icons.Outlined.Close,
    Strings.get("reading.bookmark.remove"),
    Modifier.size(14.dp),
)

@Composable
private fun CloseIcon() = Icon(Icons.Outlined.Close, Strings.get("reading.close"), Modifier.size(18.dp))

/**
 * The RowScope receiver means this can only be called inside a Row content lambda, such as a
 * button's; the 6dp start padding separates the label from the icon.
 */
@Composable
private fun RowScope.PinButtonContent() {
    Icon(Icons.Outlined.PushPin, null, Modifier.size(16.dp))
    Text(Strings.get("figureSlot.pin"), Modifier.padding(start = 6.dp))
}

@Composable
private fun RowScope.PdfButtonContent() {
    Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(16.dp))
    Text(Strings.get("reading.block.showInPdf"), Modifier.padding(start = 6.dp))
}

/**
 * No modifier is passed, so the icon keeps Icon's default size rather than the 18dp used by
 * CloseIcon.
 */
@Composable
private fun CloseIconWithLabel() = Icon(Icons.Outlined.Close, Strings.get("reading.close"))

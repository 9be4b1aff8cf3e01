/*
 * Supplies small composables that the reading screen's callers drop into their own button and menu
 * slots: text labels looked up through Strings.get and Material icons. Icons with a null
 * contentDescription leave announcing to a neighbouring label, while the close and remove icons
 * carry a localized description so they can be announced alone. Sizes run from 14dp to 18dp.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Close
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

/** Label for the redo-translation action. */
@Composable
internal fun RedoTranslationText() {
    Text(Strings.get("reading.translation.redo"))
}

/**
 * The null description makes the icon decorative, so accessibility relies on whatever text the
 * caller places beside it.
 */
@Composable
internal fun RefreshIcon() {
    Icon(
        Icons.Outlined.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/** Label for the open-translation-settings action. */
@Composable
internal fun OpenTranslationSettingsText() {
    Text(Strings.get("reading.translation.settings.open"))
}

@Composable
internal fun SettingsIcon() {
    Icon(
        Icons.Outlined.Settings,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/** Label for the layout-issue report action. */
@Composable
internal fun ReportLayoutIssueText() {
    Text(Strings.get("reading.layoutIssue.report"))
}

@Composable
internal fun BugReportIcon() {
    Icon(
        Icons.Outlined.BugReport,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * The fixed opaque tint does not follow the theme, so the marker keeps one colour in every theme.
 */
@Composable
internal fun BookmarkIcon() {
    Icon(
        Icons.Filled.Bookmark,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFFE8A33D),
    )
}

/**
 * At 14dp this is the smallest icon here, and its description lets it stand as the only content of
 * a remove control.
 */
@Composable
internal fun RemoveBookmarkIcon() {
    Icon(
        Icons.Outlined.Close,
        Strings.get("reading.bookmark.remove"),
        modifier = Modifier.size(14.dp),
    )
}

@Composable
internal fun CloseIcon() {
    Icon(
        Icons.Outlined.Close,
        Strings.get("reading.close"),
        modifier = Modifier.size(18.dp),
    )
}

/**
 * The RowScope receiver means this can only be called inside a Row, which lays out the icon and
 * text side by side. The 6dp start padding keeps the label off the icon.
 */
@Composable
internal fun RowScope.PinButtonContent() {
    Icon(
        Icons.Outlined.PushPin,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Text(Strings.get("figureSlot.pin"), modifier = Modifier.padding(start = 6.dp))
}

@Composable
internal fun RowScope.ShowInPdfButtonContent() {
    Icon(
        Icons.Outlined.PictureAsPdf,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Text(Strings.get("reading.block.showInPdf"), modifier = Modifier.padding(start = 6.dp))
}

/**
 * This uses the same icon and description as CloseIcon but has no size modifier, so Icon's default
 * size applies.
 */
@Composable
internal fun CloseIconLabelled() {
    Icon(Icons.Outlined.Close, contentDescription = Strings.get("reading.close"))
}

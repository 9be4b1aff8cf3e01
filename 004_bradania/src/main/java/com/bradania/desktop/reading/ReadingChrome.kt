/*
 * Holds reusable Compose content lambdas for the reading view's menu entries, buttons and icons,
 * meant to be passed as slots into menu items and buttons. Each label is looked up through
 * Strings.get whenever its lambda composes. Menu icons are 18dp, and button icons are 16dp with a
 * 6dp gap before their label. The RowScope receivers let the button contents sit directly inside a
 * row-based button.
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

// Menu entry: redo the translation
internal val redoTranslationMenuText: @Composable () -> Unit = {
    Text(Strings.get("reading.translation.redo"))
}

/**
 * The contentDescription is null because the text shown beside this icon already names the action
 * for screen readers.
 */
internal val redoTranslationMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
}

// Menu entry: open the translation settings
internal val translationSettingsMenuText: @Composable () -> Unit = {
    Text(Strings.get("reading.translation.settings.open"))
}

/**
 * It uses the same 18dp size as the other menu icons, so the menu entries line up.
 */
internal val translationSettingsMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
}

// Menu entry: report a layout issue
internal val reportLayoutIssueMenuText: @Composable () -> Unit = {
    Text(Strings.get("reading.layoutIssue.report"))
}

/**
 * It is decorative like the other menu icons and pairs with reportLayoutIssueMenuText.
 */
internal val reportLayoutIssueMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.BugReport, contentDescription = null, modifier = Modifier.size(18.dp))
}

/**
 * The tint is a fixed opaque ARGB color rather than a theme color, so the marker looks the same
 * under any theme.
 */
internal val bookmarkMarkerIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Bookmark,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFFE8A33D)
    )
}

/**
 * It has a localized contentDescription so screen readers can announce the remove action.
 */
internal val removeBookmarkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = Strings.get("reading.bookmark.remove"),
        modifier = Modifier.size(14.dp)
    )
}

/**
 * It uses the same Close glyph as removeBookmarkIcon, and only its description and its 18dp size
 * set it apart.
 */
internal val closeReadingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = Strings.get("reading.close"),
        modifier = Modifier.size(18.dp)
    )
}

// Button content: pin to a figure slot
internal val pinFigureSlotButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PushPin, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(Strings.get("figureSlot.pin"), modifier = Modifier.padding(start = 6.dp))
}

// Button content: show the block in the PDF
internal val showInPdfButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PictureAsPdf, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(Strings.get("reading.block.showInPdf"), modifier = Modifier.padding(start = 6.dp))
}

/**
 * With no size modifier, it takes the Material3 Icon default of 24dp while sharing the description
 * of closeReadingIcon.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = Strings.get("reading.close"))
}

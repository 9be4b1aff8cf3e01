package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTranslationGate
import com.bradania.desktop.ui.TranslationRedoConfirmDialog
import com.bradania.desktop.ui.TranslationSettingsDialog
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.PaneHost

/**
 * The translate control of the reading bar: one button that opens a dropdown menu of the
 * translation commands:
 *  - show/hide the translation in place;
 *  - show/hide the translation twin pane;
 *  - redo this page's translation, after a confirmation;
 *  - translation settings.
 *
 * Render rules: the button is hidden on a mirror pane; the twin item is only offered on the
 * primary pane, not for companion papers, and only while the twin is shown or there is room for two.
 *
 * Clicking in-place/twin asks [ReadingTranslationGate]: ON toggles, SETUP opens the settings
 * dialog, and once that is dismissed with the gate ready the requested switch is applied.
 * PURCHASE and OFF do nothing. The settings menu item always opens the dialog.
 */
@Composable
fun TranslationMenuButton(state: ReaderState) {
    val host = LocalPaneHost.current
    // Mirror panes get no translation button of their own.
    if (host?.isMirror == true) return
    // open, setup and redoConfirm are independent, so the menu is closed before any dialog is
    // shown to keep both from being up at once.
    var open by remember { mutableStateOf(false) }
    var setup by remember { mutableStateOf<ReaderTranslationIntent?>(null) }
    var redoConfirm by remember { mutableStateOf(false) }
    // Null paint means no translation has been made yet: the icon is untinted, in-place reads as
    // off and the redo item is hidden.
    val paint = state.translationPaintMade
    val tip = Strings.get("reading.translation.toggle")
    Box {
        IconTip(tip) {
            IconButton(onClick = { open = true }, modifier = ToolButtonSize) {
                Icon(
                    imageVector = Icons.Outlined.Translate,
                    contentDescription = tip,
                    tint = if (paint?.wanted == true) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // In-place translation: hiding is direct, showing asks the gate first.
            val inPlaceOn = paint?.showsInPlace == true
            DropdownMenuItem(
                text = { Text(
                    if (inPlaceOn) Strings.get("reading.translation.inplace.hide")
                    else Strings.get("reading.translation.inplace.show")
                ) },
                onClick = {
                    open = false
                    if (inPlaceOn) {
                        state.showPdfTranslation(false)
                    } else when (ReadingTranslationGate.ask(state.paper)) {
                        ReadingTranslationGate.Toggle.ON -> state.showPdfTranslation(true)
                        // SETUP defers the switch: it is remembered and applied only if the gate
                        // is ready when the settings dialog closes.
                        ReadingTranslationGate.Toggle.SETUP -> setup = ReaderTranslationIntent.IN_PLACE
                        // PURCHASE and OFF leave everything as is; the menu has already closed.
                        ReadingTranslationGate.Toggle.PURCHASE,
                        ReadingTranslationGate.Toggle.OFF -> Unit
                    }
                },
                leadingIcon = { Icon(
                    Icons.Outlined.Translate, null,
                    tint = if (inPlaceOn) MaterialTheme.colorScheme.primary else LocalContentColor.current
                ) },
            )
            // Translation twin: only on the primary pane, not for companion papers, and only while
            // it is shown or the split has room for a second pane.
            val twinOn = host?.translationTwin ?: false
            // twinOn counts even without room, so a shown twin can still be hidden after the split
            // shrinks.
            if (host != null && host.primaryPane && !state.paper.isCompanion && (twinOn || host.roomForTwo)) {
                DropdownMenuItem(
                    text = { Text(
                        if (twinOn) Strings.get("reading.translation.twin.hide")
                        else Strings.get("reading.translation.twin.show")
                    ) },
                    onClick = {
                        open = false
                        if (twinOn) host.toggleTranslationTwin()
                        else when (ReadingTranslationGate.ask(state.paper)) {
                            ReadingTranslationGate.Toggle.ON -> openTwin(state, host)
                            ReadingTranslationGate.Toggle.SETUP -> setup = ReaderTranslationIntent.TWIN
                            ReadingTranslationGate.Toggle.PURCHASE,
                            ReadingTranslationGate.Toggle.OFF -> Unit
                        }
                    },
                    leadingIcon = { Icon(
                        Icons.Outlined.VerticalSplit, null,
                        tint = if (twinOn) MaterialTheme.colorScheme.primary else LocalContentColor.current
                    ) },
                )
            }
            // Redo this page's translation after a confirmation. Only offered while a translation
            // is wanted.
            if (paint?.wanted == true) {
                DropdownMenuItem(
                    text = { Text(Strings.get("reading.translation.redoPage")) },
                    onClick = { open = false; redoConfirm = true },
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.Refresh,
                            null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    },
                )
            }
            // Settings (the always-available item, shown for every gate state).
            DropdownMenuItem(
                text = { Text(
                    Strings.get(
                        if (ReadingTranslationGate.missing() != null) "reading.translation.setup"
                        else "reading.translation.settings"
                    )
                ) },
                onClick = { open = false; setup = ReaderTranslationIntent.SETTINGS },
                leadingIcon = { Icon(Icons.Outlined.Settings, null) },
            )
        }
    }
    // Copied to a local so the onDismiss lambda keeps the intent that opened the dialog even after
    // setup is cleared.
    val intent = setup
    if (intent != null) {
        TranslationSettingsDialog(onDismiss = {
            // If the gate is ready now, apply the switch that led to the dialog.
            val ready = ReadingTranslationGate.missing() == null
            setup = null
            if (ready) when (intent) {
                ReaderTranslationIntent.IN_PLACE ->
                    // Only turns it on when it isn't showing yet.
                    if (state.translationPaintMade?.showsInPlace != true) state.showPdfTranslation(true)
                ReaderTranslationIntent.TWIN ->
                    // Only opens the twin when it isn't shown yet.
                    if (host != null && !host.translationTwin) openTwin(state, host)
                // The settings item asked for no switch, so dismissing its dialog changes nothing.
                ReaderTranslationIntent.SETTINGS -> Unit
            }
        })
    }
    if (redoConfirm) {
        TranslationRedoConfirmDialog(
            onConfirm = { redoConfirm = false; state.translationPaintMade?.redo() },
            onDismiss = { redoConfirm = false },
        )
    }
}

/** Opens the translation twin for [state] in [host]. */
private fun openTwin(state: ReaderState, host: PaneHost) {
    // Read the paint so it exists before the twin opens.
    state.translationPaint
    // Reading translationPaint first is the only work done before the toggle; the twin is opened
    // through the same toggle used to hide it, so this is only called while the twin is off.
    host.toggleTranslationTwin()
}

/*
 * Shows a dialog that edits the reader toolbar layout held in AppPrefs. A row of preset chips
 * replaces the whole layout, and a scrollable list lets each button be moved up, moved down or
 * switched on and off. Every click builds a new layout from the current one with fromPreset, moved
 * or toggled, and hands it straight to AppPrefs.updateToolbarLayout, so there is no local draft
 * and nothing to cancel. A snapshot taken on first composition is compared with the stored layout
 * when the dialog leaves composition, and analytics are sent only if the set of enabled buttons
 * changed.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ToolbarItem
import com.bradania.desktop.reader.ToolbarLayout
import com.bradania.desktop.reader.ToolbarPreset
import com.bradania.desktop.ui.help.IconTip
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs

/**
 * "Customize toolbar" dialog: pick a preset and show/hide/reorder the
 * buttons. Everything applies instantly and persists to [AppPrefs].
 */
@Composable
fun ToolbarCustomizeDialog(onDismiss: () -> Unit) {
    // Read on every recomposition; the click handlers below derive their new layout from this
    // value, so each change builds on the current persisted layout.
    val layout = AppPrefs.toolbarLayout
    // Captured once on first composition, so it stays the layout from when the dialog opened even
    // after later updates recompose the dialog.
    val startLayoutRef = remember { layout } // snapshot taken when opening to log the diff
    // The comparison runs once, when the dialog leaves composition, so any number of toggles in
    // one session logs at most one configuration event.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            // The effect body was created on first composition, so the outer layout value seen
            // here would be the opening layout. Reading AppPrefs again gets the layout as it
            // stands at close.
            val cur = AppPrefs.toolbarLayout
            // Only the enabled set is compared; reordering buttons or choosing a preset that
            // leaves the same set enabled logs nothing. A toggle switched off and back on also
            // counts as unchanged.
            if (cur.enabled != startLayoutRef.enabled) {
                // Two reports go out for one change. The event map lists the hidden buttons in
                // toolbar order, so order [A, B, C] with A and C enabled gives [B] for
                // overflowMode.
                Analytics.event(Analytics.Cat.UI, "reader.toolbar.configured", mapOf(
                    "enabledCount" to cur.enabled.size,
                    "totalButtons" to ToolbarItem.entries.size,
                    "overflowMode" to cur.order.filterNot { it in cur.enabled },
                ))
                val onCount  = cur.enabled.size
                // Counts hidden buttons against every ToolbarItem entry, not against layout.order,
                // so it assumes each entry can appear in the toolbar. For example, 12 entries with
                // 9 enabled gives 3 off.
                val offCount = ToolbarItem.entries.size - onCount
                Analytics.toolbarConfigured(onCount, offCount)
            }
        }
    }

    // Close is the only button and it just dismisses. The empty dismissButton leaves no Cancel,
    // because every change has already been written.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(Strings.get("settings.close")) } },
        dismissButton = {},
        title = { Text(Strings.get("reader.customize.title")) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(Strings.get("reader.toolbar.presets"),
                     style = MaterialTheme.typography.titleSmall,
                     color = MaterialTheme.colorScheme.primary)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // One chip per ToolbarPreset entry, in the enum's declaration order. No chip
                    // is marked as selected, so the dialog never shows which preset matches the
                    // current layout.
                    for (preset in ToolbarPreset.entries) {
                        // The new layout comes from ToolbarLayout.fromPreset, which is also given
                        // the current enabled set. The analytics value is the preset's enum name
                        // in lower case.
                        AssistChip(
                            onClick = {
                                AppPrefs.updateToolbarLayout(
                                    ToolbarLayout.fromPreset(preset, layout.enabled)
                                )
                                Analytics.settingChanged(
                                    Analytics.Setting.TOOLBAR_PRESET,
                                    preset.name.lowercase(),
                                )
                            },
                            label = {
                                Text(Strings.get(preset.labelKey))
                            },
                        )
                    }
                }
                Text(Strings.get("reader.toolbar.preset.footer"),
                     style = MaterialTheme.typography.bodySmall,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)

                // The heading for the per-button list. The top padding separates it from the
                // preset footer above.
                Text(Strings.get("reader.toolbar.order"),
                     style = MaterialTheme.typography.titleSmall,
                     color = MaterialTheme.colorScheme.primary,
                     modifier = Modifier.padding(top = 6.dp))

                // Scrollable: the full button list overflows the dialog height
                // on small screens, which would make the sizing unclear/clipped.
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Rows follow layout.order, so index is a position in that list and matches
                    // the bounds checked on the move buttons.
                    layout.order.forEachIndexed { index, button ->
                        val enabled = button in layout.enabled
                        // Weight the name so the move buttons and the Switch
                        // keep their room at the right edge.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label key comes from the ToolbarItem itself, so each row is
                            // named by its own entry.
                            Text(Strings.get(button.labelKey),
                                 style = MaterialTheme.typography.bodyMedium,
                                 modifier = Modifier.weight(1f))
                            // Passes -1 to layout.moved to move the button one place earlier. The
                            // button is disabled on the first row, so the move is never asked to
                            // go before index 0.
                            IconTip(Strings.get("help.tip.moveUp")) { IconButton(
                                onClick = { AppPrefs.updateToolbarLayout(layout.moved(button, -1)) },
                                modifier = Modifier.size(32.dp),
                                enabled = index > 0,
                            ) { Icon(Icons.Default.KeyboardArrowUp, Strings.get("reader.move.up")) } }
                            // Passes +1 to move one place later. With 5 rows, only index 4 equals
                            // lastIndex, so only the bottom row has this button disabled.
                            IconTip(Strings.get("help.tip.moveDown")) { IconButton(
                                onClick = { AppPrefs.updateToolbarLayout(layout.moved(button, 1)) },
                                modifier = Modifier.size(32.dp),
                                enabled = index < layout.order.lastIndex,
                            ) { Icon(Icons.Default.KeyboardArrowDown, Strings.get("reader.move.down")) } }
                            // The Switch shows membership in layout.enabled, and a change toggles
                            // only that membership. A hidden button keeps its row and its place in
                            // order, so it can still be moved while it is off.
                            Switch(
                                checked = enabled,
                                onCheckedChange = { AppPrefs.updateToolbarLayout(layout.toggled(button)) },
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                }
            }
        },
    )
}

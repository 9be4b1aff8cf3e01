/*
 * Builds two settings sections straight from enum entries and stored preferences.
 * CitationKeySettings lists every CitationKeyForm with a live preview and writes through
 * CitationKeyForm.choose. CitationStyleSettings lists every CitationStyle, followed by the
 * Markdown key toggle, the copy format choices and the paragraph link toggle, all read from and
 * written to CitationStylePreference. No selection is held locally: each row compares its entry
 * with the stored value while composing, so what shows as selected reflects the preference at the
 * last composition.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.bradania.desktop.cite.CitationKeyForm
import com.bradania.desktop.cite.CitationStylePreference
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.mendeley.export.CopyFormat

/**
 * The Settings → Citation section: how the short citation key renders.
 * Each choice previews [CitationKeyForm.wrap] applied to an example key.
 */
@Composable
fun CitationKeySettings() {
    // The heading is followed by the options in their own column.
    SectionTitle(Strings.get("cite.settings.section"))
    // Unlike the style and copy-format lists, this column has no selectableGroup and the rows use
    // clickable rather than selectable, so the options are not grouped as radio choices for
    // accessibility.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // One row per enum entry, in declaration order; adding a CitationKeyForm entry adds a row
        // and needs a string for its labelKey.
        for (form in CitationKeyForm.entries) {
            // clickable precedes padding, so the vertical padding is part of the click area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { CitationKeyForm.choose(form) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the row and the button call choose, so a click on either selects the form;
                // the button's own handler makes it a separate click target from the row.
                RadioButton(
                    selected = CitationKeyForm.current == form,
                    onClick = { CitationKeyForm.choose(form) },
                )
                // The weight gives the text column whatever width the radio button leaves, so long
                // labels wrap inside the row.
                Column(Modifier.weight(1f)) {
                    // Previews the form by wrapping the fixed example key, in monospace so bracket
                    // and sign characters line up.
                    Text(
                        form.wrap(EXAMPLE_KEY),
                        style = MaterialTheme.typography.bodyLarge,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The preview above comes from wrap and is not translated; only this
                    // description goes through Strings.
                    Text(
                        Strings.get(form.labelKey),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // The footer sits inside the same column, after every form row.
        Text(
            Strings.get("cite.settings.footer"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The Settings → Citations section: which in-text citation style is used,
 * plus the Markdown key, copy format and paragraph link options.
 */
@Composable
fun CitationStyleSettings() {
    SectionTitle(Strings.get("cite.style.section"))
    // selectableGroup marks the rows as one radio group for accessibility, and the selectable rows
    // below join it.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Rows follow CitationStyle's declaration order.
        for (style in CitationStyle.entries) {
            // Read per entry so that exactly one row shows selected when the preference matches an
            // entry, and none when it matches none.
            val selected = CitationStylePreference.current == style
            // As with the key forms, selectable precedes padding, so the padding is clickable too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected, role = Role.RadioButton) {
                        // The preference decides selection, so clicking the style that is already
                        // chosen calls choose again with the same value.
                        CitationStylePreference.choose(style)
                    }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the Row's selectable handles clicks and the row and button
                // announce as one radio option; a second handler here would split them into two
                // targets.
                RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(14.dp))
                Column(Modifier.weight(1f)) {
                    // The style name and example come from the enum itself, not from Strings,
                    // unlike the key form and copy format labels.
                    Text(style.displayName, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        style.example,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // The Markdown key toggle sits between the style list and the copy format choices; it has
        // no detail line.
        ToggleRow(
            label = Strings.get("cite.style.keepKeys"),
            detail = null,
            checked = CitationStylePreference.keepKeysInMarkdown,
            onChecked = CitationStylePreference::chooseKeepKeysInMarkdown,
        )
        // The copy format choices are drawn inside this column and bring their own heading and
        // selectableGroup column.
        CopyFormatChoices()
        ToggleRow(
            label = Strings.get("cite.paragraphLinks"),
            detail = Strings.get("cite.paragraphLinks.detail"),
            checked = CitationStylePreference.addsParagraphLinks,
            onChecked = CitationStylePreference::chooseAddsParagraphLinks,
        )
        // This footer closes the whole citations section, below both toggles.
        Text(
            Strings.get("cite.style.footer"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Radio choices for the copy format, each with its label and an example.
 */
@Composable
private fun CopyFormatChoices() {
    // The top padding separates the copy format heading from the toggle above it.
    Text(
        Strings.get("cite.copyFormat"),
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 8.dp),
    )
    // A radio group of its own, nested inside the style section's group column.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One row per CopyFormat entry, in declaration order.
        for (format in CopyFormat.entries) {
            // Selection follows the stored copy format, so a click updates the preference and the
            // radio state follows from it rather than from local state.
            val selected = CitationStylePreference.copyFormat == format
            // The row is the radio target, so clicking anywhere on it, padding included, chooses
            // the format.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected, role = Role.RadioButton) {
                        // Writing goes through the preference; nothing else here changes which
                        // format is selected.
                        CitationStylePreference.chooseCopyFormat(format)
                    }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null here as in the style list, so the selectable row is the only
                // click handler and the row and button read as one option.
                RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(14.dp))
                Column(Modifier.weight(1f)) {
                    // The label is looked up through labelKey, while the example under it is shown
                    // as the enum holds it.
                    Text(Strings.get(format.labelKey), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        format.example,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        // The rich example uses the default font; the others are monospace.
                        fontFamily = if (format == CopyFormat.RICH) null else FontFamily.Monospace,
                    )
                }
            }
        }
        // The footer string takes a format argument, so a percent sign passed in this way shows
        // literally rather than being read as a format directive.
        Text(
            // The footer's format argument is a literal percent sign.
            Strings.get("cite.copyFormat.footer", "%"),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The label lookup key is built from the format's id, so every CopyFormat id needs a matching
 * cite.copyFormat.<id> string; renaming an id breaks its label.
 */
val CopyFormat.labelKey: String get() = "cite.copyFormat.$id"

/**
 * Shown only as sample text in the key-form previews; it is never stored.
 */
private const val EXAMPLE_KEY = "devlin2019bert"

/*
 * Renders two citation settings sections, each a titled column of radio rows built from an enum's
 * entries and closed by a footer text. Each row reads the current choice from a preference holder
 * and writes a new one through that holder's choose method, so these composables keep no selection
 * state of their own. The key section previews every form by wrapping a fixed sample key. The
 * style section shows each style's name and example, then adds a toggle for keeping keys in
 * Markdown.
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
import com.bradania.mendeley.cite.styles.CitationStyle

/**
 * The citation-key settings block: one option per [CitationKeyForm], each previewed with
 * a sample key and its label. Choosing an option stores it via [CitationKeyForm.choose].
 */
@Composable
fun CitationKeySettings() {
  SectionTitle(Strings.get("cite.settings.section"))

  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // Rows follow the enum's declaration order, and a row shows as selected only when its entry
    // equals CitationKeyForm.current.
    for (form in CitationKeyForm.entries) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .clickable { CitationKeyForm.choose(form) }
          .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The row's clickable and the radio's own onClick both call choose, so a tap on either
        // selects the same form, and tapping the form already chosen calls choose again.
        RadioButton(
          selected = CitationKeyForm.current == form,
          onClick  = { CitationKeyForm.choose(form) },
        )
        // Weight 1f gives the two text lines all the width left after the radio button.
        Column(modifier = Modifier.weight(1f)) {
          // The preview is whatever form.wrap returns for the sample key, set in monospace so the
          // key's characters line up.
          Text(
            text       = form.wrap(EXAMPLE_KEY),
            style      = MaterialTheme.typography.bodyLarge,
            fontFamily = FontFamily.Monospace,
          )
          Text(
            text  = Strings.get(form.labelKey),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }

    Text(
      text  = Strings.get("cite.settings.footer"),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/**
 * The citation-display style block: one selectable option per [CitationStyle] with its
 * example, followed by the keep-keys-in-Markdown toggle.
 */
@Composable
fun CitationStyleSettings() {
  SectionTitle(Strings.get("cite.style.section"))

  // selectableGroup gathers the rows below into one group for accessibility, which matches the
  // Role.RadioButton set on each row.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .selectableGroup(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    for (style in CitationStyle.entries) {
      // Computed once per row, so the row's selectable state and its radio button always read the
      // same value.
      val selected = CitationStylePreference.current == style
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .selectable(
            selected = selected,
            onClick = { CitationStylePreference.choose(style) },
            role = Role.RadioButton,
          )
          .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The whole row handles selection, so the radio button itself takes no clicks.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(14.dp))
        Column(modifier = Modifier.weight(1f)) {
          Text(text = style.displayName, style = MaterialTheme.typography.bodyLarge)
          Text(
            text  = style.example,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }

    // The toggle takes its checked state from keepKeysInMarkdown and passes each change straight
    // to chooseKeepKeysInMarkdown. No description is passed.
    ToggleRow(
      label    = Strings.get("cite.style.keepKeys"),
      desc     = null,
      checked  = CitationStylePreference.keepKeysInMarkdown,
      onChange = CitationStylePreference::chooseKeepKeysInMarkdown,
    )

    Text(
      text  = Strings.get("cite.style.footer"),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/** A sample citation key for the options' preview rendering. */
private const val EXAMPLE_KEY = "devlin2019bert"

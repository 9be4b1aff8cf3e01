/*
 * Renders the settings section where the user picks the target language for reading translation,
 * or turns it off. TranslationTargetSection seeds a remembered local code from
 * TranslationTarget.selected. Each choice is written through
 * AppPrefs.updateReadingTranslationTarget and then copied into that local code, which recomposes
 * the radio rows. TargetRow draws one clickable row with a radio button and text. A language row
 * is enabled only when its route is on-device, and its detail line names the route that would be
 * used.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.ui.AppPrefs

/**
 * The reading translation target section: an "off" entry plus one
 * radio row per offered target language.
 */
@Composable
fun TranslationTargetSection() {
    // Seeded once from the current selection and kept across recompositions; null means "off". The
    // radio rows read this local copy, so a choice shows at once.
    var code by remember { mutableStateOf(TranslationTarget.selected?.code) }
    // Persists first, then updates the local copy, so the checked row always matches what was
    // stored.
    fun choose(to: String) {
        AppPrefs.updateReadingTranslationTarget(to)
        code = to
    }
    // The title comes first, so the "off" row always sits above the language rows, and the footer
    // below them.
    SectionTitle(Strings["reading.translation.target.title"])
    // "Off" stores an empty target and clears the selection.
    TargetRow(
        title = Strings["reading.translation.target.off"],
        selected = code == null,
        enabled = true,
        detail = null,
        onSelect = {
            AppPrefs.updateReadingTranslationTarget("")
            code = null
        },
    )
    // Only on-device targets can be selected; the others are shown disabled.
    TranslationTarget.choices().forEach { (lang, route) ->
        val available = route == TranslationTarget.Route.ON_DEVICE
        // A stored code that is not among the choices leaves no row checked, not even "off".
        TargetRow(
            title = lang.displayName(),
            selected = lang.code == code,
            enabled = available,
            detail = Strings[
                if (!available) "reading.translation.route.unavailable"
                else if (OwnKey.live?.activeEngine() == AIEngine.OWN_KEY) "reader.translationExport.by.ownKey"
                else "reading.translation.route.on_device"
            ],
            onSelect = { choose(lang.code) },
        )
    }
    // The footer closes the section after every language row, in the small body style and the
    // on-surface-variant colour so it reads as secondary to the options.
    Text(
        text = Strings["reading.translation.target.footer"],
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp),
    )
}

/**
 * One option row: the full-width row is the click target, with 8 dp between the radio button and
 * the text. When enabled is false, clickable ignores taps on the row.
 */
@Composable
private fun TargetRow(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    detail: String?,
    onSelect: () -> Unit,
) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = enabled, onClick = onSelect)
        .padding(vertical = 2.dp),
) {
    // The button and the whole row share onSelect and enabled, so a disabled target ignores taps
    // on either.
    RadioButton(selected = selected, onClick = onSelect, enabled = enabled)
    // detail is null only for the "off" row; language rows always pass a route line.
    RowText(title, detail)
}

package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.PaperCardSidecar
import com.bradania.mendeley.translation.TranslationTargetLanguage

@Composable
private fun CardTranslationRow(
    translation: CardTranslation,
    card: PaperCardSidecar.SidecarCard,
    language: TranslationTargetLanguage,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the switch to the row's end.
            Text(
                Strings.get("ai.cards.translate.toggle", language.displayName()),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Keyed on all three inputs so Switch keeps one lambda across recompositions but never
            // toggles with a stale translation, card or language.
            val onToggle = remember(translation, card, language) {
                { checked: Boolean -> toggleCardTranslation(translation, card, language, checked) }
            }
            Switch(checked = translation.shown, onCheckedChange = onToggle)
        }
        // Busy takes precedence: while a request runs only the spinner shows, and a failure note
        // appears only while the translation is switched on.
        if (translation.busy) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Note(Strings.get("ai.cards.translate.busy"))
            }
        } else if (translation.failed && translation.shown) {
            // Provider-specific message when one is known, generic failure otherwise.
            Note(
                Strings.get(
                    translation.providerFailure?.let { OwnKeyMessages.key(it) }
                        ?: "ai.cards.translate.failed"
                )
            )
        }
        // Depends on the toggle alone, so the footer also shows while loading and after a failure.
        if (translation.shown) {
            Note(Strings.get("ai.cards.translate.footer"))
        }
    }
}

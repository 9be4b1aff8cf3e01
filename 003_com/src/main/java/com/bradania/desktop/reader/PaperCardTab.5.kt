package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.OwnKeyMessages
import com.bradania.desktop.ai.OwnKeyRunNote
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.translation.shared
import com.bradania.desktop.ui.TranslationModelSection
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.PaperCardMaker
import com.bradania.mendeley.translation.TranslationModelDownload

@Composable
private fun MakeCard(maker: PaperCardMaker, label: String, explain: Boolean, onMake: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // O estado é lido uma vez e também decide se o botão fica ativo.
        val status = DesktopOnDeviceAI.status()
        // Only NEEDS_MODEL gets an extra section here; every other non-ready status shows nothing,
        // only a disabled button.
        when (status) {
            OnDeviceAI.Status.NEEDS_MODEL ->
                TranslationModelSection(TranslationModelDownload.shared)
            else -> Unit
        }
        // Nota explicativa, só quando pedida.
        if (explain) {
            Row(verticalAlignment = Alignment.Top) {
                // The icon has no content description because the note beside it carries the text.
                Icon(
                    imageVector = Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp).size(14.dp)
                )
                Note(Strings.get("ai.cards.view.explain"), Modifier.padding(start = 6.dp))
            }
            OwnKeyRunNote(chars = 2000)
        }
        when (maker.phase) {
            PaperCardMaker.Phase.MAKING -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Note(Strings.get("ai.cards.view.making"))
            }
            PaperCardMaker.Phase.IDLE, PaperCardMaker.Phase.FAILED -> {
                // FAILED shows the same button as IDLE so the card can be retried, with the reason
                // shown below it.
                Button(
                    onClick = onMake,
                    enabled = status == OnDeviceAI.Status.READY
                ) { Text(label) }
                if (maker.phase == PaperCardMaker.Phase.FAILED) {
                    // Recusa e falha do provedor têm chave própria; o resto
                    // cai na mensagem genérica.
                    val key = when {
                        // Refusal is checked first, so it wins even when a provider failure is
                        // also set; with neither, the generic failure text is used.
                        maker.refused -> "ai.ownKey.error.refused"
                        else -> maker.providerFailure?.let { OwnKeyMessages.key(it) } ?: "ai.cards.view.failed"
                    }
                    Note(Strings.get(key))
                }
            }
        }
    }
}

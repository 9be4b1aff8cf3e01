package com.bradania.desktop.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import com.bradania.mendeley.translation.TranslationTarget

@Composable
internal fun rememberTranslationExportOffered(state: ReaderState): Boolean {
    // No active translation target means nothing to export, so the item stays hidden.
    val target = TranslationTarget.translating?.code
    val document = state.document
    val painted = state.translationPaintMade
    val paintedCount = painted?.translation?.snapshotForShare()?.size ?: 0
    val liveCount = state.readingTranslationLive?.state?.snapshotForShare()?.size ?: 0
    // The check reruns when the document, the target language, the number of painted or live
    // translation entries, or the paper file changes. Counts stand in as cheap keys, so adding a
    // translation re-evaluates the offer.
    val offered by produceState(false, document, target, paintedCount, liveCount, state.paper.file) {
        // A failed check counts as not offered.
        value = if (document == null || target == null) false
        else runCatching { ReaderTranslationExport.offered(state, target) }.getOrDefault(false)
    }
    return offered
}

@Composable
internal fun TranslationExportMenuItem(
    state: ReaderState,
    offered: Boolean,
    close: () -> Unit,
) {
    if (!offered) return
    DropdownMenuItem(
        text = { Text(com.bradania.desktop.strings.CommonString.exportTranslation.text) },
        enabled = state.handOff.busy == null,
        onClick = { close(); ReaderTranslationExport.export(state) },
        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
    )
}

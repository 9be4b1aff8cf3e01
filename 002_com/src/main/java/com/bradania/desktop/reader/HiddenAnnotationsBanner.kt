package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

/**
 * While some annotation kinds are hidden, a small banner says so; its button shows them all again.
 * Nothing shows while everything is visible.
 */
@Composable
fun HiddenAnnotationsBanner(state: ReaderState, modifier: Modifier = Modifier) {
    if (!state.hiddenBannerShown) return
    Surface(
        modifier = modifier.padding(top = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 2.dp,
        shadowElevation = 4.dp,
    ) {
        Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                Strings.get("reader.annotations.hidden"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            TextButton(onClick = { state.showHiddenFromBanner() }) { Text(Strings.get("reader.annotations.show")) }
        }
    }
}

/*
 * Turns the watch's current line into one localized message, with a failure's reason looked up
 * first and set inside the failed message, then draws it as small two-line text.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.watch.WatchFolder
import com.bradania.desktop.watch.WatchFolderEngine

/**
 * One status line of what the watched folder last did, in the error colour when it failed.
 * Shows nothing when there is no watch or no line.
 */
@Composable
fun WatchFolderLine(watch: WatchFolder?, modifier: Modifier = Modifier) {
    // With no watch or no line the function returns before calling Text, so it emits nothing and
    // takes no space.
    val line = watch?.line ?: return
    val red = line is WatchFolder.Line.Failed
    // This when has no else branch, so every new Line variant needs its own branch here before
    // this compiles.
    val text = when (line) {
        is WatchFolder.Line.Importing -> Strings.get("watch.line.importing", line.name)
        is WatchFolder.Line.Imported -> Strings.get("watch.line.imported", line.count)
        is WatchFolder.Line.Renamed -> Strings.get("watch.line.renamed", line.count)
        is WatchFolder.Line.Failed -> Strings.get(
            "watch.line.failed",
            Strings.get(line.failure.reasonKey())
        )
    }
    // Longer text, such as a long imported name, is cut after two lines with an ellipsis.
    Text(
        text,
        color = if (red) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
    )
}

/**
 * Adding a Failure value needs a matching key here, because this when also has no else branch.
 */
private fun WatchFolderEngine.Failure.reasonKey(): String = when (this) {
    WatchFolderEngine.Failure.OFFLINE -> "watch.reason.offline"
    WatchFolderEngine.Failure.SIGN_IN -> "watch.reason.signIn"
    WatchFolderEngine.Failure.REFUSED -> "watch.reason.refused"
    WatchFolderEngine.Failure.UNREADABLE -> "watch.reason.unreadable"
}

/*
 * Renders a one-row banner for the workspace's unsupported file: the message fills the width left
 * beside an open-in-app button and a close button that hands dismissal to the workspace.
 */
package com.bradania.desktop.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.workspace.Workspace

/**
 * The dismissable notice shown for the workspace's unsupported file, with a button to open it
 * in another application. Shows nothing when there is no such file.
 */
@Composable
fun UnsupportedFileNotice(workspace: Workspace) {
    // The early return emits nothing while unsupported is null, and reading it once lets the whole
    // row use the same file.
    val unsupported = workspace.unsupported ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message only the leftover width, so both buttons stay visible, and
        // long text is cut to three lines with an ellipsis.
        Text(
            Strings.get("companion.unsupported", unsupported.name),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        OpenInAppButton(unsupported, "companion.openInApp")
        // Passed as a method reference, so the workspace decides what dismissing does.
        TextButton(onClick = workspace::dismissUnsupported) { Text(Strings.get("common.close")) }
    }
}

package com.bradania.desktop.ui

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

// Draws a single workspace notice line with its message and a dismiss button.
@Composable
fun WorkspaceNoticeLine(workspace: Workspace, notice: Workspace.Notice) {
    // This `when` is used as a value, so it must cover every Notice; a new constant will not
    // compile until it is given a string key here.
    val text = when (notice) {
        Workspace.Notice.LINKED_FOUND -> Strings["linked.locate.found"]
        Workspace.Notice.LINKED_FOUND_OTHERS -> Strings["linked.locate.done"]
        Workspace.Notice.LINKED_ONE -> Strings["linked.locate.one"]
        Workspace.Notice.SOURCE_MISSING -> Strings["outline.source.missing"]
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes only the width left beside the button, so the button stays
        // visible; longer messages are cut after two lines with an ellipsis.
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = workspace::dismissNotice) { Text(Strings["results.close"]) }
    }
}

/*
 * Compose icon buttons for a workspace pane header and for the split-direction preference. Each
 * button passes its click to Workspace or AppPrefs. Each icon takes the theme's primary color
 * while its state is on (twin link, split, or a preference other than AUTO), and otherwise the
 * inherited content color. The buttons keep no state of their own and read what they show at
 * recomposition.
 */
package com.bradania.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.tooltipLabel
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ui.AppPrefs

@Composable
internal fun paneHeaderTwinLinkButton(workspace: Workspace, label: String, linked: Boolean) {
    IconButton(
        onClick = { workspace.toggleTwinPageLink() },
    ) {
        Icon(
            Icons.Outlined.Link,
            label,
            tint =
                if (linked) {
                    MaterialTheme.colorScheme.primary
                } else {
                    LocalContentColor.current
                },
        )
    }
}

@Composable
internal fun paneHeaderSplitButton(workspace: Workspace, side: Workspace.Side, title: String) {
    IconButton(
        onClick = { workspace.toggleSplit(side) },
    ) {
        Icon(
            Icons.Outlined.VerticalSplit,
            title,
            tint =
                if (workspace.isSplit) {
                    MaterialTheme.colorScheme.primary
                } else {
                    LocalContentColor.current
                },
        )
    }
}

@Composable
internal fun paneHeaderCloseButton(workspace: Workspace, side: Workspace.Side) {
    IconButton(
        onClick = { workspace.close(side) },
    ) {
        Icon(Icons.Outlined.Close, "Close pane")
    }
}

/** Sets the tooltip label of the split direction button. */
private fun SemanticsPropertyReceiver.splitDirectionSemantics(title: String, choice: String) {
    tooltipLabel = "$title ($choice)"
}

@Composable
private fun splitDirectionPreferenceButton(
    current: SplitPreference,
    effective: SplitDirection,
    title: String,
    buttonLabel: String,
) {
    IconButton(
        onClick = {
            AppPrefs.updateSplitPreference(current.next())
            HintCenter.featureUsed(HintId.SPLIT_ARRANGEMENT)
        },
    ) {
        val tooltip = "$title: $buttonLabel"
        Icon(
            if (effective == SplitDirection.STACKED) SplitStackedIcon else SplitSideBySideIcon,
            tooltip,
            tint =
                if (current != SplitPreference.AUTO) {
                    MaterialTheme.colorScheme.primary
                } else {
                    LocalContentColor.current
                },
        )
    }
}

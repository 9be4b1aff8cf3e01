package com.bradania.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ui.AppPrefs

/**
 * Button for one split direction, wrapped in an [IconTip] titled with the split
 * setting. The glyph is tinted with the accent when that direction is the
 * current preference.
 */
@Composable
private fun SplitDirectionButton(direction: SplitDirection) {
    val preference = AppPrefs.splitPreference
    val title = Strings.get("workspace.split.title")
    val choice = Strings.get(splitPreferenceKey(preference))
    // Offer the split-arrangement hint when the stacked button first appears.
    if (direction == SplitDirection.STACKED) {
        // Only the stacked button offers the hint, so a pair of buttons offers it once; the Unit
        // key limits this to when the button enters composition.
        LaunchedEffect(Unit) { HintCenter.offer(HintId.SPLIT_ARRANGEMENT) }
    }
    IconTip(
        title,
        modifier = Modifier
            .hintAnchor(HintId.SPLIT_ARRANGEMENT)
            .semantics {
                role = Role.Button
                contentDescription = title
                // The read-back value — the chosen arrangement — so a screen
                // reader knows which arrangement is currently selected, not just
                // what the button is.
                stateDescription = choice
            },
    ) {
        // AUTO maps to neither direction, so under AUTO neither button shows the accent tint.
        val isSelected = preference == when (direction) {
            SplitDirection.SIDE_BY_SIDE -> SplitPreference.SIDE_BY_SIDE
            SplitDirection.STACKED -> SplitPreference.STACKED
        }
        Box(
            modifier = Modifier
                .size(AppLinearSize.CompactButton)
                .pointerHoverIcon(pointingHandIcon(), overrideDescendants = true)
                .clickable {
                    AppPrefs.setSplitPreference(
                        when (direction) {
                            SplitDirection.SIDE_BY_SIDE -> SplitPreference.SIDE_BY_SIDE
                            SplitDirection.STACKED -> SplitPreference.STACKED
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = when (direction) {
                    SplitDirection.SIDE_BY_SIDE -> SplitSideBySideIcon
                    SplitDirection.STACKED -> SplitStackedIcon
                },
                contentDescription = null,
                modifier = Modifier.size(AppLinearSize.IconTileGlyph),
                tint = if (isSelected) LocalAccent.current.let { palette -> palette.textOnAccent } else LocalContentColor.current,
            )
        }
    }
}

/**
 * The when is exhaustive, so a new SplitPreference value will not compile until it has a string
 * key.
 */
fun splitPreferenceKey(preference: SplitPreference): String = when (preference) {
    SplitPreference.AUTO -> "workspace.split.auto"
    SplitPreference.SIDE_BY_SIDE -> "workspace.split.sideBySide"
    SplitPreference.STACKED -> "workspace.split.stacked"
}

private fun splitIcon(name: String, stacked: Boolean): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Frame.
            moveTo(4f, 5f)
            lineTo(20f, 5f)
            lineTo(20f, 19f)
            lineTo(4f, 19f)
            close()
            if (stacked) {
                // Horizontal separator through the centre.
                moveTo(4f, 12f)
                lineTo(20f, 12f)
            } else {
                // Vertical separator through the centre.
                moveTo(12f, 5f)
                lineTo(12f, 19f)
            }
        }
    }.build()

/**
 * Built on first use and then reused by every button.
 */
val SplitSideBySideIcon: ImageVector by lazy { splitIcon("", stacked = false) }

val SplitStackedIcon: ImageVector by lazy { splitIcon("", stacked = true) }

/**
 * Pane title for the split view. For a mirrored workspace the paper title is
 * followed by the pane's on-screen position: top/bottom when stacked,
 * left/right otherwise, with left and right swapped under RTL.
 */
private fun paneTitle(
    workspace: Workspace,
    paper: OpenPaper,
    side: Workspace.Side,
    direction: SplitDirection,
    rtl: Boolean,
): String {
    // A non-mirrored workspace shows the bare paper title with no position suffix.
    if (!workspace.isMirror) return paper.title
    val canonicalFirst = workspace.isFirstOnScreen(side)
    val label = if (direction == SplitDirection.STACKED) {
        // Vertical order does not change under RTL, so stacked labels ignore the rtl flag.
        if (canonicalFirst) Strings.get("reader.pane.top") else Strings.get("reader.pane.bottom")
    } else {
        // Left/right comes from the first pane's slot flipped under RTL: LTR first gives left, RTL
        // first gives right, and RTL second gives left.
        val showingLeft = canonicalFirst != rtl
        if (showingLeft) Strings.get("reader.pane.left") else Strings.get("reader.pane.right")
    }
    return "${paper.title} · $label"
}

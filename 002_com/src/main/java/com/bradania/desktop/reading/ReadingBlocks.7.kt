package com.bradania.desktop.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.help.HintId

/**
 * Pin toggle for a figure caption.
 */
@Composable
private fun FigurePinButton(state: ReaderState, captionId: String, modifier: Modifier) {
    val pinned = state.figureSlot.pinnedId == captionId
    val label = Strings.get("figureSlot.pin")
    // In reading mode, offer the figures hint when the button first appears.
    LaunchedEffect(Unit) {
        // The mode is read only once, when the effect first runs, because the Unit key never
        // changes; switching to reading mode later does not offer the hint again.
        if (state.mode == ReaderState.Mode.READING) {
            HintCenter.offer(HintId.READING_MODE_FIGURES)
        }
    }
    // The anchor uses the same HintId as the offer, so the figures hint points at this button.
    IconTip(
        label,
        modifier = modifier.hintAnchor(HintId.READING_MODE_FIGURES)
    ) {
        val tint = if (pinned) ReaderColors.Cyan else ReaderColors.TextDim
        // The click acts on the pinned value from the last composition: it unpins if this caption
        // is pinned, otherwise it pins it.
        IconButton(
            icon = if (pinned) AppIcon.Pin else AppIcon.PinOff,
            contentDescription = label,
            size = 18.dp,
            tint = tint,
            variant = IconButtonVariant.Tool,
            onClick = { if (pinned) state.unpin() else state.pin(captionId) },
            modifier = Modifier.micro().hint(label),
        )
    }
}

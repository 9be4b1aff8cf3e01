package com.bradania.desktop.ui.help

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyBindings

/** How long the pointer must rest on an icon before its label appears. */
const val TIP_DELAY_MILLIS = 600

/**
 * Semantics property carrying an icon button's tooltip label (as
 * `"Label (shortcut)"` when a shortcut is bound).
 */
internal val TooltipLabel = SemanticsPropertyKey<String>("TooltipLabel")

/**
 * Delegates to [TooltipLabel], so a semantics block can set the label by plain assignment.
 */
internal var SemanticsPropertyReceiver.tooltipLabel by TooltipLabel

/**
 * The shortcut chord (e.g. `⌃⇧S`) bound to [action] in the current key bindings,
 * or null when it has none.
 */
internal fun shortcutText(action: KeyAction?): String? =
    action?.let { KeyBindings.current.shownChordsOf(it).firstOrNull()?.text() }

/**
 * A consistently-styled label for an icon-only control.
 *
 * Wraps the icon in a [TooltipArea] with an explicit [TIP_DELAY_MILLIS] delay.
 * When [action] has a bound chord, the bubble shows its label and a hint of the
 * shortcut.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun IconTip(label: String, action: KeyAction? = null, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Computed once so the bubble and the semantics label show the same chord. Null when no action
    // is given or it has no chord, and only the first shown chord is used.
    val keys = shortcutText(action)
    // The semantics label repeats the bubble text, e.g. "Save (⌃S)", so it can be read without
    // hovering.
    TooltipArea(
        tooltip = { TipBubble(label, keys) },
        modifier = modifier.semantics { tooltipLabel = if (keys == null) label else "$label ($keys)" },
        delayMillis = TIP_DELAY_MILLIS,
        // Show the bubble offset from the cursor point.
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(12.dp, 18.dp)),
        content = content,
    )
}

/** Bubble look used by [IconTip]. */
@Composable
fun TipBubble(label: String, keys: String? = null) {
    Surface(shape = MaterialTheme.shapes.small, tonalElevation = 4.dp, shadowElevation = 4.dp) {
        // The width cap makes long labels wrap rather than widen the bubble.
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp).widthIn(max = 360.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            // With no chord this Text is left out, so spacedBy adds no trailing gap.
            if (keys != null) Text(keys, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

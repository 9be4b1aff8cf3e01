package com.bradania.desktop.reader

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.desktop.ui.ReorderGrip
import com.bradania.desktop.ui.StripReorder
import com.bradania.desktop.ui.StripReorderRule
import com.bradania.mendeley.reader.ReorderInput
import com.bradania.mendeley.reader.ReorderTarget
import com.bradania.mendeley.reader.ReorderUsage
import com.bradania.mendeley.ui.AppPrefs
import kotlin.math.roundToInt

/**
 * Lays out the reader sections side by side in [order]: the non-main sections take their
 * own width, the main section fills what is left, and a one-pixel divider sits in each gap.
 */
@Composable
fun ReaderSectionsRow(
    order: List<ReaderSection>,
    reorder: StripReorder<ReaderSection>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The policy is rebuilt only when order, controller or direction change.
    val policy = remember(order, reorder, rtl) { MeasurePolicy { measurables, constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Children are matched by layoutId; a section in order with no child is skipped, and the
        // others are placed in order.
        val sections = measurables.filter { it.layoutId is ReaderSection }.associateBy { it.layoutId as ReaderSection }
        val dividers = measurables.filter { it.layoutId == SectionDivider }
        val shown = order.filter { it in sections }
        val gap = 1.dp.roundToPx()
        // Number of gaps between shown sections; zero when none or one is shown.
        val buttons = (shown.size - 1).coerceAtLeast(0)

        val placeables = HashMap<ReaderSection, Placeable>()
        // Non-main sections are measured first at their own width with the full height. MAIN is
        // measured last so it gets the remainder.
        shown.filter { it != ReaderSection.MAIN }
            .forEach { placeables[it] = sections.getValue(it).measure(Constraints(maxWidth = width, minHeight = height, maxHeight = height)) }
        val fixed = placeables.values.sumOf { it.width }
        // Clamp to zero: the fixed sections and dividers can exceed `width`.
        val mainWidth = (width - fixed - buttons * gap).coerceAtLeast(0)
        sections[ReaderSection.MAIN]?.let { placeables[ReaderSection.MAIN] = it.measure(Constraints.fixed(mainWidth, height)) }

        // getValue holds because every shown section got a placeable above, MAIN included when
        // present.
        val widths = shown.map { placeables.getValue(it).width }
        // Recorded every measure pass so the reorder controller sees the widths and gap of the
        // current layout, mirrored for RTL.
        reorder.record(shown, widths, gap, width, rtl)
        // Starts without any drag offset, e.g. widths 200, 600, 150 with gap 1 give 0, 201, 802.
        val natural = StripReorderRule.starts(widths, gap)
        // One divider per gap; they are only placed while no section is lifted.
        val visibleDividers = dividers.take((shown.size - 1).coerceAtLeast(0)).map { it.measure(Constraints.fixed(gap, height)) }

        layout(width, height) {
            val lifted = reorder.lifted // read at placement time
            shown.forEachIndexed { i, s ->
                val p = placeables.getValue(s)
                val offset = reorder.offset(s)
                val shift = if (rtl) -offset else offset // offsets keep their finger direction; RTL mirrors only positions
                // In RTL a section's natural start is mirrored against the row width; the drag
                // shift is applied after mirroring. Lifted section gets zIndex 1 so it draws over
                // its neighbours.
                p.place((if (rtl) width - natural[i] - p.width else natural[i]) + shift.roundToInt(), 0, zIndex = if (lifted == s) 1f else 0f)
            }
            if (lifted == null) visibleDividers.forEachIndexed { i, d ->
                // A divider sits right after section i; in RTL the gap is mirrored.
                val right = natural[i] + widths[i]
                // Example: width 1000, section 0 of width 200 puts the divider at 200, or at 799
                // in RTL.
                d.place(if (rtl) width - right - gap else right, 0)
            }
        }
    } }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/** Grip on a reader section: drag to reorder, a context entry to move the section to the
 * other side, and focusing the reader state.
 */
@Composable
fun BoxScope.SectionGrip(
    state: ReaderState,
    reorder: StripReorder<ReaderSection>,
    section: ReaderSection,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val what = if (section == ReaderSection.SIDEBAR) ReorderTarget.SIDEBAR else ReorderTarget.COLUMN
    ReorderGrip(
        ctl = reorder,
        item = section,
        false,
        contextItems = { how ->
            val onLeft = ReaderSectionOrder.onTheLeft(AppPrefs.readerSectionOrder, section, rtl)
            listOf(
                ContextMenuEntry(Strings[if (onLeft) "reader.reorder.moveRight" else "reader.reorder.moveLeft"]) {
                    val current = AppPrefs.readerSectionOrder
                    val next = ReaderSectionOrder.toOtherSide(current, section)
                    // Glide only the currently shown sections to their new slots.
                    reorder.glideTo(next.filter { it in reorder.shown })
                    // The glide starts before the stored order changes.
                    AppPrefs.updateReaderSectionOrder(next)
                    ReorderUsage.moved(what, how)
                },
            )
        },
        onDrop = { shown -> AppPrefs.updateReaderSectionOrder(ReaderSectionOrder.drop(AppPrefs.readerSectionOrder, shown, section)); ReorderUsage.moved(what, ReorderInput.DRAG) },
        onFocus = { state.requestFocus() },
    )
}

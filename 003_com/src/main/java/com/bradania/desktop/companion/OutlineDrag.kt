package com.bradania.desktop.companion

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.min

import com.bradania.desktop.reader.NoteSource

/**
 * Drag-to-move state for the blocks and sections of the note outline.
 *
 * Exactly one [Kind] drags at a time.
 */
@Stable
class OutlineDrag {
    enum class Kind { BLOCK, SECTION }

    private var pointerX = 0f
    /**
     * MAX_VALUE until the first move; refresh only runs after a move has replaced it.
     */
    private var listWidth = Float.MAX_VALUE
    private var listHeight = Float.MAX_VALUE

    var kind by mutableStateOf(Kind.BLOCK)
        private set

    /** The block or section being moved; null while idle. */
    var id by mutableStateOf<String?>(null)
        private set

    val active: Boolean get() = id != null

    /** The block id while a block drag is active; null otherwise. */
    val blockId: String? get() = if (kind == Kind.BLOCK) id else null

    /** The section id while a section drag is active; null otherwise. */
    val sectionId: String? get() = if (kind == Kind.SECTION) id else null

    /** Last pointer Y within the list viewport; null until the pointer moves. */
    var pointerY by mutableStateOf<Float?>(null)
        private set

    var target by mutableStateOf<Target?>(null)
        private set

    /** What the drag carries, for display while dragging. */
    var label = ""
        private set

    /** Pointer offset from the row's top edge at grab time. */
    var grab = 0f
        private set

    /**
     * Where a drop inserts. [lineY] is where the indicator line is drawn, in the same coordinates as the
     * pointer Y.
     */
    sealed interface Target {
        val lineY: Float

        /** Insert into section [sectionId] at block position [index]. */
        data class Into(val sectionId: String, val index: Int, override val lineY: Float) : Target

        /** Insert **before** [sectionId], or at the very end of the outline when it is null. */
        data class Before(val sectionId: String?, override val lineY: Float) : Target
    }

    fun start(blockId: String, label: String, grab: Float = 0f) = begin(Kind.BLOCK, blockId, label, grab)

    fun startSection(sectionId: String, label: String, grab: Float = 0f) =
        begin(Kind.SECTION, sectionId, label, grab)

    private fun begin(kind: Kind, id: String, label: String, grab: Float) {
        this.kind = kind
        this.id = id
        this.label = label
        this.grab = grab
        // Pointer and target from any earlier drag are cleared so refresh cannot reuse a stale
        // position.
        pointerY = null
        target = null
    }

    /**
     * Recompute the drop point for a pointer at ([x], [y]) and remember the position for [refresh].
     *
     * A pointer outside the list horizontally, or more than [OUTSIDE] past its top or bottom, clears the
     * target. No-op while idle.
     */
    fun moveTo(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        outline: NoteOutline,
        layout: LazyListLayoutInfo,
        folded: (String) -> Boolean = { false },
    ) {
        // While idle nothing is stored, so a later refresh also stays a no-op.
        val dragging = id ?: return
        pointerY = y
        pointerX = x
        listWidth = width
        listHeight = height
        // The horizontal bounds are strict, but vertically the pointer may stray OUTSIDE pixels so
        // drops at the list's edges still resolve while it scrolls.
        val inside = x >= 0f && x <= width && y >= -OUTSIDE && y <= height + OUTSIDE
        target = when {
            !inside -> null
            kind == Kind.BLOCK -> targetAt(y, outline, layout, folded)
            else -> sectionTargetAt(y, dragging, outline, layout)
        }
    }

    /**
     * Recompute the target from the layout **as it now is**, at the last known pointer position.
     *
     * No-op when idle or when the pointer has not yet moved.
     */
    fun refresh(
        outline: NoteOutline,
        layout: LazyListLayoutInfo,
        folded: (String) -> Boolean = { false },
    ) {
        val y = pointerY ?: return
        // Reuses the stored width and height, because the layout may have scrolled under a pointer
        // that has not moved.
        moveTo(pointerX, y, listWidth, listHeight, outline, layout, folded)
    }

    /** Finish and clear the drag. Returns the dragged id and its target; null when idle or without a target. */
    fun end(): Pair<String, Target>? {
        val who = id
        val where = target
        // Values are read before cancel clears them; the drag is cleared even when there is no
        // target.
        cancel()
        return if (who != null && where != null) who to where else null
    }

    fun cancel() {
        id = null
        pointerY = null
        target = null
    }

    companion object {
        /** Largest height of the zone at either list edge that scrolls while dragging; see [edgeScrollStep]. */
        const val EDGE = 48f

        /** Largest scroll step [edgeScrollStep] returns. */
        const val MAX_STEP = 28f

        /** How far past the list's top or bottom the pointer may go and still resolve a target. */
        const val OUTSIDE = 64f

        /**
         * Prefixes of the lazy list item keys; rows whose keys match none of them are ignored when
         * finding targets.
         */
        const val SECTION_KEY = "s:"
        const val EMPTY_KEY = "e:"
        const val BLOCK_KEY = "b:"

        /** Most lines a label keeps. */
        private const val LABEL_LINES = 3
        private const val LABEL_CHARS = 120

        fun label(block: NoteOutline.Block): String {
            // Quote and comment take precedence; the body is used only when both are null or
            // blank.
            val text = listOfNotNull(block.quote, block.comment).joinToString("\n").ifBlank { null }
            return text?.let(::label) ?: label(block.body)
        }

        /**
         * Up to [LABEL_LINES] non-blank, non-marker lines of [body], each trimmed and cut to [LABEL_CHARS]
         * characters.
         */
        fun label(body: String): String = body
            .lineSequence()
            .filter { it.isNotBlank() && !NoteSource.isMarkerLine(it) }
            .take(LABEL_LINES)
            .joinToString("\n") { it.trim().take(LABEL_CHARS) }

        /**
         * Map a pointer Y to an insertion slot, using the geometry the lazy list actually laid out.
         *
         * [folded] answers whether a section's blocks are collapsed; dropping on a folded section's header
         * appends to that section.
         */
        fun targetAt(
            y: Float,
            outline: NoteOutline,
            layout: LazyListLayoutInfo,
            folded: (String) -> Boolean = { false },
        ): Target.Into? {
            val items = outlineItems(layout)
            if (items.isEmpty()) return null
            // Shift item offsets by the viewport's start offset into the pointer's coordinates.
            val scroll = -layout.viewportStartOffset.toFloat()
            // Rows are half-open ranges, so a Y on a shared edge belongs to the lower row.
            val under = items.firstOrNull { y >= it.offset + scroll && y < it.offset + it.size + scroll }
            // A pointer in a gap or beyond the rows resolves to the first item when above it,
            // otherwise the last, so drags outside the rows still find a target.
            val hovered = under ?: if (y < items.first().offset + scroll) items.first() else items.last()
            val key = hovered.key as? String ?: return null
            val top = hovered.offset + scroll
            val bottom = top + hovered.size
            return when {
                key.startsWith(BLOCK_KEY) -> {
                    val blockId = key.removePrefix(BLOCK_KEY)
                    val section = outline.sectionOf(blockId) ?: return null
                    // A block id absent from its section yields null rather than a bad index.
                    val index = section.blocks.indexOfFirst { it.id == blockId }.takeIf { it >= 0 } ?: return null
                    // Below every row, or on the lower half of the row, counts as after the block.
                    if (under == null && y >= bottom || under != null && y >= top + hovered.size / 2f) {
                        Target.Into(section.id, index + 1, bottom)
                    } else {
                        Target.Into(section.id, index, top)
                    }
                }
                key.startsWith(SECTION_KEY) -> {
                    val section = outline.section(key.removePrefix(SECTION_KEY)) ?: return null
                    // Below every row, or on a folded section, appends; otherwise inserts at the section's top.
                    if ((under == null && y >= bottom) || folded(section.id)) {
                        Target.Into(section.id, section.blocks.size, bottom)
                    } else {
                        // Both branches draw the line at the header's bottom, just above where the
                        // block will appear.
                        Target.Into(section.id, 0, bottom)
                    }
                }
                key.startsWith(EMPTY_KEY) -> {
                    // An empty section's row: dropping lands inside it.
                    val section = outline.section(key.removePrefix(EMPTY_KEY)) ?: return null
                    Target.Into(section.id, 0, top)
                }
                else -> null
            }
        }

        /**
         * [targetAt]'s sibling for dragging a *section*: the gap nearest to [y] before one of the sections
         * [NoteOutline.sectionDropPlaces] allows, or the end of the outline when that is allowed and in sight.
         */
        fun sectionTargetAt(
            y: Float,
            sectionId: String,
            outline: NoteOutline,
            layout: LazyListLayoutInfo,
        ): Target.Before? {
            val items = outlineItems(layout)
            if (items.isEmpty()) return null
            // Same accounting as [targetAt].
            val scroll = -layout.viewportStartOffset.toFloat()

            // Only gaps above allowed section headers are candidates.
            val own = outline.sectionDropPlaces(sectionId)
            val candidates = buildList {
                items.forEach { item ->
                    val rowKey = item.key as? String ?: return@forEach
                    if (!rowKey.startsWith(SECTION_KEY)) return@forEach
                    val id = rowKey.removePrefix(SECTION_KEY)
                    // Each line sits at the header's top edge, so the indicator is drawn above the
                    // section it precedes.
                    if (id in own) add(Target.Before(id, item.offset + scroll))
                }
                // The end of the outline is only claimable when the last outline row is the list's last item
                // or something after it is already visible.
                val lastSection = items.last()
                // Without this check, a gap after the last visible section row could be offered as
                // the outline's end while more outline rows sit below the viewport.
                val reachesEnd = lastSection.index == layout.totalItemsCount - 1 ||
                    layout.visibleItemsInfo.any { it.index > lastSection.index }
                if (null in own && reachesEnd) add(
                    Target.Before(null, lastSection.offset + lastSection.size + scroll),
                )
            }
            // The nearest allowed gap wins; with no allowed gap in view the result is null and the
            // drop is cleared.
            return candidates.minByOrNull { abs(it.lineY - y) }
        }

        /**
         * Non-outline rows such as headers or footers drop out, so first and last refer only to
         * outline rows.
         */
        private fun outlineItems(layout: LazyListLayoutInfo) = layout.visibleItemsInfo.filter {
            val key = it.key as? String ?: return@filter false
            key.startsWith(BLOCK_KEY) || key.startsWith(SECTION_KEY) || key.startsWith(EMPTY_KEY)
        }

        /**
         * How far to scroll for a pointer at [y] in a list of [height]: negative near the top, positive near
         * the bottom, growing toward the edge up to [MAX_STEP]. The edge zone is [EDGE] high, or a quarter of
         * the list when that is smaller.
         */
        fun edgeScrollStep(y: Float, height: Float): Float {
            val zone = min(EDGE, height / 4f)
            // A list of zero or negative height has no edge zone, so it never scrolls.
            if (zone <= 0f) return 0f
            val step = when {
                // Near the top the step is negative and scales linearly: with zone 48, y = 24
                // gives -(24/48)*28 = -14; y = 0 gives -28, and the min caps y below 0 at -28.
                y < zone -> -min(MAX_STEP, (zone - y) / zone * MAX_STEP)
                y > height - zone -> min(MAX_STEP, (y - (height - zone)) / zone * MAX_STEP)
                else -> 0f
            }
            // Steps under a pixel are dropped.
            return if (abs(step) < 1f) 0f else step
        }
    }
}

/*
 * Tracks the layout and position of each translation row, hit-tests pointer positions against
 * those rows and then the column's blocks, and turns each hit into a sentence target through the
 * model. pointer and click feed SentenceLinkLight and store the drawable span in lit just before
 * every hover or flash. The light's onChange bumps version so the reader redraws, and draw paints
 * lit while the light reports it visible. model and indexOf must be set before any hit can
 * resolve. Rows stay current through the laid-out, placed and gone callbacks.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.mendeley.translation.ReadingSentenceLinkModel
import com.bradania.mendeley.translation.SentenceLinkLight
import com.bradania.mendeley.translation.SentenceLinkPaper
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.ui.AppPrefs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Links the source text in the reading column to its translation rows, both ways: hovering a
 * linked sentence lights it on both sides, and a click flashes it after the double-click window.
 * [light] holds the state; this class feeds it and draws what it lights.
 *
 * A sentence may cover several source blocks; every one of its stretches is drawn. The
 * translation side has a single range per sentence.
 */
@Stable
internal class DesktopReadingSentenceLink(private val scope: CoroutineScope) {

    /** The state machine. Its onChange bumps [version]. */
    val light = SentenceLinkLight(scope)

    /** Bumped on every change of [light]; reading it makes the reader redraw. */
    var version by mutableIntStateOf(0)
        /**
         * Only onChange in init increments this. Its value carries no meaning beyond changing.
         */
        private set

    /** The sentence model that turns hits into targets and targets into lit spans. */
    var model: ReadingSentenceLinkModel? = null

    /** Block id → column index, for placing the model's source stretches. */
    var indexOf: Map<String, Int> = emptyMap()

    /** Laid-out translation rows by unit id; layout and placement arrive separately. */
    private val rows = HashMap<String, Row>()

    /** The span being drawn. Dropped whenever the light goes out. */
    private var lit: ReadingSentenceLinkModel.Lit? = null

    /**
     * The delayed flash of the latest click. A new click, pressed and clear each cancel it, so at
     * most one flash waits at a time.
     */
    private var pending: Job? = null

    init {
        // Dropping the span when the light goes out keeps draw from painting a stale sentence on
        // the next lighting.
        light.onChange = {
            if (light.lit == null) lit = null
            version++
        }
    }

    /**
     * Stores a row's text layout. rowFrame needs both this and the placement from
     * translationPlaced before the row can be hit or drawn.
     */
    fun translationLaidOut(unitId: String, layout: TextLayoutResult) {
        // Layout and placement callbacks come in either order, so the row is created by whichever
        // arrives first.
        rows.getOrPut(unitId) { Row() }.layout = layout
    }

    /**
     * Each placement replaces the previous one, so hit and draw always use the row's latest
     * position.
     */
    fun translationPlaced(unitId: String, coordinates: LayoutCoordinates) {
        rows.getOrPut(unitId) { Row() }.coordinates = coordinates
    }

    /** A row that left the composition is forgotten. */
    fun translationGone(unitId: String) {
        rows.remove(unitId)
    }

    /** [row] left the composition: its unit is forgotten like any gone row. */
    fun translationReleased(row: ReadingTranslationState.Row) = translationGone(row.unitID)

    /** A measured row, once it has a frame in [container]. */
    private fun rowFrame(container: LayoutCoordinates, row: Row): Pair<Rect, TextLayoutResult>? {
        // A row that is missing either its layout or its placement is not usable yet, and hit and
        // shown skip it.
        val layout = row.layout ?: return null
        val coordinates = row.coordinates ?: return null
        // A detached row has no valid position, so it is treated as unplaced.
        if (!coordinates.isAttached) return null
        // Converts the row's origin into the container's space, which is where the pointer points
        // and drawing happens.
        val origin = container.localPositionOf(coordinates, Offset.Zero)
        val size = coordinates.size
        // For example, a 200 by 40 px row placed 30px right of and 12px below the container origin
        // gives Rect(30, 12, 230, 52).
        return Rect(origin, Size(size.width.toFloat(), size.height.toFloat())) to layout
    }

    /**
     * The character under [point], in [container]'s coordinates, on whichever side — translation
     * row or column block — sits there.
     */
    private fun hit(
        container: LayoutCoordinates,
        geometry: ReadingColumnGeometry,
        items: List<ReadingItem>,
        point: Offset,
    ): Hit? {
        // Rows are checked before the column, so a translation row drawn over the column takes the
        // hit.
        for ((id, row) in rows) {
            // A row whose frame can't be built yet is passed over rather than ending the search.
            val (frame, layout) = rowFrame(container, row) ?: continue
            if (point !in frame) continue
            // Inside a row, a point off its letters hits nothing rather than the column beneath.
            val offset = characterUnder(layout, point - frame.topLeft) ?: return null
            // A translation hit has no column index, so -1 stands in. The click path only passes
            // the index to onLink for column hits.
            return Hit(id, -1, offset, ofTranslation = true)
        }
        // The column answers only when no row covers the point. charAt gives the block index and
        // character offset, or null when the point is off the text.
        val (index, offset) = geometry.charAt(container, point) ?: return null
        // An index that falls outside the current items list produces no hit.
        val item = items.getOrNull(index) ?: return null
        return Hit(item.id, index, offset, ofTranslation = false)
    }

    /**
     * A character near [local] in a laid-out row, or null. [TextLayoutResult.getOffsetForPosition]
     * always answers, so that offset and the one before it are checked against their own boxes,
     * with a pixel of slack sideways and two pixels vertically.
     */
    private fun characterUnder(layout: TextLayoutResult, local: Offset): Int? {
        val length = layout.layoutInput.text.length
        if (length == 0) return null
        val near = layout.getOffsetForPosition(local)
        // getOffsetForPosition may return the offset after the glyph under the point, so the one
        // before is tried as well. Out-of-range offsets, like -1 at the start, are skipped.
        for (offset in intArrayOf(near, near - 1)) {
            if (offset !in 0 until length) continue
            val box = layout.getBoundingBox(offset)
            // For example, a box from x 40 to 48 accepts x from 39 to 49. A point at x 50 falls
            // through to the next candidate.
            if (local.x < box.left - 1 || local.x > box.right + 1) continue
            if (local.y < box.top - 2 || local.y > box.bottom + 2) continue
            return offset
        }
        // Neither candidate's box holds the point, for example beyond the end of a short last
        // line.
        return null
    }

    /**
     * Returns null until a model is set. The side that was hit picks the lookup, and the model
     * decides whether that character belongs to a linked sentence.
     */
    private fun target(hit: Hit): SentenceLinkPaper.Target? {
        val current = model ?: return null
        return if (hit.ofTranslation) current.targetAtTranslation(hit.id, hit.offset)
        else current.targetAtSource(hit.id, hit.offset)
    }

    /**
     * The lit span for [target], or null unless its translation row has a frame and at least one
     * of its source blocks can be placed by [geometry].
     */
    private fun shown(
        target: SentenceLinkPaper.Target,
        container: LayoutCoordinates,
        geometry: ReadingColumnGeometry,
    ): ReadingSentenceLinkModel.Lit? {
        val current = model ?: return null
        val span = current.lit(target) ?: return null
        // The span names a single translation unit. With no tracked row for that unit, the
        // sentence counts as undrawable.
        val row = rows[span.unitId] ?: return null
        // Only checks that the row has a frame; the frame itself is used later in draw.
        rowFrame(container, row) ?: return null
        // One placeable block is enough. Draw skips any stretch whose block isn't laid out.
        val placed = span.source.any { stretch ->
            val index = indexOf[stretch.blockId] ?: return@any false
            geometry.blockBounds(container, index) != null
        }
        if (!placed) return null
        return span
    }

    // --- Pointer -------------------------------------------------------------------------------

    /**
     * A pointer move: hovers the sentence under [point] when it is linked and can be drawn,
     * otherwise hovers nothing.
     */
    fun pointer(
        container: LayoutCoordinates,
        geometry: ReadingColumnGeometry,
        items: List<ReadingItem>,
        point: Offset,
    ) {
        // Each step yields null on failure and the later steps are skipped: no hit, then no
        // target, then no drawable span.
        val hit = hit(container, geometry, items, point)
        val target = hit?.let { target(it) }
        val sentence = target?.let { shown(it, container, geometry) }

        // Any failure, whether off the text, unlinked or undrawable, clears the hover rather than
        // leaving a stale one.
        if (target == null || sentence == null) {
            light.hover(null)
            return
        }
        val current = light.lit
        // Re-hovering the sentence already lit is a no-op, so moving within one sentence doesn't
        // restart the light.
        if (current != null && current.target == target) return
        // The span is stored before hover, because hover's onChange bumps version and triggers a
        // draw that reads it.
        lit = sentence
        light.hover(target)
    }

    /**
     * Forwards to the light, which decides how a hover ends. lit itself is dropped only once the
     * light reports that nothing is lit.
     */
    fun pointerLeft() = light.pointerLeft()

    /**
     * A primary click. A link in the column (`onLink`) gets the first say; otherwise the linked
     * sentence is flashed once the double-click window has passed.
     */
    fun click(
        container: LayoutCoordinates,
        geometry: ReadingColumnGeometry,
        items: List<ReadingItem>,
        point: Offset,
        onLink: (itemIndex: Int, offset: Int) -> Boolean,
    ) {
        // A click off all text returns here and leaves any pending flash running.
        val hit = hit(container, geometry, items, point) ?: return

        // Links exist only in the column, so translation hits go straight to the sentence.
        if (!hit.ofTranslation) {
            // A column item: a link under the click takes it.
            if (onLink(hit.index, hit.offset)) return
        }

        // An unlinked character also ends the click here, again without cancelling a pending
        // flash.
        val target = target(hit) ?: return

        // Only the latest click may flash. An earlier click still waiting is cancelled, so a
        // double click yields at most one flash.
        pending?.cancel()
        // The job runs in the class's scope, so it outlives the click handler. The captured
        // container and geometry are used again after the delay.
        pending = scope.launch {
            delay(DOUBLE_CLICK_MS)
            // The span is rebuilt after the delay, because rows may have gone or moved while
            // waiting. If the sentence can no longer be drawn, nothing flashes.
            val span = shown(target, container, geometry) ?: return@launch
            lit = span
            light.flash(target)
        }
    }

    /** A button going down: drop a pending flash and step off the preview. */
    fun pressed() {
        pending?.cancel()
        // Pressing a button steps off the hover preview, the same as the pointer leaving.
        light.pointerLeft()
    }

    /** Drops a pending flash and puts the light out. */
    fun clear() {
        pending?.cancel()
        light.clear()
    }

    // --- Drawing -------------------------------------------------------------------------------

    /** Paints the lit span in [color] on both sides, while the light is visible. */
    fun draw(
        scope: DrawScope,
        container: LayoutCoordinates,
        geometry: ReadingColumnGeometry,
        color: Color,
        multiply: Boolean,
    ) {
        val now = light.lit ?: return
        // Both the light and the stored span must be present. The light says whether to draw, and
        // the span says where.
        val span = lit ?: return
        // When the light is not visible or the container is detached, nothing is drawn but lit is
        // kept, so a later visible moment draws the same span again.
        if (!now.visible || !container.isAttached) return

        // Source: the model's blocks (the sentence may cover several); translation: the row.
        for (r in span.source) {
            // Each stretch is placed on its own. A block that is missing from indexOf, not laid
            // out or not positioned is skipped, and the remaining stretches still draw.
            val index = indexOf[r.blockId] ?: continue
            val layout = geometry.layoutOf(index) ?: continue
            val origin = geometry.blockBounds(container, index)?.topLeft ?: continue
            // Model ranges are inclusive and drawStretch takes an exclusive end, hence the +1. For
            // example, a range of 3..7 draws characters 3 through 7, with an end of 8.
            scope.drawStretch(layout, r.range.first, r.range.last + 1, origin, color, multiply)
        }
        // The translation side is drawn last. If its row has gone, only that side is missing and
        // the source stretches are already painted.
        val row = rows[span.unitId] ?: return
        val (frame, layout) = rowFrame(container, row) ?: return
        scope.drawStretch(
            layout,
            span.translation.first, span.translation.last + 1,
            frame.topLeft, color, multiply,
        )
    }

    /**
     * Fills the glyph outline of the text range [start, end) from the layout, moved from the
     * text's own origin to origin in the container's space.
     */
    private fun DrawScope.drawStretch(
        layout: TextLayoutResult,
        start: Int,
        end: Int,
        origin: Offset,
        color: Color,
        multiply: Boolean,
    ) {
        val length = layout.layoutInput.text.length
        // Clamping keeps a range from an older layout within the current text. The end is never
        // below the start, and an empty result draws nothing.
        val s = start.coerceIn(0, length)
        val e = end.coerceIn(s, length)
        if (e <= s) return
        val path: Path = layout.getPathForRange(s, e)
        // getPathForRange works in the layout's own coordinates, so the path is shifted by the
        // block's or row's top-left within the container.
        path.translate(origin)
        // Multiply tints what is beneath instead of covering it.
        if (multiply) drawPath(path, color, blendMode = BlendMode.Multiply) else drawPath(path, color)
    }

    /** What lies under a point: item or row id, column index (-1 for a row), and offset. */
    private data class Hit(
        val id: String,
        val index: Int,
        val offset: Int,
        val ofTranslation: Boolean,
    )

    /** A translation row's layout and placement, which arrive in either order. */
    private class Row(
        var layout: TextLayoutResult? = null,
        var coordinates: LayoutCoordinates? = null,
    )

    companion object {
        /** How long a click waits before flashing; a press in between cancels it. */
        const val DOUBLE_CLICK_MS = 450L

        /** The link colour: the find tint at 45 % on light and 35 % on dark, shaded for [look]. */
        fun color(dark: Boolean, look: SentenceLinkLight.Look): Color {
            // The mask clears the alpha byte and keeps only the tint's red, green and blue.
            val tint = AppPrefs.findTintColor.on(dark).toArgb() and 0x00FFFFFF
            // Keeps the find tint's red, green and blue and drops its alpha. For example, on light
            // the new alpha is 0.45 × 255 = 114.75, rounded to 115, put in the top byte.
            val alpha = ((if (dark) 0.35f else 0.45f) * 255f).roundToInt()
            // The base ARGB and the look go to SentenceLinkLight.color, and its Int result becomes
            // the Compose colour.
            return Color(SentenceLinkLight.color((alpha shl 24) or tint, look))
        }
    }
}

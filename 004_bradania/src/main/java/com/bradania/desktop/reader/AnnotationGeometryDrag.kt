package com.bradania.desktop.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.bradania.zotero.reader.AreaHandle
import com.bradania.zotero.reader.AreaHighlightEdit
import com.bradania.zotero.reader.FreeTextRotation
import com.bradania.zotero.reader.ViewBox

import kotlin.math.hypot

/**
 * Drag-to-move / drag-to-resize for an existing annotation, in overlay (view-pixel)
 * coordinates. Pure gesture math + a live preview; the caller persists [Result]
 * on release. One drag in flight at a time.
 *
 * Area highlights reshape by their edge/corner handle; FreeText boxes only move,
 * so they engage anywhere in the body and arrive as [AreaHandle.BODY].
 */
internal class AnnotationGeometryDrag(private val density: Float) {

    /** What the overlay should render for the dragged annotation, this frame. */
    data class Preview(
        val id: String,
        val box: ViewBox,
        val start: ViewBox,
        /** Degrees when moving a rotated FreeText box; null for area highlights. */
        val rotation: Float?,
    ) {
        /**
         * Shift of the preview from where the drag began, for example to draw the content at its
         * new place.
         */
        val offset: Offset get() = Offset(box.left - start.left, box.top - start.top)
    }

    /** A completed drag, ready to persist. [dx]/[dy] are the top-left delta from
     *  the starting box. */
    class Result(
        val id: String,
        val box: ViewBox,
        val dx: Float,
        val dy: Float,
        val freeText: Boolean,
    )

    private class Drag(
        val handle: AreaHandle,
        val from: Offset,
        val page: ViewBox,
        val minSide: Float,
        var moved: Boolean = false,
    )

    var preview: Preview? by mutableStateOf(null)
        private set

    private var drag: Drag? = null
    private val cornerReach get() = CORNER_REACH_DP * density
    private val bodySlop get() = BODY_SLOP_DP * density

    /** The reshape handle for a grab at [at] inside an area highlight's [box].
     *  null when the point isn't on a handle. */
    fun handleAt(box: ViewBox, at: Offset): AreaHandle? =
        AreaHighlightEdit.handleAt(box, at.x, at.y, cornerReach, bodySlop)

    /** Begin reshaping an area highlight from a grab at [at]. The minimum side is
     *  16pt in view pixels. False if the point isn't on a handle. */
    fun begin(id: String, box: ViewBox, page: ViewBox, pxPerPoint: Float, at: Offset): Boolean {
        val handle = handleAt(box, at) ?: return false
        // At 2 view pixels per point, the minimum side is 32 pixels.
        drag = Drag(handle, at, page, 16f * pxPerPoint)
        preview = Preview(id, box, box, rotation = null)
        return true
    }

    /** Begin moving a FreeText box from a body grab [at]. The hit test goes
     *  through FreeTextRotation.viewContains so rotation and [padding] are
     *  honoured. False when the point isn't over the rendered text box. */
    fun beginTextMove(
        id: String,
        box: ViewBox,
        page: ViewBox,
        rotation: Float,
        padding: Float,
        at: Offset,
    ): Boolean {
        if (!FreeTextRotation.viewContains(
                at.x, at.y, box.left, box.top, box.right, box.bottom, rotation, padding)
        ) return false
        // A FreeText box only moves and never resizes, so it needs no minimum side.
        drag = Drag(AreaHandle.BODY, at, page, minSide = 0f)
        preview = Preview(id, box, box, rotation)
        return true
    }

    /** Update the in-flight drag to pointer position [to]. Until the pointer has
     *  travelled the slop distance the preview stays untouched. */
    fun move(to: Offset) {
        val d = drag ?: return
        val p = preview ?: return
        // The slop is checked once. After the pointer first leaves the radius, moving back inside
        // still updates the box, so a drag cannot fall back to a click.
        if (!d.moved && hypot(to.x - d.from.x, to.y - d.from.y) < bodySlop) return
        d.moved = true
        // A non-null rotation marks a FreeText move. Area highlights always carry null, so they go
        // through resize and clamp instead.
        val box = if (p.rotation != null) {
            // Translate the rotated box by the pointer delta, clamped to the page.
            FreeTextRotation.clampedOffset(
                p.start, to.x - d.from.x,
                to.y - d.from.y, p.rotation, d.page,
            ).let { (dx, dy) -> p.start.offset(dx, dy) }
        } else {
            // Resizing is always measured from the starting box, never from the last preview, so
            // per-frame errors don't build up. Clamping runs after resizing so the page bounds and
            // minimum side win over the pointer.
            AreaHighlightEdit.clamped(
                AreaHighlightEdit.resized(p.start, d.handle, to.x - d.from.x, to.y - d.from.y),
                d.page, d.minSide,
            )
        }
        preview = p.copy(box = box)
    }

    /** Finish the drag. Returns the geometry to persist when [commit] and the box
     *  actually moved, keeping the preview; otherwise clears the preview and
     *  returns null. */
    fun end(commit: Boolean): Result? {
        val d = drag
        val p = preview
        // The drag is dropped before any check, so a later move() does nothing even when the
        // preview is kept.
        drag = null
        // Every abandoned path (no drag, cancel, a click under the slop, or a drag that ended
        // where it began) clears the preview and reports nothing. Only a real commit keeps the
        // preview so the moved box shows until the caller persists it.
        if (d == null || p == null || !commit || !d.moved || p.box == p.start) {
            preview = null
            return null
        }
        // The delta is the top-left shift from the start. For example, a start left of 100 and a
        // box left of 130 give dx = 30.
        return Result(p.id, p.box, p.box.left - p.start.left, p.box.top - p.start.top, p.rotation != null)
    }

    /** Drop everything. */
    fun clear() {
        drag = null
        preview = null
    }

    private companion object {
        // Grab reach around an area highlight's edges/corners.
        const val CORNER_REACH_DP = 10f

        // Movement below this is still a click rather than a drag.
        const val BODY_SLOP_DP = 4f
    }
}

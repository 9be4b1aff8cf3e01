package com.bradania.desktop.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput

import com.bradania.desktop.reader.InkPen
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingInkPaper
import com.bradania.zotero.reading.ReadingInkResolver
import com.bradania.mendeley.reading.ReadingInkSpace
import com.bradania.zotero.reading.ReadingInkStart
import com.bradania.zotero.reading.ReadingItem
import com.bradania.mendeley.reading.ReadingTextRowSpace
import kotlinx.coroutines.Job

class ReadingInkEditor(private val state: ReaderState) {

    /**
     * Null means no tool is armed.
     */
    var tool: Tool? by mutableStateOf(null)
        private set

    /** Called whenever [toggle] arms a tool. */
    var onArm: (() -> Unit)? = null

    /** The in-flight stroke, or null when none is being drawn. */
    var live: Live? by mutableStateOf(null)
        private set

    /** Counts added samples as Compose state: `Live` is a plain mutable object, so readers
     * of an in-flight stroke are invalidated through this count instead. */
    var samples by mutableIntStateOf(0)
        private set

    /** The eraser's in-flight marker, or null when no erase gesture is active. */
    var eraser: Pair<String, Offset>? by mutableStateOf(null)

    /** Arms [target], or disarms it when it is already armed. Arming has to pass the ink
     * paywall gate; it then runs [onArm] and shows the annotations panel. */
    fun toggle(target: Tool) {
        // Choosing the armed tool again disarms it without going through the paywall.
        if (tool == target) {
            tool = null
            return
        }
        // A refused gate leaves the current tool unchanged and runs neither onArm nor the panel.
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) return
        onArm?.invoke()
        tool = target
        state.showAnnotations()
    }

    /** Clears the armed tool. */
    fun disarm() {
        tool = null
    }

    class Live(
        val itemId: String,
        val argb: Int,
        val widthPx: Float,
    ) {
        /**
         * The three lists grow together through add, so each index holds one sample's position,
         * time and pressure.
         */
        val points = ArrayList<Offset>()
        val times = ArrayList<Long>()
        val pressures = ArrayList<Float>()
    }

    internal fun begin(item: ReadingItem, density: Float): Live {
        // The pen width is scaled from points to pixels by density, and the colour is captured
        // once when the stroke begins.
        val live = Live(item.id, InkPen.color.argb, InkPen.width.points * density)
        this.live = live
        return live
    }

    internal fun add(stroke: Live, position: Offset, time: Long, pressure: Float) {
        stroke.points += position
        stroke.times += time
        stroke.pressures += pressure
        samples += 1
    }

    internal fun end(stroke: Live) {
        // Only the stroke that is still live is cleared; ending a stroke that begin has already
        // replaced leaves the newer one in place.
        if (live === stroke) live = null
    }

    /** Encodes and persists one completed stroke in the geometry's space. A single-point
     * stroke (a click) gets its point repeated one millisecond later. Returns the write's
     * job, or null when nothing was written. */
    internal fun commit(
        item: ReadingItem,
        geometry: InkGeometry,
        stroke: Live,
        density: Float,
    ): Job? {
        if (stroke.points.isEmpty()) return null
        // The repeated point goes through add, so samples is bumped too and readers of the live
        // stroke are invalidated before the write.
        if (stroke.points.size == 1) add(stroke, stroke.points[0], stroke.times[0] + 1, stroke.pressures[0])
        // A bucket labelled with a space this build doesn't know is not written into.
        val book = state.ink.readingBuckets()[item.inkBucket]
        if (ReadingInkSpace.isUnknownLabel(book?.space)) return null
        // Writing ink needs the paywall gate; when it refuses, the tool is disarmed as well.
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
            tool = null
            return null
        }
        val wire = InkPen.Ink("", stroke.argb).wire
        val start = start(item)
        // Seconds since the stroke's first sample.
        val t0 = stroke.times.first()
        // Times are rebased so the first sample is 0 s; e.g. samples at 5000, 5016 and 5050 ms
        // become 0, 0.016 and 0.05 s.
        val times = stroke.times.map { (it - t0) / 1000f }
        val pressures = stroke.pressures.toList()
        val positions = stroke.points.toList()
        return when (geometry) {
            is InkGeometry.Text -> {
                val anchored = ReadingTextRowSpace.anchor(
                    positions, geometry.layout, geometry.em, geometry.basis,
                ) ?: return null
                // The text basis is the geometry width in density-independent units; a width of
                // 600 px at density 2 gives 300.
                val basis = (geometry.width / density).toDouble()
                state.session.drawReadingInk(
                    item.inkBucket, "text3", basis,
                    // The anchored points are led by a fixed first sample: 0 s at pressure 0.5.
                    ReadingInkResolver.toInkPoints(
                        anchored,
                        listOf(0f) + times,
                        listOf(0.5f) + pressures,
                    ),
                    wire,
                    ReadingTextRowSpace.storedWidth(stroke.widthPx, geometry.em).toDouble(),
                    start,
                    before = { ink ->
                        // An existing bucket in another space has its strokes re-anchored
                        // to text3.
                        val existing = ink.readingBuckets()[item.inkBucket]
                        if (existing != null && existing.space != "text3") {
                            val rebuilt = existing.strokes.mapNotNull {
                                ReadingInkResolver.reanchoredToText3(
                                    it, existing.space, geometry, density,
                                )
                            }
                            // Buckets whose strokes cannot be re-anchored lose those strokes here,
                            // because mapNotNull drops every null result.
                            ink.rewriteReadingBucket(item.inkBucket, "text3", basis, rebuilt)
                        }
                    },
                )
            }
            is InkGeometry.Box -> {
                // A box with no area cannot hold row-space points, so nothing is written and the
                // stroke is dropped.
                if (geometry.width <= 0f || geometry.height <= 0f) return null
                // Box geometry stores its points in the row space.
                state.session.drawReadingInk(
                    item.inkBucket, "row",
                    null,
                    ReadingInkResolver.toInkPoints(
                        positions.map { ReadingInkResolver.rowStored(it, geometry) },
                        times,
                        pressures,
                    ),
                    wire, (stroke.widthPx / density).toDouble(),
                    start, geometry.cardRow(density),
                )
            }
        }
    }

    /** Erases the strokes the circle under `point` catches, skipping ids already in
     * [taken] and adding the new hits to it. [view] supplies the item's buckets and
     * resolved strokes. Returns whether erasing may continue: false once the paywall
     * gate refuses. */
    internal fun eraseAt(
        item: ReadingItem,
        geometry: InkGeometry,
        point: Offset,
        radiusPx: Float,
        density: Float,
        gesture: Long,
        taken: MutableSet<String>,
        view: ReadingInkView,
    ): Boolean {
        // No bucket for this item yet: nothing to erase.
        if (view.buckets[item.inkBucket] == null) return true
        val hits = view.strokes(item.inkBucket, geometry, density)
            .filter {
                // Each stroke's hit radius grows by half its own width, so a click near the edge
                // of a thick stroke still catches it.
                it.id !in taken &&
                    ReadingInkResolver.hits(it, point, radiusPx + it.widthPx / 2f)
            }
            .map { it.id }
        // With no new hits, neither the paywall gate nor a write is reached, so dragging over
        // empty space never prompts.
        if (hits.isEmpty()) return true
        // Erasing writes ink too, so it needs the same gate; a refusal disarms the tool.
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
            tool = null
            return false
        }
        // The ids are added only after the gate passes, so a refused erase leaves them free to be
        // hit again.
        taken += hits
        // The start stamp is built only when the erase actually needs one.
        state.session.eraseInk(hits, gesture) { ink -> start(item)(ink) }
        return true
    }

    /** The start stamp for the item's bucket, built from the reading sources as they are
     * when this is called. */
    private fun start(item: ReadingItem): (InkDocModel) -> ReadingInkStart.Start {
        // The sources are read now, but the stamp is built only once the returned function is
        // called with the document.
        val sources = state.readingSources
        return { ink ->
            ReadingInkStart.of(
                item,
                ReadingInkPaper.of(sources),
                item.inkBucket !in ink.readingBuckets(),
            )
        }
    }

    enum class Tool {
        PEN,
        ERASER,
    }
}

/**
 * Takes the armed pen or eraser on one block of the reading column (no-op while no tool is armed),
 * one [readingInkGesture] at a time, against the [geometry] read when the pointer lands.
 */
internal fun Modifier.readingInkInput(model: ReadingSurfaceModel, item: ReadingItem, geometry: () -> InkGeometry?): Modifier {
    val editor = model.inkEditor
    val tool = editor.tool ?: return this
    return pointerHoverIcon(PointerIcon.Crosshair).pointerInput(item.id, tool) {
        awaitEachGesture { readingInkGesture(geometry, tool, model, editor, item) }
    }
}

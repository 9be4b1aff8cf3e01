package com.bradania.desktop.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drag-to-reorder of a strip of chips, driven by the sizes handed in through [record].
 *
 * The dragged chip follows the finger within the strip; the others glide ([glide]) to their
 * places in the previewed order. The order itself is computed synchronously; only the drawn
 * offsets animate.
 */
@Stable
class StripReorder<K : Any>(
    private val scope: CoroutineScope,
    /** Checked each time a glide starts; when false, offsets jump instead of animating. */
    private val glides: () -> Boolean = { true },
) {
    /** What was last recorded: keys in order, their main-axis sizes, the gap, the total length. */
    private var keys: List<K> = emptyList()
    private var sizes: Map<K, Int> = emptyMap()
    private var gap = 0; private var total = 0

    /** Whether the last recorded strip was mirrored. */
    var mirrored: Boolean = false
        private set

    /** Per-chip drawn displacement from its layout position; 0 draws at home. */
    private val offsets = mutableStateMapOf<K, Float>()

    /** The lifted chip; cleared once it has settled. */
    var lifted by mutableStateOf<K?>(null)
        private set

    /** True while a drag is in progress. */
    var dragging by mutableStateOf(false)
        private set

    // Frozen for the duration of one drag.
    private var order: List<K> = emptyList()
    private var starts: List<Int> = emptyList()
    private var orderSizes: List<Int> = emptyList()
    private var sizeOf: Map<K, Int> = emptyMap()
    private var from = -1          // index of the dragged chip
    private var to = -1            // slot it currently reads as
    private var startOffset = 0f   // its displacement when the drag began

    /** Running glides by key; a new glide cancels the old one. */
    private val jobs = HashMap<K, Job>()

    /** The keys as last recorded. */
    val shown: List<K>
        get() = keys

    /** Records the strip as last laid out. */
    fun record(keys: List<K>, sizes: List<Int>, gap: Int, total: Int, mirrored: Boolean) {
        this.keys = keys
        this.sizes = keys.zip(sizes).toMap()
        this.gap = gap
        this.total = total
        this.mirrored = mirrored
    }

    /** A chip's current drawn offset. */
    fun offset(key: K) = offsets[key] ?: 0f

    /**
     * Starts dragging [key] and lifts it. Returns false, lifting nothing, when the key is not
     * in the strip or the strip has fewer than two chips.
     */
    fun start(key: K): Boolean {
        val at = keys.indexOf(key)
        if (at < 0 || keys.size < 2) return false
        // The order, sizes and starts are frozen here, so a record() during the drag does not
        // shift the slots the drag reads.
        order = keys; sizeOf = sizes; orderSizes = keys.map { sizes.getValue(it) }
        starts = StripReorderRule.starts(orderSizes, gap)
        from = at; to = at
        // A chip can be mid-glide: stop it and start from where it is drawn.
        jobs.remove(key)?.cancel()
        startOffset = offset(key)
        lifted = key; dragging = true
        return true
    }

    /** The finger moved; [distance] is the main-axis run since the drag began. */
    fun dragTo(distance: Float) {
        if (!dragging) return
        val key = order[from]
        // Stick to the finger, but never outside the strip.
        val moved = StripReorderRule.clampOffset(
            starts[from], orderSizes[from], total, startOffset + distance,
        )
        offsets[key] = moved
        val target = StripReorderRule.dropIndex(starts, orderSizes, from, moved)
        // Glides restart only when the target slot changes, not on every finger move.
        if (target == to) return
        to = target
        // The other chips glide to their places in the previewed order.
        val preview = StripReorderRule.moved(order, from, to)
        val placed = StripReorderRule.starts(preview.map { sizeOf.getValue(it) }, gap)
        for ((i, other) in preview.withIndex()) {
            if (other == key) continue
            // Each offset is the new start minus the chip's frozen start. With sizes 10 and 20,
            // gap 5, moving chip 0 past chip 1 gives chip 1 an offset of 0 − 15 = −15.
            glide(other, offset(other), (placed[i] - starts[order.indexOf(other)]).toFloat())
        }
    }

    /** Let go. Returns the new order, or null when nothing moved. */
    fun release(): List<K>? {
        if (!dragging) return null
        val now = StripReorderRule.moved(order, from, to)
        settle(order, starts, now, sizeOf)
        // Equal to the frozen order means a drop back in the original slot, so null is returned
        // and there is nothing to commit.
        return now.takeIf { it != order }
    }

    /** Ends the drag without changing the order; every chip glides back home. */
    fun cancel() {
        if (!dragging) return
        settle(order, starts, order, sizeOf)
    }

    /**
     * Accept an order committed from outside: every chip glides from where it was to where the
     * new order puts it. Ignored while dragging, for fewer than two chips, or when the set of
     * keys differs from the recorded one.
     */
    fun glideTo(now: List<K>) {
        // A differing key set would make getValue or indexOf fail for a missing key, so such an
        // order is skipped.
        if (dragging || keys.size < 2 || now.toSet() != keys.toSet()) return
        val list = keys
        val placed = StripReorderRule.starts(keys.map { sizes.getValue(it) }, gap)
        settle(list, placed, now, sizes)
    }

    /**
     * Ends the drag and glides every chip from where it is drawn under [was] to its place in
     * [now]. A chip's old position is looked up by key, not by index. The lift is dropped at once
     * when its chip has no glide running.
     */
    private fun settle(was: List<K>, wasStarts: List<Int>, now: List<K>, sizeOf: Map<K, Int>) {
        dragging = false
        val placed = StripReorderRule.starts(now.map { sizeOf.getValue(it) }, gap)
        for ((i, key) in now.withIndex()) {
            // The old slot is found by key because a chip's index in was and now can differ; this
            // keeps the painted spot unchanged at the moment of settling.
            val shownAt = wasStarts[was.indexOf(key)] + offset(key)  // where it was painted
            // Gliding from the painted spot minus the new home down to 0 makes the chip travel
            // from where it was drawn into its new layout position with no jump.
            glide(key, shownAt - placed[i], 0f)
        }
        val up = lifted ?: return
        // A glide still running on the lifted chip clears the lift itself once it finishes; with
        // none running nothing else would clear it.
        if (jobs[up] == null) lifted = null
    }

    /**
     * Animates one chip's offset from [from] to [to] on [scope], or sets it directly when there
     * is nothing to animate or glides are off.
     */
    private fun glide(key: K, from: Float, to: Float) {
        jobs.remove(key)?.cancel()
        offsets[key] = from
        // When glides are off or from equals to, the offset is set directly and no job is stored,
        // so settle can drop the lift at once.
        if (from == to || !glides()) { offsets[key] = to; return }
        jobs[key] = scope.launch {
            animate(from, to, animationSpec = tween(250, easing = FastOutSlowInEasing)) { v, _ -> offsets[key] = v }
            // The job removes itself from jobs only after the animation completes; when a later
            // glide cancels it first, that glide has already taken its slot.
            jobs.remove(key)
            // Drop the lift once the lifted chip has settled.
            if (!dragging && lifted == key) lifted = null
        }
    }
}

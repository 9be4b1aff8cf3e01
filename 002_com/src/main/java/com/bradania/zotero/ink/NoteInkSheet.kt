package com.bradania.zotero.ink

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.sqrt
import com.bradania.mendeley.ink.InkPoint

/**
 * Ink drawn over a note: the open stroke, the stored strokes, undo and redo, and the saving of every change.
 */
class NoteInkSheet(
    /** Persists the added strokes and removes the given ids; false when nothing could be saved. */
    private val write: suspend (add: List<NoteStroke>, remove: Set<String>) -> Boolean,
    /** Mint a stroke id nothing else already has. */
    private val mint: () -> String,
    /** Runs once, after the first change that was saved. */
    private val onFirstEdit: () -> Unit = {},
    /** Asked before an edit until it allows editing once. */
    private val mayEdit: () -> Boolean = { true },
    gatePassed: Boolean = false,
) {
    // <editor-fold desc="State the screen renders">

    enum class Tool { PEN, ERASER }

    /** The stored ink, most recent last. */
    var strokes by mutableStateOf<List<StoredStroke>>(emptyList())
        private set

    /** The open stroke still being written; null while no pen is down. */
    var live by mutableStateOf<List<InkPoint>?>(null)
        private set

    var tool by mutableStateOf(Tool.PEN)

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    /** Whether a change was saved since the last call; clears the flag. */
    fun takeOwed(): Boolean = owed.also { owed = false }

    /** Set by every saved change. */
    private var owed = false

    /** Whether any change has been saved yet. */
    var wrote = false
        private set

    // </editor-fold>

    // <editor-fold desc="State kept in step with the store">

    /** Whether [mayEdit] has allowed editing, so it is not asked again. */
    private var gatePassed = gatePassed
    private fun gate(): Boolean {
        // A refusal is not remembered, so mayEdit is asked again at the next edit.
        if (!gatePassed) gatePassed = mayEdit()
        return gatePassed
    }

    data class Sample(val position: Offset, val millis: Long, val pressure: Double)

    // Undo and redo history; a new change clears the redo list.
    private val steps = ArrayDeque<Step>()
    private val undone = ArrayDeque<Step>()
    /** One saved change: whether it added [strokes] or erased them. */
    private class Step(val adds: Boolean, var strokes: List<StoredStroke>)

    /** Strokes drawn and writes in flight that the store may not reflect yet; [take] ignores the store
     * while any are pending. */
    private var unsettled = 0

    /** Adopts the store's strokes unless a stroke is open or a change is still pending. */
    fun take(fromStore: List<StoredStroke>) {
        // Adopting the store mid-stroke or mid-write would drop strokes shown but not yet saved,
        // or bring back ones just erased.
        if (live == null && unsettled <= 0) {
            strokes = fromStore
        }
    }

    // </editor-fold>

    // <editor-fold desc="Drawing">

    /** Switches to the pen when editing is allowed. */
    fun beginWriting(): Boolean = gate().also { if (it) tool = Tool.PEN }

    /** The first touch goes down, one point so the stroke exists before the finger moves. */
    fun penDown(point: InkPoint) { live = listOf(point) }

    /** Extends the open stroke, if there is one. */
    fun penMove(points: List<InkPoint>) {
        val open = live ?: return
        if (points.isNotEmpty()) live = open + points
    }

    /** The caller has lost track of the touch. */
    fun penCancel() { live = null }

    /** The pen is up. Shows the open stroke among the stored ones before anything is saved and hands it
     * back for [commit], or null when no stroke was open. */
    fun lift(colorArgb: Int, width: Float): StoredStroke? {
        // A tap with no measurable length is kept as a dot.
        val open = live ?: return null
        live = null
        // One point has no segment; a second copy 0.001 later on t gives a zero-length segment
        // that strokeAt still measures as a dot.
        val points = if (open.size >= 2) open else open + listOf(open.first().copy(t = open.first().t + 0.001))
        val stroke = StoredStroke(
            id = mint(),
            colorArgb = colorArgb,
            width = width,
            points = points.map { Offset(it.x.toFloat(), it.y.toFloat()) },
            times = points.map { it.t.toFloat() },
            pressures = points.map { it.pressure.toFloat() },
        )
        strokes = strokes + stroke
        // Counted until commit ends, so take does not replace the list with a store copy that
        // lacks this stroke.
        unsettled++
        return stroke
    }

    /** Saves a lifted stroke. When it could not be saved, the stroke is taken off again. */
    suspend fun commit(stroke: StoredStroke): Boolean =
        (try {
            // The stroke is already shown by lift; when the gate refuses, change is never called
            // and the stroke is filtered out below.
            gate() && change(listOf(stroke), emptyList()) { Step(true, listOf(stroke)) }
        } finally {
            // Balances the increment in lift, also when the save throws, so take can adopt the
            // store again.
            unsettled--
        })
            .also { if (!it) strokes = strokes.filter { held -> held.id != stroke.id } }

    // </editor-fold>

    // <editor-fold desc="Erasing">

    /** The topmost stroke within [radius] of the point. */
    fun strokeAt(x: Float, y: Float, radius: Float): StoredStroke? = strokes.lastOrNull { stroke ->
        val reach = radius + stroke.width / 2f
        val points = stroke.points
        // A single point is a zero-length segment, so this is the plain distance to that point.
        if (points.size == 1) distance(x, y, points[0], points[0]) <= reach
        else (1 until points.size).any { distance(x, y, points[it - 1], points[it]) <= reach }
    }

    /** Drops the stroke an eraser touch touched, whole, and persists it. Puts it back when that fails. */
    suspend fun eraseAt(x: Float, y: Float, radius: Float): Boolean {
        val hit = strokeAt(x, y, radius) ?: return false
        if (!gate()) return false
        // Taken off before the write so the page answers at once; put back at the end if the save
        // fails.
        strokes = strokes.filterNot { it.id == hit.id }
        return change(emptyList(), listOf(hit)) { Step(false, listOf(hit)) }
            .also { erased -> if (!erased) strokes = strokes + hit }
    }

    // </editor-fold>

    // <editor-fold desc="Undo and redo">

    /** Takes the newest action back, putting it on the next redo. */
    suspend fun undo() = step(steps, undone)

    /** Gives the newest undone action back. */
    suspend fun redo() = step(undone, steps)

    /** Moves the newest step of the list that has it onto the top of the other one, and carries it out
     * on the page. Which way it goes falls out of which list holds it and which one it goes to. */
    private suspend fun step(from: ArrayDeque<Step>, to: ArrayDeque<Step>) = mutex.withLock {
        val step = from.removeLastOrNull() ?: return@withLock
        // Undoing an addition or redoing an erase takes strokes away; the other two bring them back.
        val taking = (from === steps) == step.adds
        if (taking) {
            // Identity goes by id, so strokes erased or re-added elsewhere with the same id are
            // matched; strokes in the step that are no longer shown are simply passed on to the
            // store again.
            strokes = strokes.filterNot { it.id in step.strokes.map { s -> s.id } }
            // The result is not checked here, so the history and the page move even when this
            // write fails.
            writeLocked(emptyList(), step.strokes)
        } else {
            // Coming back under a fresh id keeps it from clashing with the id the store already
            // dropped, and with any id minted since.
            val remade = step.strokes.map { it.copy(id = mint()) }
            val renamed = step.strokes.map { it.id }.zip(remade).toMap()
            // Every step holding what comes back has to hold it under its new name, or a second undo
            // takes nothing away.
            (steps + undone + step).forEach { held ->
                held.strokes = held.strokes.map { renamed[it.id] ?: it }
            }
            strokes = strokes + remade
            writeLocked(remade, emptyList())
        }
        // The step moves to the other list whether or not the write was saved.
        to.addLast(step)
        refreshSteps()
    }

    // </editor-fold>

    // <editor-fold desc="Saving">

    /** Serializes writes to the store together with the history that goes with them. A change only
     * reaches the undo list once it has been saved. */
    private val mutex = Mutex()

    private suspend fun change(added: List<StoredStroke>, gone: List<StoredStroke>, pushing: () -> Step): Boolean =
        mutex.withLock {
            val saved = writeLocked(added, gone)
            if (saved) {
                // Pushed only after a save, so undo never reverts a change the store never had.
                steps.addLast(pushing())
                // A new saved change makes the undone steps unreachable.
                undone.clear()
                refreshSteps()
            }
            saved
        }

    private suspend fun writeLocked(added: List<StoredStroke>, gone: List<StoredStroke>): Boolean {
        // Holds take off for the duration of the write, also when it throws.
        unsettled++
        val saved = try {
            write(added.map { NoteStroke.of(it) }, gone.mapTo(HashSet()) { it.id })
        } finally {
            unsettled--
        }
        if (!saved) return false
        // Only saved changes count, so a failed write leaves owed and wrote as they were.
        owed = true
        // wrote never goes back to false, so onFirstEdit runs at most once per sheet.
        if (!wrote) {
            wrote = true
            onFirstEdit()
        }
        return true
    }

    private fun refreshSteps() {
        canUndo = steps.isNotEmpty()
        canRedo = undone.isNotEmpty()
    }

    // </editor-fold>

    // <editor-fold desc="Editor">

    /** How tall the page has to be to hold what is written: reach the bottom of it, and keep a stretch
     * of empty page under the writing. */
    fun sheetHeight(viewHeight: Float): Float {
        val bottom = maxOf(
            strokes.maxOfOrNull { it.points.maxOfOrNull { point -> point.y } ?: 0f } ?: 0f,
            live?.maxOfOrNull { it.y.toFloat() } ?: 0f,
        )
        // An empty page, or ink only at y=0 or above, keeps the view's height.
        if (bottom <= 0f) return viewHeight
        // Example: a view of 800 with writing reaching y=600 gives max(800, 1100) = 1100.
        return maxOf(viewHeight, bottom + 500f)
    }

    /** Distance from a point to a segment, the reach an eraser touch is measured in. */
    companion object {
        internal fun distance(x: Float, y: Float, a: Offset, b: Offset): Float {
            val dx = b.x - a.x
            val dy = b.y - a.y
            val lengthSquared = dx * dx + dy * dy
            // A zero-length segment would divide by zero; t = 0 measures from a instead.
            val t = if (lengthSquared == 0f) 0f
                    else (((x - a.x) * dx + (y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
            val px = a.x + t * dx - x
            val py = a.y + t * dy - y
            return sqrt(px * px + py * py)
        }
    }

    /** One touch on the sheet, writing or erasing, from its first samples to its release or cancel. */
    inner class Touch internal constructor(
        internal val zoom: Float,
        private val startMillis: Long,
        val erasing: Boolean,
        eraseRadiusPx: Float,
        private val launch: (suspend () -> Unit) -> Unit,
    ) {
        /** The eraser's reach in sheet units. */
        internal val eraseRadius = eraseRadiusPx / zoom
        private var started = false

        /** Fresh samples from one dispatch, writing them under the pen or erasing where it went. */
        fun along(samples: List<Sample>) {
            val point = samples.lastOrNull() ?: return
            if (erasing) {
                // Only the newest sample of the dispatch is checked, and each dispatch launches
                // its own erase.
                val at = NoteInk.areaPoint(point.position, zoom,
                    (point.millis - startMillis) / 1000.0, point.pressure)
                launch { eraseAt(at.x.toFloat(), at.y.toFloat(), eraseRadius) }
                return
            }
            val points = samples.map {
                NoteInk.areaPoint(it.position, zoom,
                    (it.millis - startMillis) / 1000.0, it.pressure)
            }
            // The first dispatch opens the stroke with its first sample and extends it with the
            // rest.
            if (started) penMove(points) else { started = true; penDown(points.first()); penMove(points.drop(1)) }
        }

        /** The pen coming off: shows the stroke, then saves it in the store. */
        fun release(colorArgb: Int, widthPx: Float) {
            if (erasing) return
            // Width is also divided by zoom so the stroke is stored at sheet scale.
            val stroke = lift(colorArgb, widthPx / zoom) ?: return
            launch { commit(stroke) }
        }

        /** Drops the open stroke of a pen touch that ends without a release. */
        fun cancel() { if (!erasing) penCancel() }
    }

    // </editor-fold>
}

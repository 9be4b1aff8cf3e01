package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.InkPen
import com.bradania.desktop.reader.PenSwatches
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.drawInkStroke
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.ink.InkDocModel
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reading.InkGeometry
import com.bradania.mendeley.reading.ReadingInkResolver
import com.bradania.mendeley.reading.ReadingInkSpace
import com.bradania.mendeley.reading.ReadingTextRowSpace
import kotlinx.coroutines.Job

/**
 * Reading mode's ink writer.
 *
 * This owns ONLY what the Reading INK LAYER itself generates: the pen/eraser arming + their free
 * gate, the in-flight LIVE stroke, its coalesced sample buffer and its commit (→ `drawReadingInk`),
 * and the swipe-eraser hit test. The free surface, the session's `drawReadingInk`/`eraseInk`
 * bridge and the pointer/tool chrome come in through [state] and the call site.
 *
 * Every settle rides the explicit candidate JSON built from the call site's items, and each
 * finished draw or erase settles through its own applied callback.
 */
class ReadingInkEditor(private val state: ReaderState) {
    enum class Tool { PEN, ERASER }

    /** 현재 무장된 도구 — null 이면 선 입력이 일어나지 않는다. */
    var tool by mutableStateOf<Tool?>(null)

    /** Called when a tool is armed, before the tool is set. */
    var onArm: (() -> Unit)? = null

    /** Arm (or disarm) the pen/eraser; re-tapping the armed tool disarms it. The FREE gate reads
     *  the PaywallGate.INK verdict via [Paywall.require] and is re-read before every gated act
     *  (arm, commit, erase). A denial leaves the editor fully untouched. */
    fun toggle(target: Tool) {
        // Disarming is never gated, so it always succeeds.
        if (tool == target) {
            tool = null
            return
        }
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) return
        // Runs while the old tool is still set.
        onArm?.invoke()
        tool = target
        // Annotations are revealed so the armed tool's ink is visible.
        state.showAnnotations()
    }

    /** 선 입력 모드를 정상 종료한다. */
    fun disarm() {
        tool = null
        live = null
        eraser = null
    }

    /** A live in-flight pen stroke. [points]/[times] are the coalesced sample buffer; [pressures]
     *  mirror them 1:1. [argb]/[widthPx] capture the pen colour+size AT BEGIN so a mid-stroke pen
     *  change can't repaint the wet ink. */
    class Live(val itemId: String, val argb: Int, val widthPx: Float) {
        /**
         * These three lists stay equal in length because `add` appends to each one. They are plain
         * lists, not snapshot state, so `samples` is what signals a change.
         */
        val points: ArrayList<Offset> = ArrayList()
        val times: ArrayList<Long> = ArrayList()
        val pressures: ArrayList<Float> = ArrayList()
    }

    /** 진행 중 펜 획 — 스냅샷 상태가 아니므로 매 포인터 틱마다 리컴포지션을 일으키지 않는다. */
    var live: Live? = null

    /** Total samples accepted; bumped on every added sample so observers redraw the wet stroke. */
    var samples by mutableIntStateOf(0)
        private set

    /** The current swipe-eraser position, keyed by a string. */
    var eraser by mutableStateOf<Pair<String, Offset>?>(null)

    /**
     * This replaces any current live stroke without ending it.
     */
    internal fun begin(item: ReadingItem, density: Float): Live {
        val live = Live(item.id, InkPen.color.argb, InkPen.width.points * density)
        this.live = live
        return live
    }

    internal fun add(stroke: Live, position: Offset, time: Long, pressure: Float) {
        stroke.points.add(position)
        stroke.times.add(time)
        stroke.pressures.add(pressure)
        samples++
    }

    internal fun end(stroke: Live) {
        // The identity check keeps a stale stroke's end from clearing a newer stroke begun since.
        if (this.live === stroke) this.live = null
    }

    private fun candidates(items: List<ReadingItem>) =
        items.joinToString(",", "[", "]") { it.inkCandidateJson }

    /** Commit a draw: ONE `drawReadingInk` call that files the stroke and settles the page's
     *  candidates once the write applies. For text geometry, when the page's bucket is not yet in
     *  text3 space, every stored stroke of that bucket is re-anchored in the NEW layout and the
     *  bucket is rewritten into text3 after the settle; a text3 bucket is left as it is.
     *  Returns the draw's job, or null when nothing files. */
    internal fun commit(
        item: ReadingItem,
        geometry: InkGeometry,
        stroke: Live,
        density: Float,
        items: List<ReadingItem>,
        view: ReadingInkView,
    ): Job? {
        // Return before anything else: the `times.first()` call below would throw on an empty
        // buffer. A single sample is then doubled 1 ms later, so a tap files as a two-point dot.
        if (stroke.points.isEmpty()) return null
        // A tap (no move motion) lands one dot.
        if (stroke.points.size == 1) add(stroke, stroke.points[0], stroke.times[0] + 1L, stroke.pressures[0])
        val bucket = view.buckets[item.inkBucket]
        // An unreadable bucket files nothing.
        if (ReadingInkSpace.isUnknownLabel(bucket?.space)) return null
        // A denied free gate files nothing and disarms the tool.
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
            tool = null
            return null
        }
        // Built from the colour captured at begin, not the current pen.
        val inkColor = InkPen.Ink("", stroke.argb).wire
        val times0 = stroke.times.first()
        // Times become offsets from the first sample, divided by 1000. For example, [5000, 5016,
        // 5050] becomes [0.0, 0.016, 0.05].
        val timesS = stroke.times.map { (it - times0) / 1000.0f }
        val pressures = stroke.pressures.toList()
        val points = stroke.points.toList()
        // Candidates are captured now, so the settle uses the item list as it was at commit, not
        // whatever the list holds when the write applies.
        val candidates = candidates(items)
        return when (geometry) {
            is InkGeometry.Text -> {
                // No spine row under the pen → nothing files.
                val anchor = ReadingTextRowSpace.anchor(
                    points, geometry.layout, geometry.em, geometry.basis,
                ) ?: return null
                // Layout width divided by density. For example, 1600 px at density 2.0 gives
                // 800.0.
                val anchorWidth = (geometry.width / density).toDouble()
                val widthPt = ReadingTextRowSpace.storedWidth(stroke.widthPx, geometry.em)
                // Stored strokes of a not-yet-text3 bucket, re-anchored in the new geometry;
                // strokes that don't resolve or anchor are skipped.
                val rewrite = bucket?.let {
                    // A missing bucket, a text3 bucket or a bucket with null strokes yields a null
                    // rewrite, so no rewrite happens after the settle.
                    if (it.space == "text3") return@let null
                    it.strokes?.mapNotNull { old ->
                        val oldPt = ReadingInkResolver.resolve(
                            old, it.space, geometry, density,
                        ) ?: return@mapNotNull null
                        val newAnchor = ReadingTextRowSpace.anchor(
                            oldPt.points, geometry.layout, geometry.em, geometry.basis,
                        ) ?: return@mapNotNull null
                        Triple(
                            old.id,
                            ReadingTextRowSpace.storedWidth(oldPt.widthPx, geometry.em).toDouble(),
                            ReadingInkResolver.toInkPoints(newAnchor, old.times, old.pressures),
                        )
                    }
                }
                state.session.drawReadingInk(
                    item.inkBucket,
                    item.inkIdentityJson,
                    "text3",
                    anchorWidth,
                    ReadingInkResolver.toInkPoints(
                        anchor,
                        // The anchored points lead with one extra point: time 0, pressure 0.5.
                        listOf(0f) + timesS, listOf(0.5f) + pressures,
                    ),
                    inkColor,
                    widthPt.toDouble(),
                ) { lib ->
                    settleReading(lib, candidates)
                    // This runs inside the applied callback, after the settle, so the rewrite
                    // never runs ahead of the new stroke's own write.
                    if (rewrite != null) lib.rewriteReadingBucket(item.inkBucket, "text3", anchorWidth, rewrite)
                }
            }
            is InkGeometry.Box -> {
                val boxW = geometry.width
                val boxH = geometry.height
                // A box with zero or negative width or height files nothing.
                if (boxW <= 0f || boxH <= 0f) return null
                // Unlike the text branch, the points carry no extra leading sample, and the stored
                // width is px / density.
                state.session.drawReadingInk(
                    item.inkBucket,
                    item.inkIdentityJson,
                    "row",
                    null,
                    ReadingInkResolver.toInkPoints(
                        points.map { ReadingInkResolver.rowStored(it, geometry) },
                        timesS, pressures,
                    ),
                    inkColor,
                    (stroke.widthPx / density).toDouble(),
                ) { lib -> settleReading(lib, candidates) }
            }
        }
    }

    /** Swipe eraser tick. Hits resolved strokes in the GEOMETRY's space, excluding ids already
     *  taken this gesture (a slow drag re-reading one spot must not queue the same id twice).
     *  Returns whether the gesture may CONTINUE: a denied free gate disarms the tool here. */
    internal fun eraseAt(
        item: ReadingItem,
        geometry: InkGeometry,
        point: Offset,
        radiusPx: Float,
        density: Float,
        gesture: Long,
        taken: MutableSet<String>,
        items: List<ReadingItem>,
        view: ReadingInkView,
    ): Boolean {
        // With no bucket there is nothing to erase, so the gesture continues.
        val bucket = view.buckets[item.inkBucket] ?: return true
        // An unreadable bucket: nothing to hit-test, nothing erased, and the tool stays armed.
        if (ReadingInkSpace.isUnknownLabel(bucket.space)) return true
        // The hit radius grows by half the stroke's width. For example, radius 12 px and stroke
        // width 4 px test at 14 px.
        val hit = view.strokes(item.inkBucket, geometry, density)
            .filter { it.id !in taken && ReadingInkResolver.hits(it, point, radiusPx + it.widthPx / 2) }
            .map { it.id }
        // The gate is consulted only when something would actually be erased, so empty sweeps
        // never touch the paywall.
        if (hit.isEmpty()) return true
        // Re-read the verdict before the strokes die, and disarm on denial so one gesture
        // can't press the paywall per swiped stroke.
        if (!Paywall.require(Analytics.PaywallGate.INK, freeSurface = state.freeSurface)) {
            tool = null
            return false
        }
        // Ids are marked taken only after the gate passes, so a denied tick leaves the set
        // unchanged.
        taken.addAll(hit)
        val candidates = candidates(items)
        state.session.eraseInk(hit, gesture, item.inkIdentityJson) { lib -> settleReading(lib, candidates) }
        return true
    }

    /** Settle the reading candidates, skipping a doc with no reading buckets. */
    private suspend fun settleReading(lib: InkDocModel, candidates: String) {
        // A doc without reading buckets skips the settle entirely.
        if (lib.readingBuckets().isNotEmpty()) lib.settleReading(candidates)
    }
}

/**
 * 이 문서의 라이브 획 + 지우개 반경 링을 그린다. 오버레이 로컬 픽셀 좌표가 곧 페이지 공간이다.
 *
 * [ReadingInkEditor.samples] 를 그리기 단계에서 읽으므로, 포인터 상태가 바뀌면 리컴포지션 없이
 * 다시 그려진다.
 */
internal fun DrawScope.drawReadingLive(editor: ReadingInkEditor, item: ReadingItem, density: Float) {
    // This read subscribes the draw phase to the counter. Without it, changes to the plain `live`
    // and `eraser` fields would never trigger a redraw.
    editor.samples
    val live = editor.live
    // The stroke is pinned to the document it began in. Other documents' overlays skip it even
    // while it is live.
    if (live != null && live.itemId == item.id) {
        drawInkStroke(live.points, Color(live.argb), live.widthPx)
    }
    val surroundRing = editor.eraser
    if (surroundRing != null && surroundRing.first == item.id) {
        val center = surroundRing.second
        // The 8 dp ring radius is scaled to pixels. At density 2 this gives 16 px.
        val radius = 8f * density
        // 반투명 흰 원 + 파란 테두리 고리로 지우개 위치를 표시한다.
        drawCircle(Color.White.copy(alpha = 0.35f), radius, center)
        drawCircle(Color(0xFF3679E0), radius, center, style = Stroke(1.5f * density))
    }
}

/**
 * 도구가 무장된 경우에만 이 오버레이가 포인터 입력을 받도록 입력 블록을 붙인다(도구가 없으면 no-op).
 * `pointerInput` 은 문서, 도구, [key] 를 키로 두어 이들이 바뀌면 재시작된다. [geometry] 는 게터로 받아
 * 필요할 때만 계산한다.
 */
internal fun Modifier.readingInkInput(
    model: ReadingSurfaceModel,
    item: ReadingItem,
    key: Any? = null,
    geometry: () -> InkGeometry,
): Modifier {
    val editor = model.inkEditor
    // With no tool armed the modifier is returned unchanged, so the overlay adds no pointer
    // handling for this document.
    val tool = editor.tool ?: return this
    // The tool is captured when the block is attached. Keying on it restarts the gesture loop with
    // the new tool instead of the stale one.
    return pointerHoverIcon(PointerIcon.Crosshair).pointerInput(item.id, tool, key) {
        awaitEachGesture { readingInkGesture(geometry, tool, model, editor, item) }
    }
}

/** 무장된 잉크 도구의 가로 도구 바 — 펜 색, 도구 힌트, 완료 버튼. */
@Composable
fun ReadingInkBar(model: ReadingSurfaceModel) {
    val editor = model.inkEditor
    val tool = editor.tool ?: return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (tool == ReadingInkEditor.Tool.PEN) {
            // 펜이 무장된 동안 다음 획의 색을 이 줄에서 고른다.
            PenSwatches()
            VerticalDivider(modifier = Modifier.height(20.dp).padding(horizontal = 4.dp))
        }
        val hint = Strings.get(
            if (tool == ReadingInkEditor.Tool.PEN) "reader.tool.pen.hint" else "reader.tool.eraser.hint",
        )
        Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
        // Remembering the reference keeps the same onClick instance across recompositions for this
        // editor.
        TextButton(onClick = remember(editor) { editor::disarm }) {
            Text(
                Strings.get("reader.tool.done"),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

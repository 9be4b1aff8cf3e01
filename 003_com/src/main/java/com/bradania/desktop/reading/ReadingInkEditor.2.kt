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
import com.bradania.desktop.reader.PenSwatches
import com.bradania.desktop.reader.drawInkStroke
import com.bradania.mendeley.reading.InkGeometry

/** 진행 중 펜/지우개 입력 — 문서가 아닌 캔버스 에디터 상태다. */
internal class ReadingInkEditor {
    enum class Tool { PEN, ERASER }

    /** 진행 중 펜 획 — 어느 문서(itemId)·페이지에 속하는지와 색·굵기·점들. */
    data class Live(
        val itemId: String,
        val page: Int,
        val argb: Int,
        val widthPx: Float,
        val points: List<Offset>,
    )

    /** 현재 무장된 도구 — null 이면 선 입력이 일어나지 않는다. */
    var tool by mutableStateOf<Tool?>(null)

    /** 다음 획의 그리기 색(ARGB). */
    var penArgb by mutableStateOf(PenSwatches.DEFAULT_ARGB)

    /** 진행 중 펜 획 — 스냅샷 상태가 아니므로 매 포인터 틱마다 리컴포지션을 일으키지 않는다. */
    var live: Live? = null

    /** 마우스 커서 아래의 지우개 반경 링 — 고빈도로 바뀌는 상태라 마찬가지로 스냅샷 상태가 아니다. */
    var eraser: Pair<String, Offset>? = null

    /** 획 상태가 바뀔 때마다 올리는 단조 카운터 — 그리기 단계가 이를 읽어 다시 그린다. */
    var samples by mutableIntStateOf(0)

    /** 진행 중 펜 획을 시작하고, 그 획이 속한 문서와 페이지를 고정한다. */
    fun beginStroke(item: ReadingItem, page: Int) {
        // With no pen armed, `live` stays null. Later extendStroke calls then return early.
        if (tool != Tool.PEN) return
        live = Live(item.id, page, penArgb, item.width.toFloat(), emptyList())
        samples++
    }

    /** 마지막 점에서 충분히 움직였을 때만 진행 중 획에 점을 덧붙인다. */
    fun extendStroke(offset: Offset) {
        val current = live ?: return
        // Squared distance above 0.25 means the pointer moved more than 0.5 px from the last
        // point. A move of (0.3, 0.3) gives 0.18 and is dropped. The first point always passes,
        // because an empty list falls back to Float.MAX_VALUE.
        if (current.points.lastOrNull()?.let { (it - offset).getDistanceSquared() } ?: Float.MAX_VALUE > 0.25f) {
            live = current.copy(points = current.points + offset)
            samples++
        }
    }

    /** 진행 중 획 마무리 — 도구를 유지한 채 href 에 커밋한다. */
    fun finishStroke(model: ReadingSurfaceModel, href: String) {
        if (!Flags.READING_INK_TOOLS) return
        if (tool != Tool.PEN) return
        val cur = live ?: return
        // The stroke is cleared and the counter bumped before the size check. A discarded tap
        // still removes its preview from the overlay.
        live = null
        samples++
        if (cur.points.size < 2) return // 탭(단점 획)은 버린다.
        model.addInk(
            href,
            InkGeometry.simplify(
                InkGeometry.Stroke(
                    page = cur.page,
                    argb = cur.argb,
                    widthPx = cur.widthPx,
                    points = cur.points,
                ),
            ),
        )
    }

    /** 도구 선택 또는 해제. */
    fun setTool(next: Tool?) {
        tool = next
        // Switching tools drops an unfinished stroke without committing it. It also hides the
        // eraser ring.
        live = null
        eraser = null
    }

    /** 선 입력 모드를 정상 종료한다. */
    fun disarm() {
        tool = null
        live = null
        eraser = null
    }

    /** 페이지 공간에서 탭으로 선을 지운다. 이 페이지에 닿은 선이 없으면 false 를 돌려준다. */
    fun eraseAt(model: ReadingSurfaceModel, href: String, page: Int, point: Offset): Boolean {
        if (!Flags.READING_INK_TOOLS) return false
        if (tool != Tool.ERASER) return false
        if (!model.readingEraseAt(href, page, point)) return false // 이 탭이 지울 선 없음
        // The counter is bumped only when something was actually erased, so a miss causes no
        // redraw.
        samples++
        return true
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
        awaitEachGesture { readingInkInputGesture(geometry, tool, model, editor, item) }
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

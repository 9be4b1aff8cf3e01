/*
 * Provides the reading surface's ink tools: a toolbar shown while a pen or eraser is armed, a draw
 * pass that overlays the in-progress stroke and eraser cursor on one item, a pointer modifier that
 * hands each gesture to awaitReadingInkGesture, and a hit test that maps an eraser path to the
 * annotation ids it crosses. The bar, the draw pass and the modifier all read the same
 * ReadingInkEditor from model.inkEditor. When its tool is null, the bar renders nothing and the
 * modifier adds nothing.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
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
import com.bradania.mendeley.annotations.EraserMarkHit
import com.bradania.mendeley.reading.InkGeometry
import com.bradania.desktop.reading.ReadingItem

@Composable
fun ReadingInkBar(model: ReadingSurfaceModel) {
    val editor = model.inkEditor
    // Returning when no tool is armed hides the whole bar, so disarming the editor removes it on
    // the next composition.
    val tool = editor.tool ?: return

    val scroll = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pen swatches and their divider appear only for the pen, and the hint text switches
        // between the pen and eraser keys.
        if (tool == ReadingInkEditor.Tool.PEN) {
            PenSwatches()
            VerticalDivider(
                modifier = Modifier
                    .height(20.dp)
                    .padding(horizontal = 4.dp),
            )
        }
        Text(
            text = Strings.get(
                if (tool == ReadingInkEditor.Tool.PEN) "reader.tool.pen.hint"
                else "reader.tool.eraser.hint",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
        // Remembering on editor keeps one callback instance for each editor, not a new one on
        // every recomposition.
        val disarm = remember(editor) { editor::disarm }
        TextButton(onClick = disarm) {
            Text(Strings.get("reader.tool.cancel"), style = MaterialTheme.typography.labelMedium)
        }
    }
}

fun DrawScope.drawReadingLive(
    editor: ReadingInkEditor,
    item: ReadingItem,
    density: Float,
) {
    // Read so the drawing is invalidated whenever new samples arrive.
    editor.samples
    val live = editor.live
    // Only a stroke belonging to this item is drawn, so each item's draw pass skips strokes made
    // on other items.
    if (live != null && live.itemId == item.id) {
        drawInkStroke(live.points, Color(live.argb), live.widthPx)
    }
    // The eraser state is a pair of item id and cursor center, and it is drawn only on its own
    // item.
    editor.eraser?.let { (itemId, at) ->
        if (itemId == item.id) {
            // The radius scales with density: at density 2 it is 16 px, with a 3 px outline.
            val r = 8f * density
            drawCircle(
                color = Color.White.copy(alpha = 0.35f),
                radius = r,
                center = at,
            )
            drawCircle(
                color = Color(0xFF3679E0),
                radius = r,
                center = at,
                style = Stroke(width = 1.5f * density),
            )
        }
    }
}

fun Modifier.readingInkInput(
    model: ReadingSurfaceModel,
    item: ReadingItem,
    key: Any? = null,
    marks: () -> List<Pair<String, List<Rect>>> = { emptyList() },
    geometry: () -> InkGeometry,
): Modifier {
    val editor = model.inkEditor
    // With no tool armed, the receiver is returned unchanged, so the item keeps its ordinary
    // pointer handling.
    val tool = editor.tool ?: return this
    return pointerHoverIcon(PointerIcon.Crosshair)
        .pointerInput(item.id, tool, key) {
            awaitEachGesture {
                awaitReadingInkGesture(geometry, tool, model, editor, item, marks)
            }
        }
}

/** Annotation ids whose mark rects the eraser path crosses. */
fun columnMarksCrossed(path: FloatArray, marks: List<Pair<String, List<Rect>>>): List<String> {
    // A path of fewer than two floats, or an empty mark list, yields an empty result.
    if (path.size < 2 || marks.isEmpty()) return emptyList()
    // Reach is built once per path and acts as a cheap prefilter through mayMeet before the exact
    // crosses test.
    val reach = EraserMarkHit.Reach.of(path)
    // A LinkedHashSet keeps ids in first-hit order without duplicates, so a repeated id is skipped
    // once it has been hit.
    val hit = LinkedHashSet<String>()
    for ((id, rects) in marks) {
        if (id in hit) continue
        // any stops at the first rect the path crosses.
        val crossed = rects.any { r ->
            reach.mayMeet(r.left, r.top, r.right, r.bottom) &&
                EraserMarkHit.crosses(
                    path,
                    r.left,
                    r.top,
                    r.right,
                    r.bottom,
                )
        }
        if (crossed) hit += id
    }
    return hit.toList()
}

package com.bradania.desktop.reading

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.reader.rememberHeldRender
import com.bradania.zotero.reading.ReadingItem

// Draws a cropped equation image, or its text with the equation number beside it.
@Composable
private fun EquationBlock(item: ReadingItem, model: ReadingSurfaceModel, onRevealSource: (Int) -> Unit) {
    val state = model.state
    val density = LocalDensity.current.density
    val scale = model.scale
    val region = remember(item.id, model.sources) { ReadingAnnotationMap.cropRegion(item, model.sources) }
    // The crop is rendered at twice the screen density and keyed by item id and region, so a held
    // image is reused until either changes. A null region gives no crop.
    val crop = rememberHeldRender(
        region?.let { item.id to it },
        produce = { region?.let { (page, rect) -> state.renderRegion(page, rect, density * 2f) } },
    ).image

    // Size of the equation box, reported by onSizeChanged.
    val blockSize = remember { mutableStateOf(IntSize.Zero) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = (26 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A single click previews only a cropped image. A double click falls back to sourcePage -
        // 1 when there is no region.
        val gestures = Modifier
            .weight(1f)
            .onSizeChanged { blockSize.value = it }
            .combinedClickable(
                onClick = { if (crop != null) model.setPreview(item) },
                onDoubleClick = { onRevealSource((region?.first ?: (item.sourcePage - 1))) },
            )
            .drawWithContent {
                // Ink is drawn before the content, so strokes sit beneath the equation.
                drawInkLayer(model, item.id, density)
                drawContent()
            }
        // The geometry lambda reads blockSize on each call, so ink uses the latest measured size.
        Box(
            modifier = readingInkInput(
                modifier = gestures,
                model = model,
                item = item,
                geometry = { InkGeometry(region, blockSize.value) },
            ),
            contentAlignment = Alignment.Center,
        ) {
            if (crop != null) {
                // Dividing by density * 2 undoes the render scale. A 200 px crop at density 1 is
                // 100 dp, capped at 160 dp when scale is 1.
                Image(
                    bitmap = crop,
                    contentDescription = item.text,
                    modifier = Modifier.fillMaxWidth(0.8f)
                        .heightIn(max = (crop.height / (density * 2f) * 1.6f * scale).dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    text = item.text.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = (18 * scale).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (29 * scale).sp,
                )
            }
        }
        // The number is shown only beside the text fallback.
        if (crop == null) {
            item.equationNumber?.let { number ->
                Text(
                    text = number,
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (18 * scale).sp,
                )
            }
        }
    }
}

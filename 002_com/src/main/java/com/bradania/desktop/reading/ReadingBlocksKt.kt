/*
 * FigureBlock draws one figure item of the reading surface. It looks up the page region to crop
 * and shows it as an image in a clickable card, with highlight area marks painted over it and ink
 * input mapped to the card's pixels. If there is no crop image, a fixed-height placeholder takes
 * its place. A pin button sits over the top-end corner when the state gives a pinnable figure id,
 * and a centered caption row follows. While mounted, the card reports its window bounds to the
 * model, and it unmounts its index from the model when disposed.
 */
package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bradania.desktop.reader.rememberHeldRender
import com.bradania.zotero.reading.ReadingItem
import com.bradania.mendeley.reading.InkGeometry

/**
 * Draws one figure block: its cropped image, its pin button and its caption.
 */
@Composable
internal fun FigureBlock(
    index: Int,
    item: ReadingItem,
    model: ReadingSurfaceModel,
    onRevealSource: (sourcePage: Int) -> Unit,
) {
    // Keyed on index and model, so unmountBlock runs for this index when the block leaves
    // composition or either key changes. This pairs with the setPageRect calls made while the card
    // is positioned.
    DisposableEffect(index, model) { onDispose { model.unmountBlock(index) } }
    val state = model.state
    val density = LocalDensity.current.density
    val sources = model.sources
    // Recomputed only when the item id or the sources change. The result is a (page, rect) pair,
    // or null when cropRegion finds no region.
    val region = remember(item.id, sources) { ReadingAnnotationMap.cropRegion(item, sources) }
    // Renders the cropped region of the source page at twice the screen density.
    val crop = rememberHeldRender(region?.let { item.id to it }) {
        // The render key pairs the item id with the region, so a new region gives a new render.
        // With a null region the key is null and the lambda yields no image. At density 2 the
        // render scale is 4.
        region?.let { (page, rect) -> state.renderRegion(page, rect, 2f * density) }
    }.image
    // sourcePage is 1-based; the viewer's page index is one less.
    val sourcePage = region?.first ?: (item.sourcePage!! - 1)
    // Marks are looked up over padded(rect) rather than the raw rect. Without a region the list is
    // empty and nothing is painted.
    val areas = region?.let { (page, rect) -> ReadingAnnotationMap.areaMarks(page, padded(rect), state.shownHighlights) }
        .orEmpty()
    Column(Modifier.fillMaxWidth().padding(bottom = 36.dp)) {
        val shape = RoundedCornerShape(12.dp)
        Box {
            if (crop != null) {
                // Held in state so the ink mapping lambda reads the latest card size. It stays
                // zero until the first onSizeChanged callback.
                var cardSize by remember { mutableStateOf(IntSize.Zero) }
                // The mark whose id matches the selected annotation is emphasised: fill alpha 0.22
                // instead of 0.12, and a 2 dp outline instead of 1 dp.
                val pressedAreaId = model.selectedAnnotationId
                val areaColor = MaterialTheme.colorScheme.primary
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                        .clip(shape)
                        .onSizeChanged { cardSize = it }
                        .onGloballyPositioned { coords ->
                            if (region != null) model.setPageRect(index, coords.boundsInWindow())
                        }
                        // Click previews the item; double-click reveals its source page.
                        .combinedClickable(
                            onClick = { model.setPreview(item) },
                            onDoubleClick = { onRevealSource(sourcePage) },
                        )
                        .pointerHoverIcon(PointerIcon.Hand)
                        // Paints the crop first, then the area marks on top of it.
                        .drawWithContent {
                            drawContent()
                            for (mark in areas) {
                                // Mark rects are fractions of the card, so they are scaled by the
                                // drawn size. For example, left 0.25 on a 400 px wide card gives x
                                // = 100.
                                val scaleX = size.width
                                val scaleY = size.height
                                drawRect(
                                    areaColor,
                                    topLeft = Offset(mark.rect.left * scaleX, mark.rect.top * scaleY),
                                    size = Size(mark.rect.width() * scaleX, mark.rect.height() * scaleY),
                                    alpha = if (mark.id == pressedAreaId) 0.22f else 0.12f,
                                )
                                // The outline is drawn over the fill at alpha 0.8. Stroke width is
                                // in dp converted by density, so 1 dp at density 2 is 2 px.
                                drawRect(
                                    areaColor,
                                    topLeft = Offset(mark.rect.left * scaleX, mark.rect.top * scaleY),
                                    size = Size(mark.rect.width() * scaleX, mark.rect.height() * scaleY),
                                    alpha = 0.8f,
                                    style = Stroke(width = (if (mark.id == pressedAreaId) 2f else 1f) * density),
                                )
                            }
                        }
                        .readingInkInput(model, item) {
                            // Fits the page region, or the unit rect when there is no region, into
                            // the card's pixel bounds. Before the first size callback those bounds
                            // are 0 by 0.
                            val size = cardSize
                            InkGeometry.fit(
                                region?.second ?: RectF(0f, 0f, 1f, 1f),
                                RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()),
                            )
                        },
                    shape = shape,
                    color = Color.White,
                ) {
                    // FillWidth scales the image to the card's width and keeps its aspect ratio,
                    // so the card's height follows the crop.
                    Image(
                        bitmap = crop,
                        contentDescription = item.shownCaption,
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // Placeholder shown when no crop is available.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(shape)
                        .combinedClickable(onClick = {}, onDoubleClick = { onRevealSource(sourcePage) }),
                    shape = shape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // The placeholder's single click is a no-op; only the double-click reveals the
                    // source page.
                    FigurePlaceholder(item)
                }
            }
            // Placed after the card inside the Box so it draws on top. It is shown only when
            // pinnableFigureId returns a non-null id.
            state.pinnableFigureId(item)?.let { figureId ->
                FigurePinButton(state, figureId, Modifier.align(Alignment.TopEnd).padding(8.dp))
            }
        }
        // The caption row appears only when shownCaption is non-null. The first two sizes scale
        // with model.scale (at scale 1.2 they become 18 and 21.6), while the third stays a fixed
        // 15.
        item.shownCaption?.let { caption ->
            ReadingTextRow(
                index,
                item,
                caption,
                model,
                null,
                emptyList(),
                15f * model.scale,
                18f * model.scale,
                15f,
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                align = TextAlign.Center,
                isCaption = true,
                scripts = item.shownCaptionScripts,
            )
        }
    }
}

/*
 * Shows a popup card for the figure mention that the hover state currently marks as shown. The
 * card holds a preview of the figure region, the caption or label, and buttons to pin or jump. The
 * page and region come from the figure slot when it holds this caption with a region, and
 * otherwise from the mention's own target. Pointer enter and exit on the card are reported back to
 * the hover state. Each button dismisses the hover before it acts on the reader state.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.bradania.desktop.i18n.Strings
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/** Scale of the preview relative to the figure region, and the caps on its size in dp. */
private const val PREVIEW_SCALE = 1.6f
private const val PREVIEW_MAX_WIDTH_DP = 500f
private const val PREVIEW_MAX_HEIGHT_DP = 420f

@Composable
fun FigureHoverCard(state: ReaderState, hover: FigureHoverState) {
    // Nothing to show until a mention is hovered.
    val shown = hover.shown ?: return
    val mention = shown.mention

    // The raw density factor is passed to the renderer and used as a remember key, so a density
    // change produces a fresh render.
    val density = LocalDensity.current.density
    val anchor = shown.anchor
    // Recreated only when the anchor moves.
    val positionProvider = remember(anchor) { BelowWords(anchor) }

    Popup(
        popupPositionProvider = positionProvider,
    ) {
        Surface(
            modifier = Modifier
                // Caps the card width at 520dp.
                .widthIn(max = 520.dp)
                // Track whether the pointer is over the card.
                .onPointerEvent(PointerEventType.Enter) { hover.overCard(true) }
                .onPointerEvent(PointerEventType.Exit) { hover.overCard(false) },
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                // Text block is start-aligned; the preview centers itself inside it.
                horizontalAlignment = Alignment.Start,
            ) {
                // A figure held in the slot with a region takes precedence over the mention's own target.
                val slotFigure = state.figureSlot.figure(mention.captionId)
                // The slot's page is used only when the slot also supplies a region, so it pairs
                // with the region picked on the next line.
                val page = slotFigure?.region?.let { slotFigure.pageIndex } ?: mention.targetPage
                val region = slotFigure?.region ?: mention.targetRegion
                // The held render is keyed on the page and region pair, so a different figure
                // target starts a new render.
                val renderKey = page to region
                val caption = mention.caption

                // The suspend lambda is rebuilt only when state, page, region or density change,
                // so recomposition alone does not hand rememberHeldRender a new renderer.
                val renderer = remember(state, page, region, density) {
                    suspend { renderHeldFigure(state, page, region, density) }
                }
                val held = rememberHeldRender(renderKey, renderer)
                // The frame is sized from the region, not from the bitmap. While held.image is
                // still null the box stays empty but keeps its size, so the card does not jump
                // when the image arrives.
                Box(
                    modifier = Modifier.size(previewSize(region)),
                    contentAlignment = Alignment.Center,
                ) {
                    held.image?.let {
                        Image(
                            bitmap = it,
                            contentDescription = caption,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                // Without a caption, the mention's label is shown instead, in the label style and
                // without a line limit.
                if (caption != null) {
                    Text(
                        text = caption,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    Text(
                        text = mention.label,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The actions wrap onto further rows when the card is narrow.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (state.figureSlotOffered && state.figureSlot.contains(mention.captionId)) {
                        // Pin is offered only when the figure slot is enabled and holds this figure.
                        CardButton(Strings.get("figureSlot.pin"), pin = true) {
                            // The hover is dismissed first, so the card closes whether or not the
                            // pin call changes what is displayed.
                            hover.dismiss()
                            state.pinFigure(mention.captionId)
                        }
                    }
                    // Jump is always offered, whatever the figure slot holds.
                    CardButton(Strings.get("figureSlot.jump"), pin = false) {
                        hover.dismiss()
                        state.jumpToMention(mention)
                    }
                }
            }
        }
    }
}

@Composable
private fun CardButton(
    text: String,
    pin: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
    ) {
        // The icon is decorative, with a null description, because the text label beside it
        // carries the meaning.
        Icon(
            imageVector = if (pin) Icons.Outlined.PushPin else Icons.Outlined.SubdirectoryArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/** Preview frame size: the region scaled by [PREVIEW_SCALE], then shrunk uniformly (never
 *  enlarged) to fit the maximum width and height. */
fun previewSize(region: RectF): DpSize {
    // abs keeps inverted rectangles positive, and the 1f floor avoids zero sizes and division by
    // zero in the cap below. For example, a 400 by 100 region becomes 640 by 160.
    val nativeWidth = abs(region.width()).coerceAtLeast(1f) * PREVIEW_SCALE
    val nativeHeight = abs(region.height()).coerceAtLeast(1f) * PREVIEW_SCALE
    // A single factor no larger than 1 scales both sides, which preserves the aspect ratio. For
    // 640 by 160 the factor is min(1, 0.78125, 2.625) = 0.78125, giving 500 by 125 dp.
    val cap = minOf(
        1f,
        PREVIEW_MAX_WIDTH_DP / nativeWidth,
        PREVIEW_MAX_HEIGHT_DP / nativeHeight,
    )
    return DpSize((nativeWidth * cap).dp, (nativeHeight * cap).dp)
}

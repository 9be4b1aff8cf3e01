package com.bradania.desktop.reading

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.rememberHeldRender
import com.bradania.zotero.reading.ReadingItem

/** Page image for a reading item: the highlight crop on a white card with a rounded border, and a
 *  page label with a trailing button that reveals the source. Clicking the image opens the in-app
 *  preview; double-clicking it reveals the source. Falls back to a page-shaped placeholder until the
 *  highlight's crop renders from the page. */
@Composable
private fun PageImageBlock(item: ReadingItem, model: ReadingSurfaceModel, onRevealSource: (Int) -> Unit) {
    val state = model.state
    // Render the image at 2× the screen density.
    val density = LocalDensity.current.density

    // Resolve the bounds + page index once per annotation; the render hook keys on the same tuple so
    // recompositions don't re-render the region.
    val region = remember(item.id, state.pageSizes) { ReadingAnnotationMap.pageRegion(item, state.pageSizes) }
    // Pairing the item id with the region makes a new page-size list that moves the region trigger
    // a fresh render. A null region gives a null key.
    val key = region?.let { item.id to it }
    val crop = rememberHeldRender(key) {
        // With no resolvable region the render yields null, so crop stays null and the placeholder
        // remains.
        val (page, rect) = region ?: return@rememberHeldRender null
        // The scale tracks the display, so at density 1.5 the region renders at 3.
        state.renderRegion(page, rect, 2f * density)
    }.image
    // sourcePage is 1-based, and pageSizes and onRevealSource take a 0-based index. A sourcePage
    // of 0 gives -1, and getOrNull then returns null, so the placeholder falls back to the default
    // ratio.
    val page = item.sourcePage.toInt() - 1
    val label = Strings.get("reading.page", item.sourcePage)

    Column(Modifier.fillMaxWidth().padding(bottom = 36.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Page label and reveal button above the image.
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the label take the leftover width, pinning the button to the end of
            // the row.
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { onRevealSource(page) }) { Text(Strings.get("reading.locateSource")) }
        }

        val shape = RoundedCornerShape(12.dp)
        // The highlight card. Background is rendered on pure white so the image's transparent pixels
        // read as "nothing here" and the crop floats on the card. `ContentScale.Fit` keeps the crop's
        // aspect.
        if (crop != null) {
            // Both handlers are remembered so combinedClickable keeps the same lambdas across
            // recompositions. They are rebuilt only when their inputs change.
            val onReveal = remember(onRevealSource, page) { { onRevealSource(page) } }
            val onOpenImage = remember(model, item) { { model.setPreview(item) } }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                    .clip(shape)
                    // `onOpenImage` opens the in-app preview; a double-click reveals the source on the page.
                    .combinedClickable(onClick = onOpenImage, onDoubleClick = onReveal)
                    .pointerHoverIcon(PointerIcon.Hand),
                shape = shape,
                color = Color.White,
            ) {
                // With full width and Fit, the card's height follows the crop's aspect.
                Image(
                    bitmap = crop,
                    contentDescription = label,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Placeholder while the crop renders, sized to the page's aspect (or a default ratio when
            // the page size is unknown) so the loaded card doesn't pop in with a height jump.
            val size = state.pageSizes.getOrNull(page)
            // The ratio is height over width, and the width check keeps this from dividing by
            // zero. For example, an 800×600 (height×width) page gives 1.333, so a 400dp-wide card
            // reserves about 533dp.
            val aspect = if (size != null && size.width > 0) size.height.toFloat() / size.width else 1.2941177f
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The constraints scope is passed in so the placeholder can size itself from
                // maxWidth.
                pageImageBlockFallbackContent(aspect, shape, this)
            }
        }
    }
}

/** Skeleton placeholder for the highlight's loading state, sized to the page's aspect and framed with
 *  the same outlineVariant border as the loaded card, with a `reading.image` plate mark in the corner. */
@Composable
private fun pageImageBlockFallbackContent(
    aspect: Float,
    shape: RoundedCornerShape,
    scope: BoxWithConstraintsScope,
) {
    // Width is fixed to maxWidth and height to maxWidth × aspect, which matches the loaded card.
    Box(
        modifier = Modifier
            .width(scope.maxWidth)
            .height(scope.maxWidth * aspect)
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), shape)
            .clip(shape)
            .shimmer()
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // Plate mark pinned to the bottom-end corner.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
            // uppercase() here uses the default locale.
            Text(
                text = Strings.get("reading.image").uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Serif),
            )
        }
    }
}

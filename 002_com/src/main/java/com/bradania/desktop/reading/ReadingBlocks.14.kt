package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingItem

@Composable
private fun readingTextRowCall(
    index: Int,
    item: ReadingItem,
    text: String,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: List<AreaMark>,
    fontSize: Float,
    lineHeight: Float,
    baseSize: Float,
    modifier: Modifier,
    weight: FontWeight,
    color: Color,
    textAlign: TextAlign,
    caption: Boolean,
    inlineMath: List<InlineMathSpan>,
    scripts: List<ScriptSpan>
) {
    ReadingTextRow(
        index, item, text, model, geometry, markups, fontSize, lineHeight, baseSize, modifier,
        weight, color, textAlign, caption, inlineMath, scripts
    )
}

/**
 * When the card leaves composition, its placement entry and any pending voice tap for this index
 * are cleared so neither outlives the card.
 */
private fun figureDisposable(
    model: ReadingSurfaceModel, index: Int,
       disposableScope: DisposableEffectScope
): DisposableEffectResult =
    disposableScope.onDispose {
        model.placement.forgetCard(index)
        model.voice.voiceReleaseTap(VoiceKey.Figure(index), cancel = true)
    }

/**
 * Stored so figureGeometry can map ink to the card's measured size.
 */
private fun figureCardSizeChanged(cardSize: MutableState<IntSize>, it: IntSize) {
    cardSize.value = it
}

private fun figureCardPlaced(
    region: Pair<Int, RectF>?,
    model: ReadingSurfaceModel,
    index: Int,
    coordinates: LayoutCoordinates
) {
    // A card with no source region is never registered. The rect is padded before it is handed to
    // placement.
    region?.let { (page, rect) ->
        model.placement.cardPlaced(index, coordinates, page, padded(rect))
    }
}

private fun drawFigureContent(
    areas: List<AreaMark>,
    selectedId: String,
    outline: Color,
    model: ReadingSurfaceModel,
    item: ReadingItem,
    density: Float,
    scope: ContentDrawScope
) {
    // Order sets stacking: the image first, then area marks, saved ink, and the live editor stroke
    // on top.
    scope.drawContent()
    scope.drawAreas(areas, selectedId, outline)
    // Ink strokes are built only when the item's bucket has any, and are scaled to the current
    // draw size rather than the stored card size.
    if (model.ink.has(item.inkBucket))
        scope.drawReadingInk(
            model.ink.strokes(
                item.inkBucket,
                InkGeometry.Box(scope.size.width, scope.size.height),
                density
            )
        )
    scope.drawReadingLive(model.inkEditor, item, density)
}

private fun figureGeometry(
    region: Pair<Int, RectF>?,
    cardSize: MutableState<IntSize>
): InkGeometry {
    // The page passed is one higher than the region's index. A null region leaves both page and
    // box null, and the size stays 0×0 until the first size change is reported.
    return InkGeometry.Box(
        cardSize.value.width.toFloat(), cardSize.value.height.toFloat(),
        region?.first?.plus(1), region?.second?.pdfBox()
    )
}

@Composable
private fun figureImage(crop: ImageBitmap, item: ReadingItem) {
    Image(
        crop, item.captionText, Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
    )
}

@Composable
private fun figurePlaceholder(item: ReadingItem) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the exact type "table" selects the table icon and text; any other type falls back
        // to the figure placeholder.
        Icon(
            if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image,
            null, Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            if (item.type == "table") Strings.get("reading.table.placeholder", item.sourcePage)
            else Strings.get("reading.figure.placeholder", item.sourcePage),
            Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun figureBlockCall(
    index: Int,
    item: ReadingItem,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit
) {
    FigureBlock(index, item, model, onRevealSource)
}

@Composable
private fun pageImageFigure(crop: ImageBitmap, label: String) {
    Image(
        crop, label, Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
    )
}

// Placeholder surface sized to the page image's aspect ratio
@Composable
private fun pageImageSurface(
    aspect: Float,
    shape: RoundedCornerShape,
    it: BoxWithConstraintsScope
) {
    // The aspect is height over width, so a 400dp column with aspect 1.5 reserves 600dp.
    Surface(
        Modifier.fillMaxWidth().height(it.maxWidth * aspect),
        shape = shape, color = MaterialTheme.colorScheme.surfaceVariant, content = {}
    )
}

@Composable
private fun pageImageBlockCall(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit
) {
    PageImageBlock(item, model, onRevealSource)
}

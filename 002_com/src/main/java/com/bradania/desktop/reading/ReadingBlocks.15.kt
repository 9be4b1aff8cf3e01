package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bradania.desktop.reader.ReaderState
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.InlineMathSpan
import com.bradania.zotero.reading.ReadingItem
import kotlinx.coroutines.CoroutineScope

@Composable
private fun PinButton(
    state: ReaderState,
    captionId: String,
    pinned: Boolean,
    label: String,
) {
    val surface = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    Surface(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .clickable { state.pinFigure(captionId) }
            .pointerHoverIcon(PointerIcon.Hand),
        shape = CircleShape,
        color = surface,
        shadowElevation = 2.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = if (pinned) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Record the equation block's painted size for ink geometry. */
private fun equationBlockSizeChanged(
    boxSize: MutableState<IntSize>,
    size: IntSize,
) {
    boxSize.value = size
}

/** Draw the equation block's saved ink plus any live stroke onto its content. */
private fun drawEquationBlockContent(
    model: ReadingSurfaceModel,
    item: ReadingItem,
    density: Float,
    scope: ContentDrawScope,
) {
    // Content is drawn first so that ink lands on top of it.
    scope.drawContent()
    if (model.ink.has(item.inkBucket)) {
        val geometry = InkGeometry.Box(scope.size.width, scope.size.height)
        drawReadingInk(scope, model.ink.strokes(item.inkBucket, geometry, density))
    }
    // The live stroke is drawn even when the bucket has no saved ink, and it is painted above the
    // saved strokes.
    drawReadingLive(scope, model.inkEditor, item, density)
}

/** Geometry of an equation block's strokes against its painted size. */
private fun equationBlockGeometry(
    region: Pair<Int, RectF>?,
    boxSize: MutableState<IntSize>,
): InkGeometry {
    // The geometry uses the last size stored by equationBlockSizeChanged, so strokes are laid out
    // against the painted box, not the region.
    val width = boxSize.value.width.toFloat()
    val height = boxSize.value.height.toFloat()
    // The region's index is shifted by one, so index 0 becomes page 1. A null region leaves both
    // page and pageBox null.
    return InkGeometry.Box(
        width = width,
        height = height,
        page = region?.first?.plus(1),
        pageBox = region?.second?.let { pdfBox(it) },
    )
}

/** One inline-math token: a rendered mask tinted to the body colour.
 *  Nothing is drawn until the mask is available. */
@Composable
private fun InlineMath(
    span: InlineMathSpan,
    pxPerPoint: Float,
    load: suspend CoroutineScope.(InlineMathSpan, Float) -> ImageBitmap?,
    color: Color,
) {
    // The state is created once, so on a new span or scale the old mask stays shown until the
    // reload finishes. A null result hides the image.
    val mask by androidx.compose.runtime.produceState<ImageBitmap?>(
        initialValue = null,
        span,
        pxPerPoint,
    ) {
        value = load(span, pxPerPoint)
    }
    // A local copy is needed because a delegated property cannot be smart-cast.
    val bitmap = mask
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            // With tint the mask's own colour is ignored: channels come from
            // the body text, alpha from pixel alpha.
            colorFilter = ColorFilter.tint(color),
        )
    }
}

package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingMarker
import com.bradania.desktop.ui.PaletteSwatch
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.reader.TextCaptureOutcome

/** Palet dizinini, sabit bir opaklık (0x59 ≈ %35) eklenmiş ARGB'ye indirger. */
fun markerArgb(paletteIndex: Int): Int {
    // An out-of-range index clamps to the nearest palette entry, but an empty palette would throw
    // here.
    val (r, g, b) = ReaderState.PALETTE[paletteIndex.coerceIn(ReaderState.PALETTE.indices)]
    // For example, (255, 200, 0) gives 0x59FFC800.
    return (0x59 shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * İşaretçi aracı seçiliyken ve ters dönüşüm varken sayfaya çizim girişini bağlar;
 * aksi halde değiştiricide bir şey değişmez.
 */
internal fun Modifier.pageMarkerInput(
    state: ReaderState,
    pageIndex: Int,
    inverse: FloatArray?,
    live: LiveInk,
    navigation: PageTouchNavigation?,
): Modifier {
    val m = inverse ?: return this
    if (state.tool != ReaderState.Tool.MARKER) return this
    val argb = markerArgb(state.paletteIndex)
    // Any change of page, inverse or colour restarts the gesture handler.
    return pointerInput(pageIndex, Matrix(m), argb) {
        val minTravel = ReadingMarker.MIN_TRAVEL.toPx()
        // The gesture turns two-finger touches into page navigation; without navigation those
        // are ignored.
        awaitEachGesture {
            pageMarkerGesture(live, argb, pageIndex, navigation ?: PageTouchNavigation(), minTravel, state, Matrix(m))
        }
    }
}

/** Sayfa-birim noktalarını düz `[x0, y0, …]` dizisine açar. */
internal fun pagePoints(points: List<Offset>): FloatArray {
    // Two floats per point, so an empty list gives an empty array.
    val out = FloatArray(points.size * 2)
    points.forEachIndexed { i, p ->
        out[i * 2] = p.x
        out[i * 2 + 1] = p.y
    }
    return out
}

/** İşaretçi araç şeridi: renk paleti, durum etiketi ve seçim aracına dönüş düğmesi. */
@Composable
fun MarkerToolBar(state: ReaderState) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReaderState.PALETTE.indices.forEach { index ->
            PaletteSwatch(index, state.paletteIndex == index) { state.paletteIndex = index }
        }
        VerticalDivider(Modifier.height(20.dp).padding(horizontal = 4.dp))
        Text(
            text = Strings[markerStatusKey(state.markerOutcome)],
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = { state.toggleTool(ReaderState.Tool.SELECT) }) {
            Text(Strings["reader.tool.marker.exit"])
        }
    }
}

/** The strip over the pages while a mark is selected: the palette swatches, which recolour it. */
@Composable
fun AnnotationColorBar(state: ReaderState, annotation: StoredHighlight) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { AnnotationSwatches(annotation) { state.recolorAnnotation(annotation.id, it) } }
}

/** The palette swatches for [annotation], the one of its (opaque) colour marked; a press hands [onPick] its index. */
@Composable
fun AnnotationSwatches(annotation: StoredHighlight, onPick: (Int) -> Unit) = ReaderState.PALETTE.forEachIndexed { i, (r, g, b) ->
    PaletteSwatch(i, annotation.colorArgb == ((0xFF shl 24) or (r shl 16) or (g shl 8) or b)) { onPick(i) }
}

/**
 * A null outcome shows the hint.
 */
fun markerStatusKey(outcome: TextCaptureOutcome?): String = when (outcome) {
    TextCaptureOutcome.CREATED -> "reader.tool.marker.created"
    TextCaptureOutcome.NO_SELECTION, TextCaptureOutcome.FAILED -> "reader.tool.marker.noText"
    else -> "reader.tool.marker.hint"
}

package com.bradania.desktop.reading

import android.graphics.RectF

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.RegionRender
import com.bradania.mendeley.ai.FormulaCard
import com.bradania.mendeley.ai.FormulaLaTeX
import com.bradania.mendeley.ai.FormulaLaTeXRequest
import com.bradania.mendeley.ai.FormulaLaTeXStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.desktop.reading.ReadingItem
import com.bradania.mendeley.reading.FormulaPicture
import com.bradania.mendeley.reading.ReadingPdfBox
import com.bradania.mendeley.reading.SourceBlock
import com.bradania.mendeley.reading.toPageRect

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Opens and closes the formula card for equation items of the reading surface,
 * rendering the equation's source crop in the background.
 */
class ReadingFormulaLaTeX internal constructor(
    private val model: ReadingSurfaceModel,
    private val scope: CoroutineScope,
) {
    /** The open card, or null. */
    var request: FormulaLaTeXRequest? by mutableStateOf(null)
        private set

    /** The rendered crop of the open card, or null until it has been rendered. */
    var crop: ImageBitmap? by mutableStateOf(null)
        private set

    /**
     * Whether this item routes to the formula card when clicked: only an
     * equation whose source crop can be mapped, and only while the feature
     * is offered.
     */
    fun offers(item: ReadingItem): Boolean =
        item.type == "equation" && FormulaLaTeX.isOffered() &&
            ReadingAnnotationMap.cropRegion(item, model.sources) != null

    /**
     * Opens the formula card for [item] after the paywall gate; the crop is
     * rendered and encoded in the background, and the card is told whether
     * that succeeded unless it was closed or replaced meanwhile.
     */
    fun open(item: ReadingItem) {
        if (!FormulaLaTeX.isOffered()) return
        val (pageIndex, region) = ReadingAnnotationMap.cropRegion(item, model.sources) ?: return
        // The paywall gate comes after the crop lookup, so an item with no mappable region never
        // reaches the gate.
        if (!Paywall.requireOnPaper(Analytics.PaywallGate.FORMULA_LATEX, model.state.freeSurface)) return
        val box = box(region)
        val request = FormulaLaTeXRequest(
            card(item, pageIndex, box, paperId(), model.items),
            FormulaLaTeXStore.forAccounts(DesktopPlatform.context),
        )
        this.request = request
        // Cleared before the render starts so a previous card's crop is never shown with the new
        // request.
        crop = null
        scope.launch {
            // The resolution is derived from the box's size in points, so a larger box can get a
            // different pixels-per-point value.
            val dpi = FormulaLaTeX.pixelsPerPoint(box.width.toFloat(), box.height.toFloat())
            val shown = formulaShown(item, pageIndex, region, model.sources)
            // A failed render becomes null; cancellation still propagates.
            val rendered =
                try {
                    model.state.renderRegion(pageIndex, region, dpi, shown)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the job instead of reporting a
                    // render failure to the card.
                    throw e
                } catch (e: Throwable) {
                    null
                }
            // PNG encoding runs on the default dispatcher, off the render's context; a failed
            // encode yields null and is treated like a failed render.
            val png = rendered?.let { withContext(Dispatchers.Default) { pngOf(it) } }
            // Identity check against the request captured at launch: if the card was closed or
            // another item opened while rendering, this result is dropped so it never lands on the
            // newer card.
            if (this@ReadingFormulaLaTeX.request !== request) return@launch
            if (rendered == null || png == null) request.renderFailed()
            else {
                crop = rendered
                // The pixel count passed along is width times height, for example 400 by 120
                // pixels gives 48000.
                request.show(png, rendered.width * rendered.height)
            }
        }
    }

    /** Closes the card and clears its crop. */
    fun close() {
        request = null
        crop = null
    }

    /**
     * Falls back to the document id only when the file id is empty.
     */
    private fun paperId(): String = model.state.paper.fileId.ifEmpty { model.state.paper.documentId }

    companion object {
        /** Encodes [image] as PNG bytes, or null if encoding fails. */
        private fun pngOf(image: ImageBitmap): ByteArray? =
            runCatching {
                Image.makeFromBitmap(image.asSkiaBitmap())
                    .encodeToData(EncodedImageFormat.PNG)?.bytes
            }.getOrNull()

        /**
         * The rect's bottom is passed where a lower y is expected and its top where an upper y is,
         * in that argument order.
         */
        fun box(rect: RectF): ReadingPdfBox =
            ReadingPdfBox.of(rect.left.toDouble(), rect.bottom.toDouble(), rect.right.toDouble(), rect.top.toDouble())

        /** The card built from a block's metadata and its crop region. */
        fun card(
            item: ReadingItem,
            pageIndex: Int,
            region: ReadingPdfBox,
            paper: String,
            items: List<ReadingItem>,
        ): FormulaCard =
            FormulaCard(
                paperId = paper,
                formulaId = item.sourceBlockId,
                text = item.text ?: "",
                scripts = item.scripts,
                number = item.equationNumber,
                pageIndex = pageIndex,
                region = region,
                paperFormulaIds =
                    items.asSequence().filter { it.type == "equation" }
                        .map { it.sourceBlockId }.toSet(),
            )
    }
}

/** The frame [item]'s crop is shown in: [region] with the render's padding, kept clear of other blocks' lines. */
private fun formulaShown(item: ReadingItem, pageIndex: Int, region: RectF, sources: Map<String, SourceBlock>): RectF {
    val box = ReadingFormulaLaTeX.box(region)
    val keepOut = FormulaPicture.keepOut(sources.values, item.sourceBlockId, pageIndex, box)
    return FormulaPicture.shown(box, RegionRender.PAD_PT.toDouble(), keepOut).toPageRect()
}

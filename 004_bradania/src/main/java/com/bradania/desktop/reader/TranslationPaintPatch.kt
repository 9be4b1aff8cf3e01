package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.zotero.translation.TranslationTextFitting

/**
 * One translated placement, measured and laid out — everything the composable
 * draws, with no Compose draw calls in it. [rect] is in bottom-left points, so
 * its top is the larger y.
 */
class TranslationPaintPatch(
    val rect: RectF,
    val layout: TextLayoutResult,
) {
    companion object {
        /** Null when the measured box has no room to paint into. */
        fun of(item: TranslationPageOverlayLayout.Item): TranslationPaintPatch? {
            // The usable box is narrower than the placement rect, so a thin rect can leave no
            // width at all.
            val box = TranslationTextFitting.usableBox(item.rect)
            if (box.w < 1f) return null
            val natural = OverlayTextMeasureDesktop.height(item.text, item.fontSize, box.w)
            // The spread multiple stretches line spacing so the natural text height fills the box
            // height.
            val spread = TranslationTextFitting.spreadMultiple(natural, box.h)
            val layout = OverlayTextMeasureDesktop.layout(
                item.text,
                item.fontSize,
                box.w,
                spread,
                item.labelRange,
                TranslationLabelInk,
            )
            // Bottom-left points give top = maxY and bottom = minY, so this RectF has top greater
            // than bottom on purpose.
            return TranslationPaintPatch(
                rect = RectF(item.rect.minX, item.rect.maxY, item.rect.maxX, item.rect.minY),
                layout = layout,
            )
        }
    }
}

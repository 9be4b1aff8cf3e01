package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationTextFitting

/**
 * Makes a shared-core translation layout renderable on Desktop: the spread text measured into a
 * TextLayoutResult, plus the bottom-left paint rect to draw it into.
 *
 * Coordinate conversion happens once, here, from the shared top-left/y-DOWN box.
 */
class TranslationPaintPatch(
    val rect: RectF,
    val layout: TextLayoutResult,
) {
    companion object {
        /** Null when the usable box is too narrow to paint. */
        fun of(item: TranslationPageOverlayLayout.Item): TranslationPaintPatch? {
            val usable = TranslationTextFitting.usableBox(item.rect)
            // A usable width under one unit leaves no room to lay out text, so the item is skipped
            // instead of measured.
            if (usable.w < 1f) return null
            val natural = OverlayTextMeasureDesktop.height(item.text, item.fontSize, usable.w)
            // The line-spacing multiple comes from comparing the natural height at the usable
            // width with the usable height, so the text spreads to fill the box.
            val multiple = TranslationTextFitting.spreadMultiple(natural, usable.h)
            val layout = OverlayTextMeasureDesktop.layout(
                item.text, item.fontSize, usable.w, multiple,
                item.labelStart, TranslationLabelInk,
            )
            // Top-left/y-DOWN → bottom-left/y-UP for the draw-rect semantics.
            val drawRect = RectF(
                item.rect.minX,
                item.rect.maxY,
                item.rect.maxX,
                item.rect.minY,
            )
            // The draw rect uses the full item rect while the text is measured against the usable
            // box.
            return TranslationPaintPatch(drawRect, layout)
        }
    }
}

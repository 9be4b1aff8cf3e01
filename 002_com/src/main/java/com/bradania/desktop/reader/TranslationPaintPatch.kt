/*
 * Turns one translated overlay item into a paint patch: the item's rect plus its text laid out to
 * fit the usable box inside that rect. The factory first measures the text's height at the box
 * width. It turns that height and the box height into a line-spacing multiple, then lays the text
 * out once more with label and caution spans coloured.
 */
package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.zotero.translation.TranslationPageOverlayLayout
import com.bradania.zotero.translation.TranslationTextFitting

// A translated item's paint patch: the rect it covers and its text laid out to fit
// that rect, styled for light or dark pages.
public class TranslationPaintPatch(
    public val rect: RectF,
    public val layout: TextLayoutResult,
) {
    public companion object {
        public fun of(item: TranslationPageOverlayLayout.Item, darkPages: Boolean = false): TranslationPaintPatch? {
            val box = TranslationTextFitting.usableBox(item.rect)
            // A box narrower than one unit yields no patch, so callers get null and must skip the
            // item.
            if (box.w < 1f) return null
            // Caution colour comes from the ink for the page mode, so darkPages changes the
            // caution span as well as the body ink.
            val layout = OverlayTextMeasureDesktop.layout(
                text = item.text,
                fontSize = item.fontSize,
                width = box.w,
                spacing = TranslationTextFitting.spreadMultiple(
                    OverlayTextMeasureDesktop.height(item.text, item.fontSize, box.w),
                    box.h,
                ),
                labelRange = item.labelRange,
                labelColor = TranslationLabelInk,
                scripts = item.scripts,
                cautionRange = item.cautionRange,
                cautionColor = Color(TranslationPageOverlayLayout.cautionInk(translationInk(darkPages).toArgb())),
            )
            // The patch keeps the full item rect, not the shrunken box. Top receives maxY and
            // bottom receives minY.
            return TranslationPaintPatch(
                rect = RectF(item.rect.minX, item.rect.maxY, item.rect.maxX, item.rect.minY),
                layout = layout,
            )
        }
    }
}

package com.bradania.desktop.reader

import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.desktop.translation.OverlayTextMeasureDesktop
import com.bradania.mendeley.translation.SlidePaintGround
import com.bradania.mendeley.translation.TranslationPageOverlayLayout
import com.bradania.mendeley.translation.TranslationPageTurns
import com.bradania.mendeley.translation.TranslationTextFitting
import com.bradania.zotero.ui.PageColor

/**
 * One translation, made ready to paint: the fitted, laid-out text plus the rectangle it paints
 * over. It holds no drawing code itself.
 *
 * [paper] and [ink] are the slide's own colours, passed through [Companion.slideColor]; both are
 * `null` when the item has no slide ground.
 */
class TranslationPaintPatch private constructor(
    val rect: RectF,
    val layout: TextLayoutResult,
    val paper: Color? = null,
    val ink: Color? = null,
    val item: TranslationPageOverlayLayout.Item? = null,
) {
    /**
     * The quarter turn the text is drawn at: the turn shown by [pageToView], combined with the
     * item's own quarter turns.
     */
    fun turnIn(pageToView: Matrix): Int =
        TranslationPageTurns.turnInPicture(
            TranslationPageTurns.shownQuarters(pageToView.values[0], pageToView.values[1]),
            item?.quarterTurns ?: 0,
        )

    /**
     * Each patch is built from one item; the patch keeps that item so its quarter turns can be
     * combined with the view's turn at draw time.
     */
    companion object {
        /**
         * One paintable [TranslationPageOverlayLayout.Item], or `null` where the usable box is
         * narrower than one unit. The line spacing is spread so the text fills the box height.
         */
        fun of(
            item: TranslationPageOverlayLayout.Item,
            darkPages: Boolean = false,
            pageColor: PageColor = PageColor.PAPER,
        ): TranslationPaintPatch? {
            val usable = TranslationTextFitting.usableBox(item.upright)
            // A box under one unit wide leaves no room to lay out text, so no patch is made rather
            // than one with an empty layout.
            if (usable.w < 1f) return null
            val natural = OverlayTextMeasureDesktop.height(item.text, item.fontSize, usable.w)
            // The natural height is measured at the usable width first, so the spread multiple
            // stretches only the line spacing to reach the box height.
            val spread = TranslationTextFitting.spreadMultiple(natural, usable.h)
            // Without a slide ground the reading-scheme ink is used.
            val ground = item.slideGround
            val slideInk = ground?.let { slideColor(it.ink, darkPages, pageColor) }
            val layout = OverlayTextMeasureDesktop.layout(
                item.text,
                item.fontSize,
                usable.w,
                spread,
                item.labelRange?.first,
                TranslationLabelInk,
                item.scripts,
                item.cautionRange,
                // The caution mark is derived from the same ink as the body text.
                Color(TranslationPageOverlayLayout.cautionInk((slideInk ?: translationInk(darkPages)).toArgb())),
            )
            // The rectangle takes maxY as its top and minY as its bottom, so the item's y axis
            // runs upward while RectF's runs down.
            return TranslationPaintPatch(
                rect = RectF(item.rect.minX, item.rect.maxY, item.rect.maxX, item.rect.minY),
                layout = layout,
                paper = ground?.let { slideColor(it.paper, darkPages, pageColor) },
                ink = slideInk,
                item = item,
            )
        }

        /**
         * A slide-sampled colour passed through [SlidePaintGround.shown] with the page's tint
         * (alpha dropped) and [smartInverted] as the inversion, rendered to a [Color].
         */
        fun slideColor(rgb: Int, darkPages: Boolean, pageColor: PageColor): Color =
            Color(
                SlidePaintGround.shown(
                    rgb,
                    darkPages,
                    pageColor.tint?.let { it and 0xFFFFFF },
                    false,
                    ::smartInverted,
                    1f,
                ),
            )

        /**
         * Inverts an RGB colour channel by channel, each channel weighed against the other two,
         * so dark and light swap while hues keep their place.
         */
        fun smartInverted(rgb: Int): Int {
            // Only the low 24 bits are read, so any alpha byte in rgb is ignored and the result
            // carries none.
            val v0 = (rgb shr 16) and 0xFF
            val v1 = (rgb shr 8) and 0xFF
            val v2 = rgb and 0xFF
            return (channel(v0, v1, v2) shl 16) or
                (channel(v1, v0, v2) shl 8) or
                channel(v2, v0, v1)
        }

        // Each channel is 255 plus a third of itself less two thirds of each other channel,
        // rounded and clamped. Example: white (255,255,255) gives 255+85-340 = 0 per channel,
        // black gives 255, and pure red (255,0,0) becomes (340→255, 85, 85).
        private fun channel(own: Int, a: Int, b: Int): Int =
            (0.333f * own - 0.667f * a - 0.667f * b + 255f + 0.5f).toInt().coerceIn(0, 255)
    }
}

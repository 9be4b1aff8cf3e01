/*
 * Measures and lays out overlay text on the desktop with one shared Compose TextMeasurer at
 * density 1, so sp sizes map one-to-one to pixels. height measures plain text, and layout measures
 * annotated text; both go through the private measure, which turns the width into constraints and
 * serializes use of the measurer.
 */
package com.bradania.desktop.translation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.zotero.reading.ScriptRun
import com.bradania.zotero.reading.addScriptStyles
import com.bradania.mendeley.translation.OverlayTextMeasure
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

/** Desktop [OverlayTextMeasure]. */
object OverlayTextMeasureDesktop : OverlayTextMeasure {
    /**
     * Passed to the measurer as its cache size, the number of recent layouts it can reuse.
     */
    private const val CACHE_SIZE = 256

    // One measurer is shared for its shaping cache; every call to it is synchronized on it.
    private val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f, 1f), LayoutDirection.Ltr, CACHE_SIZE)

    override fun height(text: String, fontSize: Float, width: Float): Float {
        // Empty text reports a height of 0 without being laid out.
        if (text.isEmpty()) return 0f
        return measure(text, fontSize, width).multiParagraph.height
    }

    // Lays out the text with the label and caution ranges coloured and the script styles applied. A spacing above 1
    // lays it out again with each line's natural height scaled by it, the text centred in the taller line.
    fun layout(
        text: String,
        fontSize: Float,
        width: Float,
        spacing: Float = 1f,
        labelRange: IntRange? = null,
        labelColor: Color = Color.Unspecified,
        scripts: List<ScriptRun> = emptyList(),
        cautionRange: IntRange? = null,
        cautionColor: Color = Color.Unspecified,
    ): TextLayoutResult {
        val annotated = buildAnnotatedString {
            append(text)
            // IntRange is inclusive, so last + 1 gives the exclusive end that addStyle takes: 2..4
            // colours characters 2, 3 and 4.
            labelRange?.let { addStyle(SpanStyle(color = labelColor), it.first, it.last + 1) }
            // Added after the label span, so where the two ranges overlap the caution colour wins.
            cautionRange?.let { addStyle(SpanStyle(color = cautionColor), it.first, it.last + 1) }
            addScriptStyles(scripts, ReadingScripts.Shift.SKIA)
        }
        val measured = measure(annotated, fontSize, width)
        return measured.takeIf { spacing <= 1f || it.lineCount == 0 }
            ?: measure(annotated, fontSize, width, TextStyle(
                fontSize = fontSize.sp,
                lineHeight = (measured.multiParagraph.height / measured.lineCount * spacing).sp,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
            ))
    }

    private fun measure(text: String, fontSize: Float, width: Float): TextLayoutResult =
        measure(AnnotatedString(text), fontSize, width)

    /**
     * The default style only sets the font size, while layout passes its own spaced style.
     */
    private fun measure(
        text: AnnotatedString,
        fontSize: Float,
        width: Float,
        style: TextStyle = TextStyle(fontSize = fontSize.sp),
    ): TextLayoutResult = synchronized(measurer) {
        // An infinite width leaves the text unbounded. Any other width is floored and kept at
        // least 1, so 120.9 becomes 120 and 0.4 becomes 1.
        val constraints =
            if (width == Float.POSITIVE_INFINITY) Constraints() else Constraints(maxWidth = floor(width).toInt().coerceAtLeast(1))
        measurer.measure(text = text, style = style, constraints = constraints)
    }
}

/*
 * Measures overlay text with one shared Compose text measurer at density 1, so font sizes and
 * widths map one-to-one onto pixels. Both height and layout go through the private measure, which
 * turns a width into constraints and holds a lock on the measurer for each call. layout adds
 * colour spans for a label tail and a caution range, and smaller, shifted spans for script runs.
 * It measures once, and when spacing exceeds 1 it measures again with a line height scaled from
 * the first pass's average line height.
 */
package com.bradania.desktop.translation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.bradania.mendeley.reading.ScriptRun
import com.bradania.mendeley.translation.OverlayTextMeasure

import kotlin.math.floor

/**
 * Desktop implementation of the shared [OverlayTextMeasure] seam. This
 * measures with Compose's multiplatform `TextMeasurer` against a plain
 * density (1:1).
 */
internal object OverlayTextMeasureDesktop : OverlayTextMeasure {
 /**
  * Caches up to CACHE_SIZE layouts and is shared by every caller, which is why measure locks on
  * it.
  */
 private val measurer = TextMeasurer(
  defaultFontFamilyResolver = createFontFamilyResolver(),
  defaultDensity = Density(density = 1f, fontScale = 1f),
  defaultLayoutDirection = LayoutDirection.Ltr,
  cacheSize = CACHE_SIZE,
 )

 override fun height(text: String, fontSize: Float, width: Float): Float {
  // Empty text returns zero at once, without a measuring pass.
  if (text.isEmpty()) return 0f
  return measure(text, fontSize, width).multiParagraph.height
 }

 /**
  * The label span runs from labelStart to the end of the text, and is dropped when labelStart is
  * not a valid index (for example 5 on "abc").
  */
 fun layout(
  text: String,
  fontSize: Float,
  width: Float,
  spacing: Float = 1f,
  labelStart: Int? = null,
  labelColor: Color = Color.Unspecified,
  scripts: List<ScriptRun> = emptyList(),
  cautionRange: IntRange? = null,
  cautionColor: Color = Color.Unspecified,
 ): TextLayoutResult {
  val labelRange = labelStart
   ?.takeIf { it in text.indices }
   ?.let { start ->
    AnnotatedString.Range(
     item = SpanStyle(color = labelColor),
     start = start,
     end = text.length,
    )
   }
  // Script runs are set smaller and off the baseline; runs outside the text are dropped.
  val scriptRanges = scripts
   .filter { it.start >= 0 && it.length > 0 && it.end <= text.length }
   .map {
    // Superscripts are raised by SCRIPT_RISE and subscripts lowered by SCRIPT_DROP, both at
    // SCRIPT_SIZE_RATIO of the surrounding size.
    AnnotatedString.Range(
     item = SpanStyle(
      fontSize = SCRIPT_SIZE_RATIO.em,
      baselineShift = if (it.superscript) BaselineShift(SCRIPT_RISE) else BaselineShift(SCRIPT_DROP),
     ),
     start = it.start,
     end = it.end,
    )
   }
  // The caution mark takes its own colour.
  val cautionSpan = cautionRange
   ?.takeIf { !it.isEmpty() && it.first >= 0 && it.last < text.length }
   ?.let { AnnotatedString.Range(item = SpanStyle(color = cautionColor), start = it.first, end = it.last + 1) }
  // IntRange is inclusive, so the caution span ends at last + 1 (for example 2..4 becomes start 2,
  // end 5).
  val spans = listOfNotNull(labelRange) + scriptRanges + listOfNotNull(cautionSpan)
  val annotated = if (spans.isEmpty()) AnnotatedString(text) else AnnotatedString(text, spanStyles = spans)
  val base = measure(annotated, fontSize, width)
  // Spacing at or below 1 keeps the first pass, and so does a layout with no lines, which would
  // otherwise divide by zero below.
  if (spacing <= 1f || base.lineCount == 0) return base
  // Average line height of the first pass: a height of 60 over 3 lines gives 20, and spacing 1.5
  // then asks for 30 sp, which is 30 px at density 1.
  val em = base.multiParagraph.height / base.lineCount
  // This style replaces the default one, so fontSize has to be given again. Centre alignment with
  // Trim.None spreads the added space above and below every line, including the first and last.
  return measure(
   text = annotated,
   fontSize = fontSize,
   width = width,
   style = TextStyle(
    fontSize = fontSize.sp,
    lineHeight = (em * spacing).sp,
    lineHeightStyle = LineHeightStyle(
     alignment = LineHeightStyle.Alignment.Center,
     trim = LineHeightStyle.Trim.None,
    ),
   ),
  )
 }

 private fun measure(
  text: String,
  fontSize: Float,
  width: Float,
 ): TextLayoutResult = measure(AnnotatedString(text), fontSize, width)

 private fun measure(
  text: AnnotatedString,
  fontSize: Float,
  width: Float,
  style: TextStyle = TextStyle(fontSize = fontSize.sp),
 ): TextLayoutResult {
  // Infinite width means unbounded constraints. Otherwise the width is floored and kept at least
  // 1, so 120.9 becomes 120 and 0.4 or a negative width becomes 1.
  val constraints = if (width == Float.POSITIVE_INFINITY) {
   Constraints()
  } else {
   Constraints(maxWidth = floor(width).toInt().coerceAtLeast(1))
  }
  // Serialize all measure() callers through this one instance.
  return synchronized(measurer) {
   measurer.measure(text = text, style = style, constraints = constraints)
  }
 }

 private const val CACHE_SIZE = 256

 /** Size of a script glyph against its surround, and the baseline shifts of the two kinds. */
 private const val SCRIPT_SIZE_RATIO = 0.7f
 /**
  * Positive shifts raise the run and negative shifts lower it.
  */
 private const val SCRIPT_RISE = 0.58f
 private const val SCRIPT_DROP = -0.15f
}

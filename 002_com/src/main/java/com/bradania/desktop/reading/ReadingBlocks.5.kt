package com.bradania.desktop.reading

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.bradania.zotero.reading.InlineMath
import com.bradania.zotero.reading.InlineMathSpan
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.zotero.reading.ReadingTextLayout
import com.bradania.zotero.reading.ScriptRun
import com.bradania.zotero.reading.appendWithInlineMath
import com.bradania.zotero.reading.addScriptStyles

/**
 * One row of reading-column text: the body, a heading, a caption, anything
 * laid out as a row. It owns its [TextLayoutResult], draws the selection,
 * prepares the ink strokes, and records where its lines sit on the page.
 */
@Composable
fun ReadingTextRow(
    index: Int,
    item: ReadingItem,
    text: String,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry?,
    markups: List<InlineMarkup>,
    fontSize: Float,
    lineHeight: Float,
    baseSize: Float,
    modifier: Modifier,
    weight: FontWeight? = null,
    color: Color = MaterialTheme.colorScheme.onSurface,
    textAlign: TextAlign? = null,
    caption: Boolean = false,
    /** The inline maths spans for [text]. */
    inlineMath: List<InlineMathSpan>? = emptyList(),
    /** The scripts for [text]. */
    scripts: List<ScriptRun>? = emptyList(),
) {
    val density = LocalDensity.current
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // the spans that fit this text
    val math = remember(inlineMath, text) { InlineMath.usable(inlineMath, text.length) }
    /**
     * The row's measured width, in sp. onTextLayout only runs after the text
     * lays out, while inlineContent is consulted while it lays out, so the
     * width cannot be read from the value in hand: it has to be remembered
     * from the pass before.
     */
    val maxWidthSp = remember { mutableFloatStateOf(0f) }
    val scripted = remember(scripts, text, math) { ReadingScripts.usable(scripts, text.length, math) }
    // with no maths and no scripts the value is plain `text`
    val shown = remember(text, math, scripted) {
        if (math.isEmpty() && scripted.isEmpty()) AnnotatedString(text)
        else buildAnnotatedString {
            val glued = ReadingScripts.shownText(text, scripted)
            if (math.isEmpty()) append(glued) else appendWithInlineMath(this, glued, math)
            addScriptStyles(this, scripted, ReadingScripts.Shift.SKIA)
        }
    }
    // Keyed on the measured width, so a layout that changes the width rebuilds the math boxes and
    // lays the text out again. The first pass fits them to a width of 0.
    val mathContent = if (math.isEmpty()) emptyMap() else remember(
        math, fontSize, maxWidthSp.floatValue, color, density,
    ) {
        inlineMathContent(
            spans = math,
            fontSizeSp = fontSize,
            maxWidthSp = maxWidthSp.floatValue,
            renderDensity = density.density * density.fontScale,
            color = color,
            inlineMathMask = model.state::inlineMathMask,
        )
    }
    val colors = MaterialTheme.colorScheme
    // A background luminance below 0.5 counts as a dark page, and the selection fill is made
    // denser there (0.35 alpha against 0.22).
    val dark = colors.background.luminance() < 0.5f
    val selectionFill = colors.primary.copy(alpha = if (dark) 0.35f else 0.22f)
    val highlightEdge = colors.primary
    // Markups, selection and link outlines are sized by this row's em. Ink is sized by baseEm,
    // which comes from baseSize.
    val em = with(density) { fontSize.sp.toPx() }
    val baseEm = with(density) { baseSize.sp.toPx() }
    val ink = model.ink
    // Captions never take ink, whether it is drawn or being entered.
    val armed = !caption && model.inkEditor.tool != null
    val drawn = !caption && ink.has(item.inkBucket)
    val laid = layout.value
    // only built when there are strokes to draw or an armed tool
    val textLayout = remember(laid, em, drawn || armed) {
        // This stays null until the first onTextLayout, and while the row has no strokes and no
        // armed tool.
        if ((!drawn && !armed) || laid == null) null else ReadingTextLayout.from(laid, em)
    }
    val basis = item.inkBasis
    // a basis pinned to text that has since changed has nothing to say about
    // the characters on screen.
    val usableBasis = basis?.takeIf { it.displayText == text }
    // the column forgets this row's bounds when the row leaves
    if (geometry != null) DisposableEffect(index, geometry) {
        onDispose { geometry.removeItemBounds(index) }
    }
    val citedKeys = model.citationsIn(item, caption)
    val notesInThis = if (caption) emptyList() else model.footnoteLinksIn(item)
    Text(
        text = shown,
        modifier = modifier
            .then(if (geometry != null) Modifier
                // tell the column where this line sits on the page, so a drag
                // can be turned back into a text range.
                .onGloballyPositioned { geometry.setItemBounds(index, it) }
                // an I-beam over the text
                .pointerHoverIcon(PointerIcon.Text)
            else Modifier)
            .drawBehind {
                // Captions show no markups and no selection highlight.
                if (caption) return@drawBehind
                val laidOut = layout.value ?: return@drawBehind
                // the row's markups lie under the text, tinted for a light or dark page
                drawInlineMarkups(laidOut, markups, item, em, dark)
                val selected = model.selection?.let { selectionRange(it, index, text.length) }
                    ?: return@drawBehind
                lineRects(laidOut, selected.first, selected.second, em, tight = true)
                    .forEach { drawRect(selectionFill, it.topLeft, it.size) }
            }
            .drawWithContent {
                drawContent()
                if (caption) return@drawWithContent

                // drawn after the text, so links and strokes sit over the
                // words they mark.
                val laidOut = layout.value
                if (laidOut != null) drawLinkOutlines(
                    laidOut, model, markups, citedKeys, notesInThis, em, highlightEdge,
                )
                if (drawn && textLayout != null) ink.draw(this, item.inkBucket, textLayout, baseEm, usableBasis)
                // This still runs when textLayout is null, so a stroke in progress shows before
                // the layout is built.
                if (armed) drawInkInProgress(model.inkEditor, item, textLayout, baseEm, density)
            }
            .then(if (caption) Modifier else Modifier.readingInkInput(model, item, em) {
                // the layout a stroke is placed against, read when the pointer lands
                layout.value?.let { ReadingInkTarget(ReadingTextLayout.from(it, em), baseEm, usableBasis) }
            }),
        color = color, fontSize = fontSize.sp, lineHeight = lineHeight.sp,
        fontFamily = model.typeface.fontFamily,
        fontWeight = weight, textAlign = textAlign,
        inlineContent = mathContent,
        onTextLayout = { result ->
            layout.value = result
            if (geometry != null) {
                // The column keeps each row's layout and math spans by index, next to its bounds.
                geometry.setItemLayout(index, result)
                geometry.setItemMath(index, math)
            }
            // the width the next pass fits the math boxes to
            maxWidthSp.floatValue = with(density) { result.size.width.toSp().value }
        },
    )
}

/**
 * The part of row [index] that [selection] covers, as start and end offsets,
 * or null when it covers none.
 */
fun selectionRange(selection: ReadingColumnSelection, index: Int, length: Int): Pair<Int, Int>? {
    if (!selection.contains(index)) return null
    val s = selection.start; val e = selection.end
    // A row strictly inside the selection takes all of 0..length. For a selection from row 2
    // offset 5 to row 4 offset 3, row 2 gets 5..length, row 3 gets everything and row 4 gets 0..3.
    // Offsets past the text are clamped to its length.
    val a = if (index == s.itemIndex) s.offset.coerceIn(0, length) else 0
    val b = if (index == e.itemIndex) e.offset.coerceIn(0, length) else length
    // An empty or reversed range, such as a collapsed caret, covers nothing.
    return if (b > a) a to b else null
}

/**
 * The rectangles a range covers - one per wrapped line it touches.
 *
 * [tight] spans only the glyphs' height around the baseline instead of the
 * whole line box.
 */
fun lineRects(layout: TextLayoutResult, start: Int, end: Int, em: Float, tight: Boolean = false): List<Rect> {
    val length = layout.layoutInput.text.length
    val s = start.coerceIn(0, length)
    // An end before the start collapses to an empty range, not a reversed one.
    val e = end.coerceIn(s, length)
    if (s >= e) return emptyList()
    val first = layout.getLineForOffset(s)
    // The end is exclusive, so the last covered character is e - 1. Offset e itself may already
    // sit at the start of the next line.
    val last = layout.getLineForOffset(e - 1)
    val out = ArrayList<Rect>(last - first + 1)
    for (line in first..last) {
        val lineStart = layout.getLineStart(line)
        // A visible end leaves out trailing whitespace, so the highlight stops at the last glyph.
        val lineEnd = layout.getLineEnd(line, visibleEnd = true)
        val a = maxOf(s, lineStart)
        // clamp to the visible end of the line
        val b = minOf(e, lineEnd)
        if (b <= a) continue
        val left = layout.getHorizontalPosition(a, usePrimaryDirection = true)
        // a range that carries on past the line should fill it, not stop at
        // wherever its end character happens to sit.
        val right = if (b >= lineEnd) layout.getLineRight(line)
            else layout.getHorizontalPosition(b, usePrimaryDirection = true)
        val height = if (tight) {
            val baseline = layout.getLineBaseline(line)
            // The tight band runs from 0.9 em above the baseline to 0.27 em below it. With an em
            // of 20 px and a baseline at 100, that is 82 to 105.4.
            baseline - 0.9f * em to baseline + 0.27f * em
        } else layout.getLineTop(line) to layout.getLineBottom(line)
        // Left and right can come out swapped in right-to-left text, so they are ordered here
        // before building the rectangle.
        out += Rect(minOf(left, right), height.first, maxOf(left, right), height.second)
    }
    return out
}

/*
 * Builds the composables around the reading column: the header, the find bar, the selection
 * actions, the note editor, the figure preview, the sticky note editor, each column row and the
 * ink tool bar. They keep almost no state of their own. Each one reads ReadingSurfaceModel and
 * sends user actions back to it, and every page reveal leaves through onRevealSource as a
 * zero-based page index. ReadingItemRow does the most work. It builds styled text through styled,
 * reports its layout and position to ReadingColumnGeometry for selection and hit testing, and
 * paints stored, live and eraser ink over the text.
 */
package com.bradania.desktop.reading

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.TextDecrease
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.NoteDraftPanel
import com.bradania.desktop.reader.PenSwatches
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.RegionRender
import com.bradania.desktop.reader.rememberHeldRender
import com.bradania.desktop.translation.ReadingTranslationRow
import com.bradania.mendeley.reading.ReadAloudSpan
import com.bradania.mendeley.reading.ReadingTextLayout
import com.bradania.mendeley.reading.ResolvedStroke
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.translation.TranslationAILabel

/**
 * The reading view's header: the paper's title, then find, read aloud, show in the PDF, the
 * translation settings and the text size. [onToggleFind] opens or closes the find bar,
 * [onToggleReadAloud] starts or stops reading aloud, [onRevealSource] shows the source page of the
 * first visible block in the PDF.
 */
@Composable
internal fun ReadingHeader(
    model: ReadingSurfaceModel,
    onToggleFind: () -> Unit,
    onToggleReadAloud: () -> Unit,
    onRevealSource: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The title takes all spare width through weight, so the buttons keep their size and a
        // long title is cut to one line ending in an ellipsis.
        Text(
            model.state.paper.title,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The find and read-aloud icons use the primary colour while their feature is on and the
        // idle colour otherwise. The other icons stay idle or use their default tint.
        val active = MaterialTheme.colorScheme.primary
        val idle = MaterialTheme.colorScheme.onSurfaceVariant
        IconButton(onClick = onToggleFind) {
            Icon(Icons.Outlined.Search, Strings.get("reading.find"), tint = if (model.searchOpen) active else idle)
        }
        // The read-aloud button is left out entirely when read aloud is unavailable. While it is
        // present, its icon and label swap between start and stop with isActive.
        val reading = model.readAloud.isActive
        if (model.readAloud.available) IconButton(onClick = onToggleReadAloud) {
            Icon(
                if (reading) Icons.Outlined.Stop else Icons.Outlined.RecordVoiceOver,
                Strings.get(if (reading) "reading.readAloud.stop" else "reading.readAloud.start"),
                tint = if (reading) active else idle,
            )
        }
        // sourcePage counts from 1; the reveal takes a page index.
        IconButton(onClick = {
            model.items.getOrNull(model.state.readingListState.firstVisibleItemIndex)
                ?.let { onRevealSource(it.sourcePage - 1) }
        }) {
            // The click does nothing when the list has no item at its first visible index, because
            // getOrNull then yields null and onRevealSource is never called.
            Icon(Icons.Outlined.PictureAsPdf, Strings.get("reading.block.showInPdf"), tint = idle)
        }
        // This button only sets the model's translationSheet flag. Its icon is drawn at 18 dp,
        // unlike the default-sized icons beside it.
        IconButton(onClick = { model.translationSheet = true }) {
            Icon(Icons.Outlined.Settings, Strings.get("reading.translation.settings"), modifier = Modifier.size(18.dp))
        }
        // The size buttons are disabled while canShrink or canGrow is false, so smaller and larger
        // are only called from here while the model allows them.
        IconButton(onClick = { model.smaller() }, enabled = model.canShrink) {
            Icon(Icons.Outlined.TextDecrease, Strings.get("reading.text.smaller"))
        }
        IconButton(onClick = { model.larger() }, enabled = model.canGrow) {
            Icon(Icons.Outlined.TextIncrease, Strings.get("reading.text.larger"))
        }
    }
}

/**
 * The find-in-paper bar: the query field (Enter steps forward, Shift+Enter back, Escape closes),
 * the position among the hits, and the step and close buttons. [onFocusChanged] reports whether
 * the field holds the focus.
 */
@Composable
internal fun ReadingFindBar(
    model: ReadingSurfaceModel,
    focus: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Each open asks the field to take the focus.
    LaunchedEffect(model.findFocusRequests) { runCatching { focus.requestFocus() } }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The field shows model.searchQuery and writes every edit back through updateQuery, so it
        // keeps no text of its own and the hits follow the model's query.
        OutlinedTextField(
            value = model.searchQuery,
            onValueChange = { model.updateQuery(it) },
            singleLine = true,
            placeholder = { Text(Strings.get("reading.find")) },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focus)
                .onFocusChanged { onFocusChanged(it.isFocused) }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events reach this branch, and releases pass through unhandled,
                    // so each press of Enter steps exactly once.
                    when (event.key) {
                        // Both Enter keys step through the hits, and Shift turns the step
                        // backward. Returning true consumes the key, so the single-line field
                        // never receives it.
                        Key.Enter, Key.NumPadEnter -> {
                            model.stepSearch(if (event.isShiftPressed) -1 else 1)
                            true
                        }
                        // Escape closes the bar through onClose and is consumed, so it does not
                        // travel on to anything else listening for keys.
                        Key.Escape -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                },
        )
        // searchIndex counts from zero, so it is shown plus one. The third of 12 hits reads "3 /
        // 12", and with no hits the label is "0 / 0".
        val hits = model.searchHits.size
        Text(
            if (hits == 0) "0 / 0" else "${model.searchIndex + 1} / $hits",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both step buttons are disabled while there are no hits, which matches the "0 / 0" label.
        // With hits they call stepSearch with -1 or 1, just as Shift+Enter and Enter do.
        IconButton(onClick = { model.stepSearch(-1) }, enabled = hits > 0) {
            Icon(Icons.Outlined.KeyboardArrowUp, null)
        }
        IconButton(onClick = { model.stepSearch(1) }, enabled = hits > 0) {
            Icon(Icons.Outlined.KeyboardArrowDown, null)
        }
        IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, Strings.get("reading.close")) }
    }
}

/**
 * The actions for a text selection in the column: highlight, underline, copy, copy with
 * citation, and send to the note beside the paper when there is one. Nothing shows without a
 * selection.
 */
@Composable
internal fun ReadingSelectionBar(model: ReadingSurfaceModel, modifier: Modifier = Modifier) {
    // The bar is composed only while the model reports a text selection, so no empty surface is
    // left behind when the selection clears.
    if (!model.hasTextSelection) return
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // annotateSelection receives the kind as a plain string: "highlight" here and
            // "underline" on the next button.
            TextButton(onClick = { model.annotateSelection("highlight") }) { Text(Strings.get("reading.highlight")) }
            TextButton(onClick = { model.annotateSelection("underline") }) { Text(Strings.get("reading.underline")) }
            TextButton(onClick = { model.copy(false) }) { Text(Strings.get("reading.copy")) }
            TextButton(onClick = { model.copyWithCitation() }) { Text(Strings.get("reading.copyWithCitation")) }
            // Send to note is offered only while canSendToNote holds. The other four actions are
            // always shown with a selection.
            if (model.canSendToNote) {
                TextButton(onClick = { model.sendToNote() }) { Text(Strings.get("reading.sendToNote")) }
            }
        }
    }
}

/**
 * The editor for the note of a reading annotation: the text starts from [draft]'s initial text;
 * saving writes it, cancelling drops the draft.
 */
@Composable
internal fun ReadingNoteEditor(
    model: ReadingSurfaceModel,
    draft: ReadingSurfaceModel.NoteDraft,
    modifier: Modifier = Modifier,
) {
    // Keyed on draft, so the text restarts from draft.initial whenever a different draft opens and
    // otherwise survives recomposition while typing.
    var text by remember(draft) { mutableStateOf(draft.initial) }
    // One requester lasts for the card's lifetime and is attached to the field below.
    val focus = remember { FocusRequester() }
    // The field takes the keys as the card opens, so the first letters typed are the note's.
    LaunchedEffect(draft) { runCatching { focus.requestFocus() } }
    Surface(
        modifier = modifier.widthIn(max = 560.dp),
        shape = MaterialTheme.shapes.medium,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Edits stay in the local text until saveNote receives them. Cancel and delete never
            // see what was typed.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).focusRequester(focus),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Only a note that already exists can be deleted.
                if (draft.noteId != null) {
                    TextButton(onClick = { model.deleteNote() }) { Text(Strings.get("reading.delete")) }
                }
                // Closing calls cancelNote, so any typed but unsaved text is dropped.
                TextButton(onClick = { model.cancelNote() }) { Text(Strings.get("reading.close")) }
                // The text as it stands now is what gets saved.
                TextButton(onClick = { model.saveNote(text) }) { Text(Strings.get("reading.annotation.note")) }
            }
        }
    }
}

/**
 * A larger look at a figure of the column: its region of the page, its caption, and the ways to
 * show it in the PDF, copy it or save it. Closing clears the preview.
 */
@Composable
internal fun ReadingFigurePreview(
    model: ReadingSurfaceModel,
    preview: ReadingItem,
    onRevealSource: (Int) -> Unit,
) {
    // The crop region is recomputed only when the previewed item or the model's sources change. A
    // null region means nothing is rendered.
    val region = remember(preview, model.sources) { ReadingAnnotationMap.cropRegion(preview, model.sources) }
    // Keyed on the item id and region, so a new figure or region starts a new render. That render
    // runs at 150 dpi, 150 / 72 ≈ 2.08 px per point, with the default pad and no clean-up.
    val held = rememberHeldRender(preview.id to region) {
        // With no open document or no region there is no image, but the caption and buttons still
        // show.
        val doc = model.state.document ?: return@rememberHeldRender null
        val (page, rect) = region ?: return@rememberHeldRender null
        RegionRender.render(doc, page, rect, RegionRender.scaleFor(150))
    }
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 3.dp, shadowElevation = 8.dp) {
            Column(Modifier.padding(12.dp).widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The image is drawn only when held has one. Until then, or if the render yields
                // null, the card holds just the caption and buttons.
                held.image?.let { image ->
                    Image(image, contentDescription = preview.captionText, contentScale = ContentScale.Fit, modifier = Modifier.heightIn(max = 520.dp))
                }
                preview.captionText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // sourcePage counts from 1; the reveal takes a page index.
                    TextButton(onClick = { onRevealSource(preview.sourcePage - 1) }) {
                        Icon(Icons.Outlined.PictureAsPdf, contentDescription = null, modifier = Modifier.size(16.dp))
                        Text(Strings.get("reading.block.showInPdf"), modifier = Modifier.padding(start = 6.dp))
                    }
                    TextButton(onClick = { model.copyFigure(preview) }) { Text(Strings.get("reading.block.copyFigure")) }
                    TextButton(onClick = { model.saveFigure(preview) }) { Text(Strings.get("reading.block.saveFigure")) }
                    // Clearing model.preview is what closes this card.
                    TextButton(onClick = { model.preview = null }) {
                        Icon(Icons.Outlined.Close, contentDescription = Strings.get("reading.close"))
                    }
                }
            }
        }
    }
}

/** The editor of the sticky note being placed on the column: the reader's note draft panel. */
@Composable
internal fun StickyNoteEditor(state: ReaderState) {
    // Delegates to the reader's note draft panel, which works on the same ReaderState.
    NoteDraftPanel(state)
}

/**
 * One block of the reading column: its text (headings larger and bold) with the reader's inline
 * markups and the current search hits painted in, a badge for the sticky notes it carries, and
 * the block's translation under it while translation is on. Figures and tables without text
 * show their placeholder, which reveals the source page. The text layout and position are
 * reported to [geometry] for selection and hit testing.
 */
@Composable
internal fun ReadingItemRow(
    index: Int,
    items: List<ReadingItem>,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: Map<Int, List<InlineMarkup>>,
    stickies: Map<Int, List<StoredHighlight>>,
    onRevealSource: (Int) -> Unit,
    scale: Float,
    aiLabel: TranslationAILabel?,
) {
    // index must lie within items, because it is read directly and not through getOrNull.
    val item = items[index]
    val typeface = model.typeface
    // When the row leaves the composition, or when geometry or index changes, this block's entry
    // is removed from geometry so hit tests don't use a layout that is no longer shown.
    DisposableEffect(geometry, index) { onDispose { geometry.remove(index) } }
    // Each side gets half the scaled paragraph gap, so two neighbouring rows sit one full gap
    // apart.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = ReadingTypography.GUTTER.dp, vertical = (ReadingTypography.PARAGRAPH_GAP / 2f * scale).dp),
    ) {
        val text = item.text
        if (text == null) {
            // A figure or table without text stands in with its placeholder.
            val key = if (item.type == "table") "reading.table.placeholder" else "reading.figure.placeholder"
            Text(
                Strings.get(key, item.sourcePage),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable {
                    // Only figures open the preview. Tables, and any other block without text,
                    // reveal their page, passed as a zero-based index.
                    if (item.type == "figure") model.preview = item else onRevealSource(item.sourcePage - 1)
                },
            )
        } else {
            val heading = item.type == "heading"
            // Headings are 1.3 times the body size. With a body size of 16, for example, a heading
            // is 20.8 before the user's scale applies.
            val size = if (heading) ReadingTypography.BODY * 1.3f else ReadingTypography.BODY
            // Keeps the latest layout so the draw block and the ink input read it when they run,
            // not the layout that existed at composition.
            val laid = remember { mutableStateOf<TextLayoutResult?>(null) }
            // em is the scaled font size in pixels and baseEm is the same size at scale 1. The ink
            // geometry receives both.
            val em = with(LocalDensity.current) { (size * scale).sp.toPx() }
            val baseEm = with(LocalDensity.current) { size.sp.toPx() }
            // Ink sits in the text's own space: its lines at this em, and the join basis while it still fits the text.
            val inkOf = { layout: TextLayoutResult? ->
                layout?.let {
                    InkGeometry.Text(
                        ReadingTextLayout.from(it, em), em, baseEm, it.size.width.toFloat(), it.size.height.toFloat(),
                        item.inkBasis?.takeIf { basis -> basis.displayText == text },
                    )
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Hit starts come from the model's hit indices for this block. The tinted length
                // is the query's length, so each hit covers exactly the matched text.
                Text(
                    styled(
                        text, markups[index].orEmpty(), model.hitsIn(index, false).map { model.searchHits[it].start },
                        model.searchQuery.length, model.readAloud.spansIn(item), model.selectedSpans.filter { it.itemIndex == index },
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.28f),
                    ),
                    fontSize = (size * scale).sp,
                    lineHeight = typeface.bodyLineHeight(scale).sp,
                    fontFamily = typeface.fontFamily,
                    fontWeight = if (heading) FontWeight.SemiBold else FontWeight.Normal,
                    onTextLayout = { geometry.layout(index, it); laid.value = it },
                    modifier = Modifier.weight(1f).onGloballyPositioned { geometry.coordinates(index, it) }
                        // The block's ink, stored and in flight, over its text; the armed pen or eraser acts on it.
                        .drawWithContent {
                            // The text is drawn first so that stored ink, the live stroke and the
                            // eraser ring all paint over it.
                            drawContent()
                            inkOf(laid.value)?.let { drawReadingInk(model.ink.strokes(item.inkBucket, it, density)) }
                            // Reading the sample count redraws the wet stroke as it grows: its points are a plain list.
                            model.inkEditor.samples
                            // Only a stroke in flight on this block is drawn here. Its points are
                            // copied into a list to form one ResolvedStroke.
                            model.inkEditor.live?.takeIf { it.itemId == item.id }
                                ?.let { drawReadingInk(listOf(ResolvedStroke(it.itemId, it.points.toList(), it.argb, it.widthPx))) }
                            // The eraser's 8 dp ring where an erase gesture on this block is, as drawReadingLive draws it.
                            model.inkEditor.eraser?.takeIf { it.first == item.id }?.let { (_, at) ->
                                drawCircle(Color.White.copy(alpha = 0.35f), 8f * density, at)
                                drawCircle(Color(0xFF3679E0), 8f * density, at, style = Stroke(1.5f * density))
                            }
                        }
                        .readingInkInput(model, item) { inkOf(laid.value) },
                )
                // Only a block's first sticky note gets a badge. Tapping it opens that note, and
                // the badge is tinted with the note's colour.
                stickies[index]?.firstOrNull()?.let { note ->
                    IconButton(onClick = { model.beginNote(note) }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.AutoMirrored.Outlined.StickyNote2, note.displayText, tint = Color(note.colorArgb))
                    }
                }
            }
        }
        // The translation row appears only while translation is on and the model has a row for
        // this block's id.
        if (model.translation.enabled) {
            model.translation.rowUnder(item.id)?.let { row ->
                ReadingTranslationRow(row, scale, typeface, aiLabel = aiLabel)
            }
        }
    }
}

/** [text] with each markup painted in its colour (underlines underlined), each search hit of [hitLength] tinted, the sentence read aloud marked and the [selected] spans in [selectionTint]. */
private fun styled(
    text: String,
    markups: List<InlineMarkup>,
    hits: List<Int>,
    hitLength: Int,
    aloud: List<ReadAloudSpan>,
    selected: List<ReadingSpan>,
    selectionTint: Color,
): AnnotatedString =
    buildAnnotatedString {
        // Styles are added in this order: markups, search hits, the read-aloud sentence, then the
        // selection.
        append(text)
        for (mark in markups) {
            // Clamping keeps stale offsets inside the text, and the end is never below the start.
            // A markup from 120 to 130 on a 100-character text becomes the empty range 100 to 100.
            val start = mark.start.coerceIn(0, text.length)
            val end = mark.end.coerceIn(start, text.length)
            val color = Color(mark.colorArgb)
            // Underlines keep their colour fully opaque. Any other kind becomes a background at 35
            // % alpha.
            val style = if (mark.kind == "underline") {
                SpanStyle(textDecoration = TextDecoration.Underline, color = color.copy(alpha = 1f))
            } else {
                SpanStyle(background = color.copy(alpha = 0.35f))
            }
            addStyle(style, start, end)
        }
        // An empty query would give zero-length hits, so none are styled.
        if (hitLength > 0) {
            for (start in hits) {
                val from = start.coerceIn(0, text.length)
                // The end is capped at the text length. A hit at 98 of length 5 in 100 characters
                // spans 98 to 100.
                addStyle(SpanStyle(background = Color(0x66FFB300)), from, (from + hitLength).coerceAtMost(text.length))
            }
        }
        // Read-aloud spans are clamped on both ends to the text.
        for (span in aloud) addStyle(SpanStyle(background = Color(0x737DBEFF)), span.start.coerceIn(0, text.length), span.end.coerceIn(0, text.length))
        for (span in selected) addStyle(SpanStyle(background = selectionTint), span.start, span.end)
    }

/** The armed ink tool's bar across the column: the pen colours, the tool's hint and the done button. */
@Composable
internal fun ReadingInkBar(model: ReadingSurfaceModel) {
    val editor = model.inkEditor
    // With no armed tool there is no bar at all.
    val tool = editor.tool ?: return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the pen gets swatches and a divider. The eraser shows just its hint and the done
        // button.
        if (tool == ReadingInkEditor.Tool.PEN) {
            // While the pen is armed, the next stroke's colour is picked on this bar.
            PenSwatches()
            VerticalDivider(modifier = Modifier.height(20.dp).padding(horizontal = 4.dp))
        }
        val hint = Strings.get(
            if (tool == ReadingInkEditor.Tool.PEN) "reader.tool.pen.hint" else "reader.tool.eraser.hint",
        )
        Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 1,
        )
        // The handler is remembered per editor, so the same bound reference is reused across
        // recompositions.
        TextButton(onClick = remember(editor) { editor::disarm }) {
            Text(
                Strings.get("reader.tool.done"),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/*
 * Shows a strip of margin comment cards beside the reader content, with a leader line drawn from
 * each card toward its mark on the page, plus a menu item that toggles the feature.
 * MarginCommentsBeside builds the item list and decides whether the margin strip, a sticky-note
 * panel, both or neither sit in a row after the content. MarginCommentsStrip keeps a per-page unit
 * matrix cache and computes placements during layout through placeNow. It stores the placed ids in
 * state so that the next composition composes only those cards. Card heights come from a
 * CardHeights cache that is pruned to the current item ids after each composition.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.annotations.StoredHighlight
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.reader.MarginComments
import com.bradania.mendeley.reader.ReaderLowScreen
import com.bradania.mendeley.ui.AppPrefs

/**
 * Provided to the reader content as true when ReaderLowScreen.isLow judges the window height low;
 * outside MarginCommentsBeside it reads false.
 */
val LocalNotesInStrip = compositionLocalOf { false }

/**
 * Also sets the leader marker offset in the strip's drawBehind, so changing lineHeight moves where
 * leaders meet each card.
 */
internal val CardText = TextStyle(fontSize = 13.sp, lineHeight = 17.sp)

/**
 * Viewports are requested at this sample scale and the matrix outputs are then divided by it; a
 * point mapped to x = 500 at scale 10 ends up at x = 50 in the unit matrix.
 */
private const val UNIT_SAMPLE = 10f

/**
 * Returns null for ids whose highlight is missing or not of kind "sticky_note", so such open ids
 * are skipped.
 */
private fun noteForStrip(state: ReaderState, id: String): StoredHighlight? = state.annotations.highlights.firstOrNull { it.id == id && it.kind == "sticky_note" }

@Composable
internal fun MarginCommentsBeside(state: ReaderState, surround: Color, darkCards: Boolean, content: @Composable (Modifier) -> Unit) {
    val showStrip = AppPrefs.marginComments
    val highlights = state.annotations.highlights
    val hiddenOptions = state.hidden
    val inkRev = state.ink.revision
    // The ink revision is a key because noteHasHandwriting reads ink strokes that the highlights
    // list does not reflect; when the preference is off the list is empty and no strip is shown.
    val items = remember(showStrip, highlights, hiddenOptions, inkRev) {
        if (showStrip) MarginComments.items(highlights, HideOption.MARKUP in hiddenOptions, HideOption.STICKY in hiddenOptions, state::noteHasHandwriting)
        else emptyList()
    }
    // Uses the window's container height, not this box's constraints, so the low-screen decision
    // does not depend on where the reader is nested.
    val winHeightDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }.value
    val lowScreen = ReaderLowScreen.isLow(winHeightDp)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val room = maxWidth.value
        // Published after composition; marginCommentsRowShown reads this width to decide whether
        // the menu row appears.
        SideEffect { state.marginCommentsRoom = room }
        // On low screens the most recently opened id that resolves to a sticky note is chosen,
        // because asReversed walks openNoteIds from the end.
        val inStripNote = if (lowScreen) state.openNoteIds.asReversed().firstNotNullOfOrNull { id -> noteForStrip(state, id) } else null
        val stickyW = inStripNote?.let { ReaderLowScreen.stickyStripWidth(true, room) }
        // Cleared whenever no panel width was computed, so state never names a note that is not
        // actually shown in the strip.
        SideEffect { state.noteInStripId = if (stickyW != null) inStripNote?.id else null }
        // The comment strip appears only with at least one item and only when it does not yield to
        // the sticky-note panel.
        val visibleW = if (items.isNotEmpty() && !ReaderLowScreen.marginYieldsToStickyStrip(stickyW, inStripNote != null)) MarginComments.stripWidth(room) else null
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            CompositionLocalProvider(LocalNotesInStrip provides lowScreen) { content(Modifier.weight(1f).fillMaxHeight()) }
            if (visibleW != null) MarginCommentsStrip(state, items, visibleW, surround, darkCards)
            // Keyed by note id so that switching to a different note gives the panel fresh
            // remembered state.
            if (inStripNote != null && stickyW != null) key(inStripNote.id) { NotePanel(state, inStripNote, Modifier.width(stickyW.dp).fillMaxHeight(), true) }
        }
    }
}

/**
 * Works in two passes: layout computes placements and writes nearIds, and that state change
 * recomposes the content with exactly those cards, so a card that newly comes near appears one
 * frame after its placement.
 */
@Composable
private fun MarginCommentsStrip(state: ReaderState, items: List<MarginComments.Item>, stripW: Float, surround: Color, darkCards: Boolean) {
    val density = LocalDensity.current.density
    // In left-to-right layouts the page sits to the left of the strip; this flag goes to
    // CardColumn and to the side of each card's stripe.
    val pageOnLeft = LocalLayoutDirection.current == LayoutDirection.Ltr
    val cards = MarginComments.CardColumn(stripW * density, density, pageOnLeft)
    val measurer = rememberTextMeasurer()
    val height = remember(measurer) { CardHeights(measurer) }
    val noText = Strings.get("reader.marginComments.handwrittenNote")
    // Drops cached heights for ids that are no longer items.
    SideEffect { height.keep(items.mapTo(HashSet()) { it.id }) }
    val doc = state.document
    val cache = state.cache
    // A new map is remembered whenever the document or cache changes, so matrices from an old
    // document are never reused.
    val units = remember(doc, cache) { mutableStateMapOf<Int, Matrix>() }
    val pages = remember(items) { items.map { it.pageIndex }.distinct() }
    // Fills matrices for pages that lack one; pages already cached, pages out of range and pages
    // whose matrix is null are skipped, and nothing runs without an open document.
    LaunchedEffect(pages, doc, cache) {
        val open = state.document ?: return@LaunchedEffect
        for (p in pages) {
            if (p in units || p < 0 || p >= state.pageCount) continue
            val view = state.viewport(p, UNIT_SAMPLE)
            val matrix = open.pageToViewMatrix(view) ?: continue
            units[p] = outputScaled(matrix, 1f / UNIT_SAMPLE)
        }
    }
    val needY = remember(items) { items.associateBy { it.id } }
    var nearIds by remember { mutableStateOf<List<String>>(emptyList()) }
    var near by remember { mutableStateOf<List<MarginComments.Placement>>(emptyList()) }
    val openHint = Strings.get("reader.marginComments.openHint")
    // nearIds may be stale after items change, so ids that no longer exist are filtered out; the
    // order of this list must match the measurables, since layout indexes composed[i].
    val composed = nearIds.filter { it in needY }
    Layout(
        content = {
            // Only the cards placed near the viewport in the last layout are composed.
            for (id in composed) {
                val item = needY.getValue(id)
                key(id) {
                    val words = item.words(noText)
                    // The page number shown is one-based.
                    val label = "$words, ${Strings.get("reader.ink.unplaced.row.page", item.pageIndex + 1)}"
                    MarginCard(
                        item,
                        words,
                        darkCards,
                        pageOnLeft,
                        openHint,
                        label,
                        MarginComments.opens(item),
                    ) { openMarginCard(state, item) }
                }
            }
        },
        modifier = Modifier.width(stripW.dp).fillMaxHeight().background(surround).clipToBounds().semantics { contentDescription = Strings.get("reader.marginComments.title") }.drawBehind {
            // Top padding of 7dp plus half a line height gives the middle of the first text line;
            // at density 2 and font scale 1 this is 14 + 34 / 2 = 31 px.
            val markerY = 7f * density + CardText.lineHeight.toPx() / 2f
            val stroke = Stroke(1.5f * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Reused for every leader: leader fills three x, y pairs that form a two-segment
            // polyline.
            val pt = FloatArray(6)
            for (p in near) {
                // Placements whose item has since disappeared are not drawn.
                val item = needY[p.id] ?: continue
                cards.leader(p, markerY, pt)
                val pen = Path().apply {
                    moveTo(pt[0], pt[1])
                    lineTo(pt[2], pt[3])
                    lineTo(pt[4], pt[5])
                }
                drawPath(pen, Color(MarginComments.leaderColor(item)), style = stroke)
            }
        },
    ) { measurables, constraints ->
        val placeables = measurables.mapIndexed { i, m -> m.measure(Constraints.fixed(cards.cardWidth.coerceAtLeast(0), heightOf(height, noText, cards, density, needY.getValue(composed[i])))) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            // Placement runs in the placement block so it reads the current scroll position;
            // nearIds is written only when the ids differ, which avoids recomposing on every
            // layout.
            val now = placeNow(state, density, items, units, height, noText, cards, constraints.maxHeight.toFloat())
            near = now
            val ids = now.map { it.id }
            if (ids != nearIds) nearIds = ids
            val tops = now.associate { it.id to it.top }
            // A composed card with no current placement is not placed and so is not shown.
            placeables.forEachIndexed { i, p -> tops[composed[i]]?.let { p.place(cards.cardX.toInt(), it.toInt()) } }
        }
    }
}

/**
 * Does nothing for items that MarginComments.opens rejects, matching the cards that get no click
 * handler.
 */
fun openMarginCard(state: ReaderState, item: MarginComments.Item) { if (MarginComments.opens(item)) state.showNote(item.id) }

/** Returns a copy of [m] whose x and y outputs are scaled by [k]. */
fun outputScaled(m: Matrix, k: Float): Matrix = Matrix(m.values.copyOf()).apply {
    // Compose matrices are column-major, so these indices are the x and y rows of the x-input,
    // y-input and translation columns; the z-input column and the perspective row are left
    // unchanged.
    for (i in intArrayOf(0, 1, 4, 5, 12, 13)) values[i] *= k
}

@Composable
internal fun MarginCommentsMenuItem(state: ReaderState, dismiss: () -> Unit) {
    // The whole menu row is omitted when marginCommentsRowShown is false.
    if (!marginCommentsRowShown(state)) return
    val on = AppPrefs.marginComments
    DropdownMenuItem(
        text = { Text(Strings.get("reader.marginComments.toggle")) },
        onClick = { dismiss(); toggleMarginComments() },
        modifier = Modifier.semantics { toggleableState = ToggleableState(on) },
        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Comment, null, tint = if (on) MaterialTheme.colorScheme.primary else LocalContentColor.current) },
        trailingIcon = if (on) ({ Icon(Icons.Outlined.Check, null) }) else null,
    )
}

/**
 * Depends on marginCommentsRoom, which is only published once MarginCommentsBeside has composed.
 */
fun marginCommentsRowShown(state: ReaderState): Boolean = MarginComments.menuRowShown(state.marginCommentsRoom, state.mode != ReaderState.Mode.PDF, marginCommentsHasItems(state))

fun marginCommentsHasItems(state: ReaderState): Boolean {
    // Read so that callers observe changes to the handwriting.
    state.ink.revision
    return MarginComments.hasItems(state.annotations.highlights, state::noteHasHandwriting)
}

/**
 * A note counts as handwritten when the ink store holds at least one stroke for its id and remote
 * key.
 */
private fun ReaderState.noteHasHandwriting(row: StoredHighlight): Boolean = ink.noteStrokes(row.id, row.remoteKey).isNotEmpty()

/**
 * Analytics is recorded only when the feature is switched on, not when it is switched off.
 */
fun toggleMarginComments() { val on = !AppPrefs.marginComments; AppPrefs.updateMarginComments(on); if (on) Analytics.featureUsed(Analytics.Feature.MARGIN_COMMENTS, Analytics.Via.MENU) }

/**
 * Shared by measuring and placing so that both use the same cached height for each card.
 */
@Suppress("LongParameterList")
private fun heightOf(
    height: CardHeights,
    noText: String,
    cards: MarginComments.CardColumn,
    density: Float,
    item: MarginComments.Item,
) = height.of(item.id, item.words(noText), cards.textWidth, density)

@Suppress("LongParameterList")
private fun placeNow(
    state: ReaderState,
    density: Float,
    items: List<MarginComments.Item>,
    units: Map<Int, Matrix>,
    height: CardHeights,
    noText: String,
    cards: MarginComments.CardColumn,
    stripH: Float,
): List<MarginComments.Placement> {
    // Without a page flow there are no placements, so no cards are composed.
    val flow = state.pageFlow ?: return emptyList()
    val list = state.listState
    val anchor = PageFlow.Place(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset)
    val st = state.crossState.value
    val view = list.layoutInfo.viewportSize
    val markW = 18f * density
    // Items whose page has no unit matrix yet, or whose mark position cannot be resolved, are
    // dropped until a later layout.
    val anchors = items.mapNotNull { item ->
        val m = units[item.pageIndex] ?: return@mapNotNull null
        val at = MarginMarks.topLeft(item, flow, anchor, st, m, markW) ?: return@mapNotNull null
        MarginComments.Anchor(item.id, at.y, at.x, heightOf(height, noText, cards, density, item))
    }
    // The placements are then filtered by isNear against the strip height, with an allowance of
    // 240dp.
    return MarginComments.place(anchors, 6f * density, 4f * density).filter { MarginComments.isNear(it, stripH, 240f * density) }
}

@Composable
private fun MarginCard(
    item: MarginComments.Item,
    words: String,
    dark: Boolean,
    pageOnLeft: Boolean,
    onClickLabel: String,
    description: String,
    opens: Boolean,
    onOpen: () -> Unit,
) {
    // The stripe goes on the card edge facing the page: x = 0 when the page is on the left,
    // otherwise the last 3dp of the width.
    val stripe = Color(MarginComments.stripeColor(item))
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(MarginComments.cardFill(dark)))
            .drawBehind {
                val w = 3f * density
                drawRect(stripe, topLeft = Offset(if (pageOnLeft) 0f else size.width - w, 0f), size = Size(w, size.height))
            }
            .then(
                if (opens) Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(
                    onClickLabel = onClickLabel,
                    role = Role.Button,
                    onClick = onOpen,
                )
                else Modifier,
            )
            .semantics { contentDescription = description }
            .padding(start = 11.dp, top = 7.dp, end = 9.dp, bottom = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Long text is cut off with an ellipsis after six lines.
        Text(
            words,
            color = Color(MarginComments.ink(item.kind, dark)),
            style = CardText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 6,
        )
    }
}

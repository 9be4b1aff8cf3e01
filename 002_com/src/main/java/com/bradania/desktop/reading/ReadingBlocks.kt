/*
 * Renders the blocks of a reading column in Compose. The public ReadingBlockRow wraps one item
 * with its hover gutter, annotation badges, reading-guide tint and right-click menu, then picks a
 * renderer by the item's type string. Headings, references and body text all end in
 * ReadingTextRow, which builds an AnnotatedString from the text, its inline maths and its scripts.
 * It keeps the latest TextLayoutResult in state and reports bounds and layout to
 * ReadingColumnGeometry. Its draw passes read that stored layout and use selectionRange and
 * lineRects to turn character ranges into rectangles: markups and selection go under the glyphs,
 * link lines and ink go over them. Image-backed blocks (page images, equations, figures) render a
 * PDF region at twice the screen density and show a placeholder or text until the bitmap arrives.
 */
package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.cite.BlockCitation
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reader.ReaderContextMenu
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.rememberHeldRender
import com.bradania.desktop.ui.ContextMenuEntry
import com.bradania.desktop.ui.help.HintCenter
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.help.hintAnchor
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.help.HintId
import com.bradania.zotero.reading.InkGeometry
import com.bradania.zotero.reading.ReadingFootnoteLinks
import com.bradania.zotero.reading.ReadingItem
import com.bradania.mendeley.reading.ReadingPdfBox
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.mendeley.reading.ReadingTextLayout
import com.bradania.zotero.reading.ScriptRun
import com.bradania.zotero.reading.addScriptStyles
import com.bradania.zotero.reading.appendWithInlineMath
import com.bradania.zotero.reading.guide.guideColor
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.InlineMathSpan
import com.bradania.mendeley.reading.InlineMath

/**
 * Fill for search hits that are not the current one, used at alpha 0.35 on a dark page and 0.5 on
 * a light one.
 */
private val SearchHit = Color(0xFFFFD60A)

/**
 * Marks the current search hit at alpha 0.55 and the flashed range at alpha 0.35, so the hit being
 * visited stands out from the others.
 */
private val SearchCurrent = Color(0xFFFF7A00)

/**
 * Tint of the gutter bookmark icon while a block is bookmarked. It is also the fallback tint for
 * sticky-note badges whose own colour is too light.
 */
private val BookmarkAmber = Color(0xFFE8A33D)

/**
 * Read-aloud span colour, painted at alpha 0.4 on a dark page and 0.45 on a light one.
 */
private val ReadAloudTint = Color(125, 190, 255)

/**
 * Scales the equation image's height cap in EquationBlock. The crop is rendered at 2× density, so
 * its pixel height is divided by density × 2, then multiplied by this and the reading scale. At
 * density 1 and scale 1, a 200 px crop is capped at 200 / 2 × 1.6 = 160 dp.
 */
private const val EQUATION_ZOOM = 1.6f

/** One reading block carrying its own hover state and right-click menu. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ReadingBlockRow(
    index: Int,
    item: ReadingItem,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: List<InlineMarkup>,
    badges: List<StoredHighlight>,
    onRevealSource: (Int) -> Unit,
) {
    // Set by pointer Enter and Exit on the row, and read to decide which gutter buttons show.
    var hovered by remember { mutableStateOf(false) }
    // Press position in row-local pixels while the menu is open, null while it is closed. The
    // DropdownMenu's expanded flag is derived from this one value.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    // The row height is needed to turn the press position into a menu offset measured from the
    // bottom of the row.
    var rowSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Bookmarked blocks keep their gutter button visible even without hover.
    val bookmarked = model.isBookmarked(item)
    // Top offset for the guide mark, gutter and badges on heading rows.
    val headingTop = when {
        // These insets equal HeadingBlock's top padding (38 dp for the title, 28 dp otherwise), so
        // the gutter and badges line up with the heading text rather than the space above it. A
        // negative level counts as the title here and in HeadingBlock.
        item.type != "heading" -> 0.dp
        item.level <= 0 -> 38.dp
        else -> 28.dp
    }
    // The children are stacked from the top start in this order: guide tint, block content, gutter
    // column, badges and menu. Later children paint over earlier ones.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { rowSize = it }
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false }
            // A secondary press opens the menu at the cursor.
            .onPointerEvent(PointerEventType.Press) { event ->
                val change = event.changes.firstOrNull()
                // A press with no change does nothing. A secondary press stores its position and
                // consumes the change, so handlers that check consumption, such as openRowMenu,
                // ignore it. Any other press closes an open menu.
                when {
                    change == null -> Unit
                    event.buttons.isSecondaryPressed ->
                        menuAt = change.position.also { change.consume() }
                    else -> menuAt = null
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading guide: mark the block with the colour of its paragraph role.
        val role = model.state.readingGuide?.marks?.current?.role(item.type, item.sourceBlockId)
        // Null when no reading guide is active, when it has no current marks, or when those marks
        // assign no role to this block, and then no tint is drawn.
        if (role != null) {
            val tint = guideColor(role.rgb)
            Box(
                modifier = Modifier.matchParentSize().drawBehind {
                    // Reach past the row's padding and up over a heading's top inset.
                    val bleed = 28.dp.toPx()
                    // The tint rectangle is widened by the bleed on both sides and moved up by the
                    // heading inset; its height stays the row's. At density 1, a 600 px wide row
                    // gets a tint from x = -28 to 628.
                    drawRect(
                        tint,
                        topLeft = Offset(-bleed, -headingTop.toPx()),
                        size = size.copy(size.width + bleed * 2),
                        alpha = 0.22f,
                    )
                },
            )
        }
        // The 40 dp horizontal padding keeps the content clear of the gutter column, which is
        // inset 8 dp on the left, and of the badges, which are inset 8 dp on the right.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp)) {
            // Any type not listed falls through to body text. Body text is 18 sp × scale, with a
            // bottom gap of continuationGap when the paragraph carries on into the next item and
            // 26 × scale otherwise. At scale 1.5 that gives 27 sp text and a 39 dp gap.
            when (item.type) {
                "heading" -> HeadingBlock(index, item, model, geometry, markups)
                "pageImage" -> PageImageBlock(item, model, onRevealSource)
                "figure", "table" ->
                    FigureBlock(index, item, model, onRevealSource)
                "equation" -> EquationBlock(item, model, onRevealSource)
                "reference" -> ReferenceBlock(index, item, model, geometry, markups)
                else -> ReadingTextRow(
                    index = index,
                    item = item,
                    text = item.text.orEmpty(),
                    model = model,
                    geometry = geometry,
                    inlineMath = item.inlineMath,
                    scripts = item.scripts,
                    markups = markups,
                    fontSize = (18f * model.scale),
                    lineHeight = model.typeface.bodyLineHeight(model.scale),
                    baseSize = 18f,
                    modifier = Modifier.fillMaxWidth().padding(
                        bottom = (if (item.continuesIntoNext) model.typeface.continuationGap(model.scale) else 26f * model.scale).dp,
                    ),
                )
            }
        }
        // Gutter: bookmark toggle and the show-in-PDF button.
        Column(
            modifier = Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = headingTop),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Shown on hover, and kept on screen for a bookmarked block so its state stays
            // visible. The icon, label and tint all switch on the same flag.
            if (hovered || bookmarked) {
                GutterButton(
                    icon = if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    label = Strings.get(if (bookmarked) "reading.bookmark.remove" else "reading.bookmark.add"),
                    tint = if (bookmarked) BookmarkAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = { model.toggleBookmark(item) },
                )
            }
            // sourcePage is 1-based and the callback takes a 0-based page index, so page 3 is
            // revealed as index 2.
            if (hovered) {
                GutterButton(
                    icon = Icons.Outlined.PictureAsPdf,
                    label = Strings.get("reading.block.showInPdf"),
                    onClick = { onRevealSource(item.sourcePage!! - 1) },
                )
            }
        }
        // Annotation badges pinned to the block's top right.
        if (badges.isNotEmpty()) {
            // Top-end alignment uses the same headingTop inset as the gutter, so on a heading the
            // badges line up with its text.
            NoteBadges(badges, model, modifier = Modifier.align(Alignment.TopEnd).padding(top = headingTop, end = 8.dp))
        }
        // The context menu opens at the press position.
        val at = menuAt
        // x is the press position. y is the press height minus the row height, which measures it
        // from the row's bottom edge. A press 40 px down in a 120 px row at density 2 gives an
        // offset of (x/2, -40) dp.
        val offset = if (at == null) DpOffset.Zero
        else DpOffset(
            with(density) { at.x.toDp() },
            with(density) { (at.y - rowSize.height).toDp() },
        )
        // The menu is open exactly while menuAt is set. Dismissing it clears menuAt, which also
        // resets the offset to zero.
        DropdownMenu(
            expanded = at != null,
            onDismissRequest = { menuAt = null },
            offset = offset,
        ) {
            // Each entry clears menuAt before acting, so the menu closes before the page is
            // revealed.
            DropdownMenuItem(
                text = { Text(Strings.get("reading.block.showInPdf")) },
                onClick = {
                    menuAt = null
                    onRevealSource(item.sourcePage!! - 1)
                },
            )
            // The label is chosen from the bookmarked value read at composition, so it always
            // offers the opposite of the current state.
            DropdownMenuItem(
                text = {
                    Text(
                        Strings.get(
                            if (bookmarked) "reading.bookmark.remove" else "reading.bookmark.add",
                        ),
                    )
                },
                onClick = {
                    menuAt = null
                    model.toggleBookmark(item)
                },
            )
        }
    }
}

/**
 * An icon button wrapped in IconTip. The same label is shown as the hover tip and read as the
 * icon's content description.
 */
@Suppress("LongParameterList")
@Composable
private fun GutterButton(
    icon: ImageVector,
    label: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    // IconTip supplies the tooltip behaviour; this function only fills in the trigger content.
    IconTip(
        label = label,
        triggerContent = {
            IconButton(onClick = onClick) {
                // The tint defaults to onSurfaceVariant. ReadingBlockRow passes amber for a
                // bookmarked block.
                Icon(icon, contentDescription = label, tint = tint)
            }
        },
    )
}

/**
 * A tooltip body: plain text on an inverse-surface card with 6 dp corners and a 4 dp shadow.
 * NoteBadgeTip uses it.
 */
@Composable
fun Tip(
    text: String,
) {
    // Kept in a local because Surface takes it as its shape.
    val shape = RoundedCornerShape(6.dp)
    // inverseSurface contrasts with the page colour, so the tip stands out on both light and dark
    // themes.
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 4.dp,
    ) {
        // Text uses the content colour that Surface provides, so nothing needs to be set here.
        Text(text)
    }
}

// Shows at most three badges per note kind, followed by a count of the remaining ones.
@Composable
private fun NoteBadges(
    notes: List<StoredHighlight>,
    model: ReadingSurfaceModel,
    modifier: Modifier,
) {
    // Badges stack downward with 2 dp between them, starting from the top end where
    // ReadingBlockRow places this column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // groupBy keeps kinds in the order they first appear in notes, so badge groups follow the
        // order of the list.
        notes.groupBy { it.kind }.forEach { (_, kindNotes) ->
            kindNotes.take(3).forEach { note ->
                NoteBadge(note, model)
            }
            // Only the overflow is counted. Five sticky notes give three badges followed by "+2".
            if (kindNotes.size > 3) {
                Text(
                    "+${kindNotes.size - 3}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * A small note badge with an icon matching the note kind (text/image/sticky)
 * and a hover tooltip. Clicking it opens the note. Sticky notes use the
 * note's own colour when it is dark enough, otherwise amber.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NoteBadge(
    note: StoredHighlight,
    model: ReadingSurfaceModel,
) {
    // Used both as the tooltip text and as the icon's content description.
    val kindLabel = Strings.get(ReadingAnnotationMap.kindLabelKey(note.kind))
    // "text" and "image" get fixed icons tinted with the primary colour. Every other kind is drawn
    // as a sticky note.
    val (icon, tint) = when (note.kind) {
        "text" ->
            Icons.Outlined.TextFields to MaterialTheme.colorScheme.primary
        "image" ->
            Icons.Outlined.Image to MaterialTheme.colorScheme.primary
        else -> {
            // colorArgb is a packed ARGB int, which Color(Int) unpacks as it is.
            val noteColor = Color(note.colorArgb)
            // A note colour with luminance 0.4 is used as it is. One with luminance 0.8, such as a
            // pale yellow, falls back to amber.
            val tint = if (noteColor.luminance() < 0.6f) noteColor else BookmarkAmber
            Icons.AutoMirrored.Outlined.StickyNote2 to tint
        }
    }
    // Compared against the model on each recomposition, so selecting another annotation moves the
    // highlight.
    val selected = model.selectedAnnotationId == note.id
    // The tip appears near the cursor, shifted 240 dp left and 16 dp down, which places it to the
    // left of a badge at the row's right edge.
    TooltipArea(
        tooltip = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                tonalElevation = 4.dp,
            ) {
                Text(
                    text = kindLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        },
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(x = (-240).dp, y = 16.dp),
        ),
    ) {
        // The click has no ripple indication. A selected badge gets a rounded primaryContainer
        // background, added after clickable in the modifier chain.
        Icon(
            imageVector = icon,
            contentDescription = kindLabel,
            tint = tint,
            modifier = Modifier
                .size(22.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) {
                    // Opens the note by id. The model decides what opening it means.
                    model.openAnnotation(note.id)
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .then(
                    if (selected) {
                        Modifier.background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(6.dp),
                        )
                    } else {
                        Modifier
                    },
                ),
        )
    }
}

/**
 * A heading. The level sets the weight and size; level 0 is the document
 * title, which sits larger, with more room above it and a rule below it.
 */
@Composable
private fun HeadingBlock(
    index: Int,
    item: ReadingItem,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: List<InlineMarkup>,
) {
    // Negative levels are clamped to 0, so they render as the document title. Sizes are 24 sp for
    // level 0, 21 sp for level 1 and 19 sp for deeper levels.
    val level = item.level.coerceAtLeast(0)
    val baseSize = when (level) {
        0 -> 24f
        1 -> 21f
        else -> 19f
    }
    // Scaled size in sp. Level 1 at scale 1.2 gives 25.2 sp.
    val pageSize = baseSize * model.scale
    // These top paddings are also hard-coded in ReadingBlockRow's headingTop, so a change here has
    // to be made there too.
    val topPadding = if (level == 0) 38.dp else 28.dp
    // The title has no bottom padding because its divider adds 16 dp above and 22 dp below.
    val bottomPadding = if (level == 0) 0.dp else 10.dp
    // The heading text and the title rule stack in a single column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The line height is 1.25 times the scaled size. Level 0 at scale 1 gives 24 × 1.25 = 30.
        // The unscaled base size is passed alongside.
        ReadingTextRow(
            index = index,
            item = item,
            text = item.text ?: "",
            model = model,
            geometry = geometry,
            markups = markups,
            fontSize = pageSize,
            lineHeight = pageSize * 1.25f,
            baseSize = baseSize,
            weight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
            scripts = item.scripts,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the title gets the rule, drawn in the outline colour at 40% alpha.
        if (level == 0) {
            // The title rule, with room above and below it.
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
            )
        }
    }
}

// Draws a vertical rule beside a reference entry, followed by the entry's text.
// The rule is hidden when the entry continues one from the item above.
@Composable
private fun ReferenceBlock(index: Int, item: ReadingItem, model: ReadingSurfaceModel, geometry: ReadingColumnGeometry, markups: List<InlineMarkup>) {
    // Body size is 15 sp × scale. The rule and the spacing also follow the scale.
    val scale = model.scale
    // Null for the first item, which leaves sharedWithPrevious false and keeps the rule visible.
    val previous = model.items.getOrNull(index - 1)
    // True when the item above is a reference that continues into this one. This entry then reads
    // as part of the same entry.
    val sharedWithPrevious = previous?.type == "reference" && previous.continuesIntoNext
    // A continuing entry is separated by only 3 dp × scale, and a standalone one by 10 dp × scale.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = if (item.continuesIntoNext) 3.dp * scale else 10.dp * scale), verticalAlignment = Alignment.Top) {
        // The rule is 2 dp wide and 15 × scale + 6 dp tall, which is 21 dp at scale 1. When
        // shared, it is painted transparent but still takes its width, so the text stays aligned.
        Box(
            modifier = Modifier.padding(top = 4.dp)
                .width(2.dp)
                .height((15f * scale + 6f).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (sharedWithPrevious) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
        )
        // The text takes the remaining width through weight(1f) and uses the dimmer
        // onSurfaceVariant colour.
        ReadingTextRow(
            index = index,
            item = item,
            text = item.text.orEmpty(),
            model = model,
            geometry = geometry,
            markups = markups,
            fontSize = 15f * scale,
            lineHeight = model.typeface.smallLineHeight(scale),
            baseSize = 15f,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            inlineMath = item.inlineMath,
            scripts = item.scripts,
        )
    }
}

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
    // Used to convert sp to px for em, and the measured width back to sp.
    val density = LocalDensity.current
    // Null until the first layout. Every draw pass returns early while it is null, so nothing is
    // painted under or over text that has not been laid out.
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
    // Script runs are checked against the text length and the already filtered maths spans, and
    // only the usable runs are kept.
    val scripted = remember(scripts, text, math) { ReadingScripts.usable(scripts, text.length, math) }
    // with no maths and no scripts the value is plain `text`
    val shown = remember(text, math, scripted) {
        // With no maths and no scripts, the text is shown as it is. Otherwise the script-adjusted
        // text is built first, the maths placeholders are spliced in, and the script styles are
        // applied on top.
        if (math.isEmpty() && scripted.isEmpty()) AnnotatedString(text)
        else buildAnnotatedString {
            // shownText returns the text with the script runs joined in. Later steps work on this
            // text, not on the raw one.
            val glued = ReadingScripts.shownText(text, scripted)
            // appendWithInlineMath inserts the maths placeholders into the builder.
            if (math.isEmpty()) append(glued) else appendWithInlineMath(this, glued, math)
            // Script styles are added after the text is in the builder, because the style ranges
            // refer to it.
            addScriptStyles(this, scripted, ReadingScripts.Shift.SKIA)
        }
    }
    // No maths means an empty map and no remembered content. The keys include the measured width,
    // so when onTextLayout records a new width this block is rebuilt and the placeholders are
    // refitted to it.
    val mathContent = if (math.isEmpty()) emptyMap() else remember(
        math, fontSize, maxWidthSp.floatValue, color, density,
    ) {
        // pxPerSp is density × fontScale. At density 2 and font scale 1, one sp is 2 px. load is
        // the reader state's mask loader, which the placeholders call for each span.
        inlineMathContent(
            math = math,
            bodySp = fontSize,
            maxWidthSp = maxWidthSp.floatValue,
            pxPerSp = density.density * density.fontScale,
            color = color,
            load = model.state::inlineMathMask,
        )
    }
    // Read once for this composition; it drives the selection alpha and the markup blending in the
    // draw passes.
    val colors = MaterialTheme.colorScheme
    // A background with luminance below 0.5 counts as dark.
    val dark = colors.background.luminance() < 0.5f
    // The selection is more opaque on a dark page, 0.35 against 0.22, so it stays visible there.
    val selectionFill = colors.primary.copy(alpha = if (dark) 0.35f else 0.22f)
    // Colour for citation and footnote lines and for the outline of the selected annotation.
    val highlightEdge = colors.primary
    // em is the font size in pixels after scaling. At 18 sp × scale 1.5 on density 2 it is 54 px,
    // and it sets the height of the tight highlight boxes.
    val em = with(density) { fontSize.sp.toPx() }
    // baseEm is the unscaled base size in pixels, 36 px for base 18 on density 2. Ink uses it so
    // saved strokes keep their place when the scale changes.
    val baseEm = with(density) { baseSize.sp.toPx() }
    // The ink view holds the saved strokes for every bucket; this row draws only its own bucket.
    val ink = model.ink
    // Armed when an ink tool is chosen. Captions never take ink.
    val armed = !caption && model.inkEditor.tool != null
    // True when this item's ink bucket holds saved strokes. Captions never draw ink.
    val drawn = !caption && ink.has(item.inkBucket)
    // Reading the state here makes the composable recompose when a new layout arrives, which
    // rebuilds textLayout.
    val laid = layout.value
    // only built when there are strokes to draw or an armed tool
    val textLayout = remember(laid, em, drawn || armed) {
        // Built only when there are strokes to draw or an armed tool, and only after layout. The
        // key uses the combined flag, so switching between drawn and armed alone does not rebuild
        // it.
        if ((!drawn && !armed) || laid == null) null else ReadingTextLayout.from(laid, em)
    }
    // The basis may have been saved against older text, so it is checked against the current text
    // below before use.
    val basis = item.inkBasis
    // a basis pinned to text that has since changed has nothing to say about
    // the characters on screen.
    val usableBasis = basis?.takeIf { it.displayText == text }
    // the column forgets this row's bounds when the row leaves
    if (geometry != null) DisposableEffect(index, geometry) {
        // Keyed on index and geometry, so a row that moves to a new index drops its old entry
        // before the new one is recorded.
        onDispose { geometry.removeItemBounds(index) }
    }
    // Citation markers in this row. ReadingTextRow outlines them over the text.
    val citedKeys = model.citationsIn(item, caption)
    // Captions get no footnote links, only the body does.
    val notesInThis = if (caption) emptyList() else model.footnoteLinksIn(item)
    // In the modifier chain, drawBehind paints under the glyphs and drawWithContent paints over
    // them. Ink input is attached last, and only for non-caption rows.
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
                // Captions get no markups, selection or ink painting in either pass.
                if (caption) return@drawBehind
                // The layout comes from the previous onTextLayout, which is why it is read from
                // state.
                val laidOut = layout.value ?: return@drawBehind
                // the row's markups lie under the text, tinted for a light or dark page
                drawInlineMarkups(laidOut, markups, item, em, dark)
                // Null when the selection misses this row or covers zero characters, and then
                // nothing is filled.
                val selected = model.selection?.let { selectionRange(it, index, text.length) }
                    ?: return@drawBehind
                // Uses tight boxes around the glyphs, so the fill does not fill the full line gap.
                lineRects(laidOut, selected.first, selected.second, em, tight = true)
                    .forEach { drawRect(selectionFill, it.topLeft, it.size) }
            }
            .drawWithContent {
                // The text is drawn first, so everything after it lies on top of the words.
                drawContent()
                // Captions stop after the text.
                if (caption) return@drawWithContent

                // drawn after the text, so links and strokes sit over the
                // words they mark.
                val laidOut = layout.value
                // Skipped before the first layout, because the outlines need line positions.
                if (laidOut != null) drawLinkOutlines(
                    laidOut, model, markups, citedKeys, notesInThis, em, highlightEdge,
                )
                // Needs both saved strokes and a built text layout. usableBasis is null when the
                // text has changed since the strokes were saved.
                if (drawn && textLayout != null) ink.draw(this, item.inkBucket, textLayout, baseEm, usableBasis)
                // The live stroke is drawn even when textLayout is still null. drawInkInProgress
                // receives that null.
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
                // The column gets the new layout and the usable maths spans on every layout pass,
                // so hit testing matches what is on screen.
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
    // Rows outside the selection return null at once.
    if (!selection.contains(index)) return null
    // start and end are positions in the column, each an item index plus an offset.
    val s = selection.start; val e = selection.end
    // The start row begins at its clamped offset and any later row begins at 0. Selecting from
    // item 2 offset 5 to item 4 offset 3 gives row 2 (5, length), row 3 (0, length) and row 4 (0,
    // 3).
    val a = if (index == s.itemIndex) s.offset.coerceIn(0, length) else 0
    // The end row stops at its clamped offset and earlier rows run to their full length.
    val b = if (index == e.itemIndex) e.offset.coerceIn(0, length) else length
    // An empty or inverted range returns null, such as a start offset equal to the length.
    return if (b > a) a to b else null
}

/**
 * The rectangles a range covers - one per wrapped line it touches.
 *
 * [tight] spans only the glyphs' height around the baseline instead of the
 * whole line box.
 */
fun lineRects(layout: TextLayoutResult, start: Int, end: Int, em: Float, tight: Boolean = false): List<Rect> {
    // The range is clamped to the laid-out text, which may include inline placeholders, rather
    // than to the caller's text.
    val length = layout.layoutInput.text.length
    val s = start.coerceIn(0, length)
    // The end is kept at or after the start, so the range can never be inverted.
    val e = end.coerceIn(s, length)
    // An empty range yields no rectangles.
    if (s >= e) return emptyList()
    // The first line of the range.
    val first = layout.getLineForOffset(s)
    // The end is exclusive, so the last character is at e - 1. Without the -1, a range ending at a
    // line break would reach into the next line.
    val last = layout.getLineForOffset(e - 1)
    // Sized for one rectangle per line touched.
    val out = ArrayList<Rect>(last - first + 1)
    // Each line in the range yields at most one rectangle.
    for (line in first..last) {
        // Where this line's characters begin.
        val lineStart = layout.getLineStart(line)
        // With visibleEnd true, trailing whitespace is not counted as part of the line.
        val lineEnd = layout.getLineEnd(line, visibleEnd = true)
        // The range start, or the line start if the range began on an earlier line.
        val a = maxOf(s, lineStart)
        // clamp to the visible end of the line
        val b = minOf(e, lineEnd)
        // A line that only holds trailing whitespace inside the range gives nothing.
        if (b <= a) continue
        // X position of the first covered character, in the line's primary direction.
        val left = layout.getHorizontalPosition(a, usePrimaryDirection = true)
        // a range that carries on past the line should fill it, not stop at
        // wherever its end character happens to sit.
        val right = if (b >= lineEnd) layout.getLineRight(line)
            else layout.getHorizontalPosition(b, usePrimaryDirection = true)
        // Tight boxes run from 0.9 em above the baseline to 0.27 em below it. With em 20 and
        // baseline 100, the box spans 82 to 105.4. Otherwise the full line box from top to bottom
        // is used.
        val height = if (tight) {
            // The line's baseline, which the tight box is measured from.
            val baseline = layout.getLineBaseline(line)
            baseline - 0.9f * em to baseline + 0.27f * em
        } else layout.getLineTop(line) to layout.getLineBottom(line)
        // minOf and maxOf order the edges, so right-to-left text, where left exceeds right, still
        // gives a valid Rect.
        out += Rect(minOf(left, right), height.first, maxOf(left, right), height.second)
    }
    return out
}

/** Page image for a reading item: the highlight crop on a white card with a rounded border, and a
 *  page label with a trailing button that reveals the source. Clicking the image opens the in-app
 *  preview; double-clicking it reveals the source. Falls back to a page-shaped placeholder until the
 *  highlight's crop renders from the page. */
@Composable
private fun PageImageBlock(item: ReadingItem, model: ReadingSurfaceModel, onRevealSource: (Int) -> Unit) {
    // The reader state owns the page sizes and the region renderer.
    val state = model.state
    // Render the image at 2× the screen density.
    val density = LocalDensity.current.density

    // Resolve the bounds + page index once per annotation; the render hook keys on the same tuple so
    // recompositions don't re-render the region.
    val region = remember(item.id, state.pageSizes) { ReadingAnnotationMap.pageRegion(item, state.pageSizes) }
    // The render key pairs the item id with its region. With no region the key is null and nothing
    // is rendered.
    val key = region?.let { item.id to it }
    // Only the image is used from the held render. It stays null until a render has finished.
    val crop = rememberHeldRender(key) {
        // No region means there is nothing to render, so the producer returns null.
        val (page, rect) = region ?: return@rememberHeldRender null
        // Rendering at twice the screen density keeps the crop sharp when it is scaled to the
        // column width.
        state.renderRegion(page, rect, 2f * density)
    }.image
    // 0-based index of the page, used for the reveal callback and the page-size lookup.
    val page = item.sourcePage.toInt() - 1
    // The label is built from the 1-based page number.
    val label = Strings.get("reading.page", item.sourcePage)

    // The 36 dp bottom padding separates the card from the next block.
    Column(Modifier.fillMaxWidth().padding(bottom = 36.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Page label and reveal button above the image.
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label take the free width and pushes the button to the end of
            // the row.
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            // Reveals the page regardless of whether the crop has loaded.
            TextButton(onClick = { onRevealSource(page) }) { Text(Strings.get("reading.locateSource")) }
        }

        // Shared by the loaded card and the placeholder, so both have the same corners.
        val shape = RoundedCornerShape(12.dp)
        // The highlight card. Background is rendered on pure white so the image's transparent pixels
        // read as "nothing here" and the crop floats on the card. `ContentScale.Fit` keeps the crop's
        // aspect.
        if (crop != null) {
            // Remembered so the click handlers keep their identity across recompositions, as long
            // as the callback, page and item stay the same.
            val onReveal = remember(onRevealSource, page) { { onRevealSource(page) } }
            // Opens the in-app preview for this item.
            val onOpenImage = remember(model, item) { { model.setPreview(item) } }
            // The border is drawn before clip in the chain, so its full stroke stays visible at
            // the rounded corners.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                    .clip(shape)
                    // `onOpenImage` opens the in-app preview; a double-click reveals the source on the page.
                    .combinedClickable(onClick = onOpenImage, onDoubleClick = onReveal)
                    .pointerHoverIcon(PointerIcon.Hand),
                shape = shape,
                color = Color.White,
            ) {
                // Fill-width with Fit keeps the crop's aspect and sets the card height.
                Image(
                    bitmap = crop,
                    contentDescription = label,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Placeholder while the crop renders, sized to the page's aspect (or a default ratio when
            // the page size is unknown) so the loaded card doesn't pop in with a height jump.
            val size = state.pageSizes.getOrNull(page)
            // The aspect is height over width, so a 600 × 900 page gives 1.5. The fixed default is
            // used when the size is unknown or the width is 0, which also avoids dividing by zero.
            val aspect = if (size != null && size.width > 0) size.height.toFloat() / size.width else 1.2941177f
            // BoxWithConstraints exposes maxWidth, which the placeholder needs to compute its
            // height.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The constraints scope is passed on so the placeholder can read maxWidth.
                pageImageBlockFallbackContent(aspect, shape, this)
            }
        }
    }
}

/** Skeleton placeholder for the highlight's loading state, sized to the page's aspect and framed with
 *  the same outlineVariant border as the loaded card, with a `reading.image` plate mark in the corner. */
@Composable
private fun pageImageBlockFallbackContent(
    aspect: Float,
    shape: RoundedCornerShape,
    scope: BoxWithConstraintsScope,
) {
    // The placeholder is maxWidth wide and maxWidth × aspect tall, for example 400 dp × 1.5 = 600
    // dp. Clip comes before shimmer and background, so both stay inside the rounded shape.
    Box(
        modifier = Modifier
            .width(scope.maxWidth)
            .height(scope.maxWidth * aspect)
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), shape)
            .clip(shape)
            .shimmer()
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // Plate mark pinned to the bottom-end corner.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 7.dp, vertical = 3.dp),
        ) {
            // The label is uppercased and set in a serif family for the corner mark.
            Text(
                text = Strings.get("reading.image").uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Serif),
            )
        }
    }
}

/**
 * Pin toggle for a figure caption.
 */
@Composable
internal fun FigurePinButton(state: ReaderState, captionId: String, modifier: Modifier) {
    // Pinned when the slot's pinned id equals this caption's id. The same flag picks the icon, the
    // tint and the click action.
    val pinned = state.figureSlot.pinnedId == captionId
    val label = Strings.get("figureSlot.pin")
    // In reading mode, offer the figures hint when the button first appears.
    LaunchedEffect(Unit) {
        // Outside reading mode no hint is offered.
        if (state.mode == ReaderState.Mode.READING) {
            HintCenter.offer(HintId.READING_MODE_FIGURES)
        }
    }
    // hintAnchor marks this button as the place the figures hint points at.
    IconTip(
        label,
        modifier = modifier.hintAnchor(HintId.READING_MODE_FIGURES)
    ) {
        // Cyan marks the pinned state and the dim text colour the unpinned one.
        val tint = if (pinned) ReaderColors.Cyan else ReaderColors.TextDim
        // A click unpins a pinned figure and otherwise pins this caption.
        IconButton(
            icon = if (pinned) AppIcon.Pin else AppIcon.PinOff,
            contentDescription = label,
            size = 18.dp,
            tint = tint,
            variant = IconButtonVariant.Tool,
            onClick = { if (pinned) state.unpin() else state.pin(captionId) },
            modifier = Modifier.micro().hint(label),
        )
    }
}

// Draws a cropped equation image, or its text with the equation number beside it.
@Composable
private fun EquationBlock(item: ReadingItem, model: ReadingSurfaceModel, onRevealSource: (Int) -> Unit) {
    // The reader state renders the crop.
    val state = model.state
    // Density used for the 2× render and for converting the crop size back to dp.
    val density = LocalDensity.current.density
    // The reading scale sets the text size, the spacing and the image height cap.
    val scale = model.scale
    // Looked up from the model's sources and remembered per item id and sources.
    val region = remember(item.id, model.sources) { ReadingAnnotationMap.cropRegion(item, model.sources) }
    // With no region the key is null and no render is made, so the block shows its text instead.
    val crop = rememberHeldRender(
        region?.let { item.id to it },
        produce = { region?.let { (page, rect) -> state.renderRegion(page, rect, density * 2f) } },
    ).image

    // Size of the equation box, reported by onSizeChanged.
    val blockSize = remember { mutableStateOf(IntSize.Zero) }
    // Vertically centred, so a trailing equation number sits level with the text it labels.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = (26 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box size is stored for ink geometry. A click opens the preview only once the crop
        // exists. A double-click reveals the region's page, or sourcePage - 1 when there is no
        // region.
        val gestures = Modifier
            .weight(1f)
            .onSizeChanged { blockSize.value = it }
            .combinedClickable(
                onClick = { if (crop != null) model.setPreview(item) },
                onDoubleClick = { onRevealSource((region?.first ?: (item.sourcePage - 1))) },
            )
            .drawWithContent {
                // Saved ink is drawn before the content here, so strokes sit under the equation
                // image or text.
                drawInkLayer(model, item.id, density)
                drawContent()
            }
        // readingInkInput wraps the gesture modifier. Its geometry lambda reads the region and the
        // current size when a stroke starts, not at composition.
        Box(
            modifier = readingInkInput(
                modifier = gestures,
                model = model,
                item = item,
                geometry = { InkGeometry(region, blockSize.value) },
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The image takes 80% of the width and is capped in height by EQUATION_ZOOM, as worked
            // through at that constant.
            if (crop != null) {
                Image(
                    bitmap = crop,
                    contentDescription = item.text,
                    modifier = Modifier.fillMaxWidth(0.8f)
                        .heightIn(max = (crop.height / (density * 2f) * EQUATION_ZOOM * scale).dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Without a crop, the equation's text is centred at 18 sp × scale with a line
                // height of 29 sp × scale.
                Text(
                    text = item.text.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = (18 * scale).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (29 * scale).sp,
                )
            }
        }
        // The number is only shown next to the text fallback. A rendered crop shows none.
        if (crop == null) {
            item.equationNumber?.let { number ->
                Text(
                    text = number,
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (18 * scale).sp,
                )
            }
        }
    }
}

/**
 * Default padding for padded, in the rect's own units. padded first sorts the corners, so left 10,
 * right 2, top 5, bottom 20 with pad 4 gives left -2, top 24, right 14, bottom 1.
 */
private const val MATH_PAD = 4f

/** Grows [rect] by [by] on every side, in PDF y-up space (top above bottom). */
fun padded(rect: RectF, by: Float = MATH_PAD) = RectF(
    minOf(rect.left, rect.right) - by,
    maxOf(rect.top, rect.bottom) + by,
    maxOf(rect.left, rect.right) + by,
    minOf(rect.top, rect.bottom) - by,
)

/** Area marks given in page-fraction units: a translucent fill plus an outline, thicker for the selected one. */
private fun DrawScope.drawAreas(
    areas: List<AreaMark>,
    selectedId: String?,
    outline: Color,
) {
    // Areas are drawn in list order, so later ones paint over earlier ones.
    for (area in areas) {
        // Unit coordinates are fractions of the draw size. left 0.25 on an 800 px wide canvas is x
        // 200.
        val box = Rect(
            area.unit.left * size.width,
            area.unit.top * size.height,
            area.unit.right * size.width,
            area.unit.bottom * size.height,
        )
        // Areas under one pixel in either dimension are skipped.
        if (box.width < 1f || box.height < 1f) continue
        // colorArgb is unpacked as packed ARGB.
        val base = Color(area.colorArgb)
        // The translucent fill, drawn at 25% alpha before the outline.
        drawRoundRect(base.copy(alpha = 0.25f), box.topLeft, box.size, CornerRadius(3f))
        // The selected area is matched by id.
        val selected = area.id == selectedId
        // The selected area gets the outline colour at 2.5 px. The others get their own colour at
        // 85% alpha and 1.5 px.
        drawRoundRect(
            if (selected) outline else base.copy(alpha = 0.85f),
            box.topLeft,
            box.size,
            CornerRadius(3f),
            Stroke(width = if (selected) 2.5f else 1.5f),
        )
    }
}

/** Vertical mark bar at the row's left edge, starting below [topInset]. */
private fun drawRowMark(topInset: Dp, mark: Color, scope: DrawScope) {
    // The bar starts 2 dp below the inset and stops 2 dp above the bottom, with its height clamped
    // at zero. At density 1, a 100 px row with a 28 dp inset gives top 30 and height 68. It is 3
    // dp wide, centred on x = 20 dp.
    scope.apply {
        val top = topInset.toPx() + 2.dp.toPx()
        val height = (size.height - top - 2.dp.toPx()).coerceAtLeast(0f)
        drawRoundRect(
            color = mark,
            topLeft = Offset(20.dp.toPx() - 1.5.dp.toPx(), top),
            size = Size(3.dp.toPx(), height),
            cornerRadius = CornerRadius(1.5.dp.toPx()),
        )
    }
}

/** Opens the row menu at the pointer on a secondary press that no change has consumed yet. */
private fun openRowMenu(menuAt: MutableState<Offset?>, event: PointerEvent) {
    // Acts only on a secondary press that no other handler has consumed. ReadingBlockRow's own
    // press handler consumes its change, so that press is skipped here.
    if (event.buttons.isSecondaryPressed && event.changes.none { it.isConsumed }) {
        // Null when the event has no changes, which leaves the menu closed.
        menuAt.value = event.changes.firstOrNull()?.position
        // Every change is consumed, so handlers further along skip this press.
        event.changes.forEach { it.consume() }
    }
}

/**
 * Closes the row menu, then reveals the item's source page.
 */
private fun revealSource(onRevealSource: (Int) -> Unit, item: ReadingItem, menuAt: MutableState<Offset?>) {
    // The menu is cleared before the callback runs.
    menuAt.value = null
    // sourcePage is 1-based; the callback takes a 0-based page index.
    onRevealSource(item.sourcePage!! - 1)
}

/**
 * Closes the row menu, then pins the figure with the given id.
 */
private fun pinFigure(model: ReadingSurfaceModel, id: String, menuAt: MutableState<Offset?>) {
    // As in revealSource, the menu closes before the action runs.
    menuAt.value = null
    // Pinning is handled by the reader state.
    model.state.pinFigure(id)
}

/** Inline-equation placeholders for a text row, keyed by [InlineMath.key]. */
private fun inlineMathContent(
    math: List<InlineMathSpan>,
    bodySp: Float,
    maxWidthSp: Float,
    pxPerSp: Float,
    color: Color,
    load: suspend (Int, RectF, Float) -> ImageBitmap?,
): Map<String, InlineTextContent> = buildMap {
    // The key is built from the span's position in math. Suppressed spans still use up an index,
    // so the keys of later spans do not shift.
    math.forEachIndexed { i, span ->
        // Suppressed spans get no inline content.
        if (span.suppressed) return@forEachIndexed
        // Width and height in sp for this span at the body size, limited by the width measured in
        // the previous pass.
        val (widthSp, heightSp) = InlineMath.displaySize(span, bodySp, maxWidthSp)
        // Render resolution for the mask, derived from the display width and the px-per-sp ratio.
        val pxPerPoint = InlineMath.pxPerPoint(span, widthSp, pxPerSp)
        // The placeholder is centred on the text line. The content lambda draws the loaded mask
        // inside it.
        put(
            InlineMath.key(i),
            InlineTextContent(
                Placeholder(
                    width = widthSp.sp,
                    height = heightSp.sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                ),
            ) { inlineMathContentItem(span, pxPerPoint, load, color, it) },
        )
    }
}

/**
 * ReadingPdfBox.of takes its arguments in left, bottom, right, top order, and the RectF fields are
 * passed in that order.
 */
private fun RectF.pdfBox(): ReadingPdfBox = ReadingPdfBox.of(left, bottom, right, top)

/**
 * A second, private ReadingBlockRow with a different parameter list. It shows a block's title and
 * page label as one clickable row with a full context menu.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ReadingBlockRow(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    showPageLabel: Boolean,
    entries: List<ContextMenuEntry>,
    onOpen: () -> Unit,
) {
    // Rows without a readable source cannot be opened and have their copy and send entries
    // disabled.
    val hasSource = item.hasReadableSource
    // Read once per composition, so the menu labels match the state at that moment.
    val bookmarked = item.isBookmarked
    // Text copied by the plain "copy text" entry.
    val text = item.readingTextContent
    // Press position while the menu is open. This DropdownMenu gets no offset, so the value is
    // only used as the open flag.
    var menuAt by remember { mutableStateOf<Offset?>(null) }

    // A transparent surface, so only the control styling marks the row.
    Surface(
        color = Color.Transparent,
        shape = RectoShape.control,
        modifier = Modifier
            .fillMaxWidth()
            .recoControlStateLayer()
            .onPointerEvent(PointerEventType.Press) { event ->
                // A secondary click opens the context menu at the pointer position.
                val change = event.changes.firstOrNull()
                // Records the position without consuming the change, so the row's other pointer
                // handlers still see the press.
                if (event.buttons.isSecondaryPressed && change != null) {
                    menuAt = change.position
                }
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .recoFocusRing(RectoShape.control)
            .semantics(mergeDescendants = false) {
                // The semantics click action is only added when the row can open. It returns true
                // to report the action as handled.
                role = Role.Button
                if (hasSource) onClick { onOpen(); true }
            }
            .focusable()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = hasSource,
                onClickLabel = Strings["sidebar_reading.open_block"],
                role = Role.Button,
                onClick = onOpen,
            ),
    ) {
        // Opens with no offset, relative to the row.
        DropdownMenu(expanded = menuAt != null, onDismissRequest = { menuAt = null }) {
            // The label and icon flip with the bookmark state.
            DropdownMenuItem(
                text = { Text(Strings[if (bookmarked) "reading.bookmark.remove" else "reading.bookmark.add"]) },
                onClick = {
                    menuAt = null
                    model.toggleBookmark(item)
                },
                leadingIcon = {
                    Icon(if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder, null)
                },
            )
            // Entries from the caller, each shown with a table or image icon chosen by the item's
            // type.
            for (entry in entries) {
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = {
                        menuAt = null
                        entry.onClick()
                    },
                    leadingIcon = {
                        Icon(if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image, null)
                    },
                )
            }
            // Copies the readable text as it is.
            DropdownMenuItem(
                text = { Text(Strings["common.copy_text"]) },
                onClick = {
                    menuAt = null
                    model.toClipboard(text)
                },
                enabled = hasSource,
            )
            // blockText with true may return null, and then nothing is copied.
            DropdownMenuItem(
                text = { Text(Strings["common.copy_block"]) },
                onClick = {
                    menuAt = null
                    model.blockText(item, true)?.let { model.toClipboard(it) }
                },
                enabled = hasSource,
            )
            // Copying with a citation is left to the model.
            DropdownMenuItem(
                text = { Text(Strings["reading.block.copy_with_citation"]) },
                onClick = {
                    menuAt = null
                    model.copyBlockWithCitation(item)
                },
                enabled = hasSource,
            )
            // Sending the block to a note is left to the model.
            DropdownMenuItem(
                text = { Text(Strings["reading.block.send_to_note"]) },
                onClick = {
                    menuAt = null
                    model.sendBlockToNote(item)
                },
                enabled = hasSource,
            )
        }
        // The title and the optional page label sit in one row inside this padded column.
        Column(
            modifier = Modifier.padding(horizontal = kSpace8, vertical = kSpace8),
            verticalArrangement = Arrangement.spacedBy(kSpace4),
        ) {
            // Centred vertically, so the title and the page label share a baseline band.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title is cut to one line with an ellipsis and takes the free width, so the
                // page label stays whole at the end.
                Text(
                    item.displayTitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The label shows only when the caller asks for it and the location has one to
                // show.
                if (showPageLabel && item.location.hasVisiblePageLabel) {
                    Text(
                        item.location.displayLabel,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// Dropdown menu content for one reading block row.
@Composable
private fun ColumnScope.readingBlockMenuContent(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    menuAt: MutableState<IntOffset?>,
    bookmarked: Boolean,
    onRevealSource: (ReadingItem) -> Unit,
) {
    // Every action receives menuAt, so it can close the menu itself. Here the offset is an
    // IntOffset.
    DropdownMenuItem(
        text = { Text(revealSourceLabel) },
        onClick = { revealSourceAction(onRevealSource, item, menuAt) },
        leadingIcon = { Icon(revealSourceIcon, contentDescription = null) },
    )
    // Copy the figure's id so it can be pinned; only shown when the item has a pinnable id.
    model.state.pinnableFigureId(item)?.let { id ->
        DropdownMenuItem(
            text = { Text(copyIdLabel) },
            onClick = { copyFigureIdAction(model, id, menuAt) },
            leadingIcon = { Icon(copyIdIcon, contentDescription = null) },
        )
    }
    // Bookmark toggle for this block.
    DropdownMenuItem(
        text = {
            Text(
                if (bookmarked) removeBookmarkLabel else addBookmarkLabel,
                modifier = Modifier.testTag(BlockMenuBookmarkTag),
            )
        },
        onClick = { toggleBookmarkAction(model, item, menuAt) },
        leadingIcon = { bookmarkIconContent(bookmarked) },
    )
    // Figure-specific entries from the reader context menu.
    for (entry in ReaderContextMenu.figureEntries(item, model)) {
        // Figure entries from ReaderContextMenu, each with an icon chosen for the item.
        DropdownMenuItem(
            text = { entryLabelContent(entry) },
            onClick = { entryClickAction(entry, menuAt) },
            leadingIcon = { itemIconContent(item) },
        )
    }

    // Text actions, only when the block has text; the last one only while a note is shown beside.
    model.blockText(item, raw = false)?.let { text ->
        DropdownMenuItem(
            text = { Text(copyTextLabel) },
            onClick = { copyBlockTextAction(model, text, menuAt) },
            leadingIcon = { Icon(copyTextIcon, contentDescription = null) },
        )
        // Only offered when blockText returns text for the block.
        DropdownMenuItem(
            text = { Text(openNoteLabel) },
            onClick = { openBlockNoteAction(model, item, menuAt) },
            leadingIcon = { Icon(openNoteIcon, contentDescription = null) },
        )
        // Also gated on the block having text.
        DropdownMenuItem(
            text = { Text(highlightLabel) },
            onClick = { highlightBlockAction(model, item, menuAt) },
            leadingIcon = { Icon(highlightIcon, contentDescription = null) },
        )
        // Only offered while a note is shown beside the block.
        model.state.noteBeside?.let {
            DropdownMenuItem(
                text = { Text(removeNoteLabel) },
                onClick = { removeBlockNoteAction(model, item, menuAt) },
                leadingIcon = { Icon(removeNoteIcon, contentDescription = null) },
            )
        }
    }

}

/**
 * A 24 dp circular button with a 16 dp icon. The clip comes before clickable, so the click
 * feedback stays inside the circle.
 */
@Composable
private fun GutterButtonContent(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) = Box(
    contentAlignment = Alignment.Center,
    modifier =
        Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
) {
    // The label doubles as the icon's content description.
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(16.dp),
        tint = tint,
    )
}

/**
 * Tooltip text padded 8 by 4 dp and capped at 360 dp wide. It uses inverseOnSurface, which matches
 * the inverse-surface card that Tip draws.
 */
@Composable
private fun TipContent(text: String) = Text(
    text = text,
    modifier = Modifier
        .padding(horizontal = 8.dp, vertical = 4.dp)
        .widthIn(max = 360.dp),
    color = MaterialTheme.colorScheme.inverseOnSurface,
    style = MaterialTheme.typography.labelMedium,
)

/**
 * A badge tooltip that shows the note's own tip text when it has one, or the kind label otherwise.
 */
@Composable
private fun NoteBadgeTip(
    note: StoredHighlight,
    label: String,
) {
    // badgeTip returns null when the note has nothing to show, and then the label is used.
    Tip(ReadingAnnotationMap.badgeTip(note) ?: label)
}

/**
 * A 24 dp badge box. A click selects the annotation by id rather than opening it.
 */
@Composable
private fun NoteBadgeContent(
    selected: Boolean,
    model: ReadingSurfaceModel,
    note: StoredHighlight,
    icon: ImageVector,
    label: String,
    tint: Color,
) {
    // A selected badge gets the primaryContainer fill, and any other badge stays transparent.
    val containerColor =
        if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        }
    // Remembered per model and note, so the click lambda keeps its identity across recompositions.
    val onClick = androidx.compose.runtime.remember(model, note) {
        { model.selectAnnotation(note.id) }
    }
    // The clip comes before the background and click, so both follow the 6 dp rounded shape.
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(containerColor)
                .clickable(onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand),
    ) {
        // An 18 dp icon centred in the 24 dp box.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}

/** Drops the row's entry from the column geometry when the row leaves composition. */
private fun DisposableEffectScope.disposeTextRowGeometry(
    geometry: ReadingColumnGeometry,
    index: Int,
): DisposableEffectResult =
    onDispose { geometry.remove(index) }

/** Records where the row sits, so the column can map pointer positions onto it. */
private fun onTextRowPositioned(geometry: ReadingColumnGeometry, index: Int, coordinates: LayoutCoordinates) {
    // Hands the row's layout coordinates to the column under its index.
    geometry.coordinates(index, coordinates)
}

/**
 * Paint under the text: search hits, the flashed hit, marker pens, the read-aloud
 * bloom and the column selection, in that order.
 */
private fun DrawScope.drawTextRowBackground(
    model: ReadingSurfaceModel,
    index: Int,
    caption: Boolean,
    markups: List<InlineMarkup>,
    em: Float,
    item: ReadingItem,
    layoutState: MutableState<TextLayoutResult?>,
    dark: Boolean,
    text: String,
    selectionColor: Color,
) {
    // Nothing is painted before the first layout.
    val l = layoutState.value ?: return
    // hitsIn returns indices into this list, filtered to this row and to caption or body.
    val hits = model.searchHits
    // Each hit may wrap, so each one is drawn as one rounded box per line.
    model.hitsIn(index, caption).forEach { hitIndex ->
        val hit = hits[hitIndex]
        // The current hit (searchIndex) is orange at 0.55. Other hits are yellow at 0.35 on a dark
        // page and 0.5 on a light one.
        val tint =
            if (hitIndex == model.searchIndex) SearchCurrent.copy(alpha = 0.55f)
            else SearchHit.copy(alpha = if (dark) 0.35f else 0.5f)
        // Tight boxes with 2 px corners.
        lineRects(l, hit.start, hit.end, em, true).forEach {
            drawRoundRect(tint, it.topLeft, it.size, CornerRadius(2f))
        }
    }
    // The flash applies only when both the item index and the caption flag match this row.
    model.flash
        ?.takeIf { it.itemIndex == index && it.inCaption == caption }
        ?.let { f ->
            lineRects(l, f.start, f.end, em, true).forEach {
                // Painted after the hits, so the flash shows over a hit on the same text.
                drawRoundRect(SearchCurrent.copy(alpha = 0.35f), it.topLeft, it.size, CornerRadius(2f))
            }
        }
    // Captions get only search hits and the flash.
    if (caption) return
    // Underlines are drawn over the text instead, in the content pass.
    for (m in markups) {
        // Underlines are skipped here because drawTextRowOverlay draws them over the text.
        if (m.kind != "underline") {
            val tint = Color(m.colorArgb)
            lineRects(l, m.start, m.end, em, true).forEach {
                // A dark page gets a plain fill at 0.38. A light page gets a multiply blend at
                // 0.5, which darkens the paper without washing out the glyphs.
                if (dark) {
                    // Multiply barely shows on a dark surface, so fill instead.
                    drawRect(tint.copy(alpha = 0.38f), it.topLeft, it.size)
                } else {
                    // Multiply combines the tint with the page colour under it.
                    drawRect(
                        color = tint.copy(alpha = 0.5f),
                        topLeft = it.topLeft,
                        size = it.size,
                        blendMode = BlendMode.Multiply,
                    )
                }
            }
        }
    }
    // Read-aloud spans are painted over the markups.
    for (span in model.readAloud.spansIn(item)) {
        lineRects(l, span.start, span.end, em, true).forEach {
            // Alpha 0.4 on a dark page and 0.45 on a light one, with 2 px corners.
            drawRoundRect(
                ReadAloudTint.copy(alpha = if (dark) 0.4f else 0.45f),
                it.topLeft,
                it.size,
                CornerRadius(2f),
            )
        }
    }
    // The selection is painted last, using full line boxes rather than tight ones, so it covers
    // everything painted before it.
    model.selection?.let { sel ->
        selectionRange(sel, index, text.length)?.let { (s, e) ->
            lineRects(l, s, e, em, false).forEach {
                // A plain rectangle in the selection colour, without rounded corners.
                drawRect(selectionColor, it.topLeft, it.size)
            }
        }
    }
}

/**
 * Paint over the text: underlines, the outline of the selected annotation, citation
 * and footnote markers, saved ink and the stroke being drawn.
 */
private fun ContentDrawScope.drawTextRowOverlay(
    caption: Boolean,
    model: ReadingSurfaceModel,
    markups: List<InlineMarkup>,
    em: Float,
    citations: List<BlockCitation>,
    footnotes: List<ReadingFootnoteLinks.Link>,
    hasInk: Boolean,
    inkLayout: ReadingTextLayout?,
    ink: ReadingInkView,
    item: ReadingItem,
    baseEm: Float,
    inkBasis: LineJoinBasis,
    density: Density,
    inkArmed: Boolean,
    layoutState: MutableState<TextLayoutResult?>,
    outlineColor: Color,
) {
    // The text is drawn first, so every mark below lies over the glyphs.
    drawContent()
    // Captions get the text only.
    if (caption) return
    // Before the first layout, only the text is drawn.
    val l = layoutState.value ?: return
    // Read once and compared with each markup's id.
    val selectedId = model.selectedAnnotationId
    // A markup can be both an underline and the selected one, and then it gets both the line and
    // the outline.
    for (m in markups) {
        if (m.kind == "underline") {
            val tint = Color(m.colorArgb)
            lineRects(l, m.start, m.end, em, true).forEach {
                // The line sits 0.1 em above the box bottom, with a width of 0.09 em and at least
                // 1.5 px. With em 30 it sits 3 px up and is 2.7 px wide.
                val y = it.bottom - em * 0.1f
                drawLine(tint, Offset(it.left, y), Offset(it.right, y), max(1.5f, em * 0.09f))
            }
        }
        // The selected annotation gets a 2 px outline with 3 px corners.
        if (m.id == selectedId) {
            lineRects(l, m.start, m.end, em, true).forEach {
                // Stroke style draws only the outline, not a fill.
                drawRoundRect(outlineColor, it.topLeft, it.size, CornerRadius(3f), style = Stroke(2f))
            }
        }
    }
    // marker.range is inclusive, so last + 1 turns it into an exclusive end. A range of 10..14
    // becomes 10 to 15.
    for (citation in citations) {
        lineRects(l, citation.marker.range.first, citation.marker.range.last + 1, em, true).forEach {
            // A 1 px line just below the tight box, at 45% alpha.
            val y = it.bottom + 1f
            drawLine(outlineColor.copy(alpha = 0.45f), Offset(it.left, y), Offset(it.right, y), 1f)
        }
    }
    // Footnote links already carry an exclusive end, and are drawn like the citation lines.
    for (link in footnotes) {
        // One line per wrapped segment of the link.
        lineRects(l, link.start, link.end, em, true).forEach {
            val y = it.bottom + 1f
            drawLine(outlineColor.copy(alpha = 0.45f), Offset(it.left, y), Offset(it.right, y), 1f)
        }
    }
    // Without a text layout, this returns from the whole function, so the live stroke below is not
    // drawn either.
    if (hasInk) {
        val t = inkLayout ?: return
        // The strokes are placed against a text geometry built from the layout, both em sizes, the
        // laid-out size and the line-join basis.
        drawReadingInk(
            ink.strokes(
                item.inkBucket,
                InkGeometry.Text(t, em, baseEm, l.size.width, l.size.height, inkBasis),
                density.density,
            ),
        )
    }
    // The stroke being drawn is painted last, over everything else.
    if (inkArmed) {
        drawReadingLive(model.inkEditor, item, density.density)
    }
}

/** Ink geometry of the row's current layout, or null before the first layout. */
private fun textRowInkGeometry(
    em: Float,
    baseEm: Float,
    inkBasis: LineJoinBasis,
    layoutState: MutableState<TextLayoutResult?>,
): InkGeometry? {
    // Before the first layout there is no geometry to place strokes against.
    val l = layoutState.value ?: return null
    // Each call builds a fresh ReadingTextLayout from the stored layout.
    return InkGeometry.Text(ReadingTextLayout.from(l, em), em, baseEm, l.size.width, l.size.height, inkBasis)
}

/**
 * Keeps the latest layout, hands it to the column geometry and, when the row holds
 * inline math, tracks the width available to it in sp.
 */
private fun onTextRowLayout(
    geometry: ReadingColumnGeometry?,
    index: Int,
    math: List<*>,
    density: Density,
    layoutState: MutableState<TextLayoutResult?>,
    maxWidthSp: MutableFloatState,
    result: TextLayoutResult,
) {
    // Stored first, so the next draw pass reads the new layout.
    layoutState.value = result
    // A row without a column geometry skips this step.
    geometry?.layout(index, result)
    // Only rows with inline maths track the width. layoutWidthSp converts the max-width constraint
    // to sp, and a null result leaves the stored width unchanged.
    if (math.isNotEmpty()) {
        InlineMath.layoutWidthSp(
            result.layoutInput.constraints.maxWidth,
            density.density * density.fontScale,
        )?.let { widthSp ->
            if (widthSp != maxWidthSp.floatValue) {
                // Written only when the width changed, so an equal width does not cause another
                // recomposition.
                maxWidthSp.floatValue = widthSp
            }
        }
    }
}

/**
 * Passes every argument to ReadingTextRow positionally, in the order ReadingTextRow declares them.
 */
@Composable
private fun readingTextRowCall(
    index: Int,
    item: ReadingItem,
    text: String,
    model: ReadingSurfaceModel,
    geometry: ReadingColumnGeometry,
    markups: List<AreaMark>,
    fontSize: Float,
    lineHeight: Float,
    baseSize: Float,
    modifier: Modifier,
    weight: FontWeight,
    color: Color,
    textAlign: TextAlign,
    caption: Boolean,
    inlineMath: List<InlineMathSpan>,
    scripts: List<ScriptSpan>
) {
    // The argument order has to follow ReadingTextRow's parameter list, because nothing is named.
    ReadingTextRow(
        index, item, text, model, geometry, markups, fontSize, lineHeight, baseSize, modifier,
        weight, color, textAlign, caption, inlineMath, scripts
    )
}

/**
 * Clean-up for a figure row when it leaves composition.
 */
private fun figureDisposable(
    model: ReadingSurfaceModel, index: Int,
       disposableScope: DisposableEffectScope
): DisposableEffectResult =
    disposableScope.onDispose {
        // The placement forgets the card at this index.
        model.placement.forgetCard(index)
        // Any voice tap held for this figure is released with cancel set.
        model.voice.voiceReleaseTap(VoiceKey.Figure(index), cancel = true)
    }

/**
 * Stores the card's measured size for figureGeometry.
 */
private fun figureCardSizeChanged(cardSize: MutableState<IntSize>, it: IntSize) {
    cardSize.value = it
}

/**
 * Reports the card's position with its page and source rect, grown by MATH_PAD on each side.
 */
private fun figureCardPlaced(
    region: Pair<Int, RectF>?,
    model: ReadingSurfaceModel,
    index: Int,
    coordinates: LayoutCoordinates
) {
    // With no region nothing is reported.
    region?.let { (page, rect) ->
        model.placement.cardPlaced(index, coordinates, page, padded(rect))
    }
}

/**
 * The content is drawn first, then the area marks over it, then any saved ink, then the live
 * stroke.
 */
private fun drawFigureContent(
    areas: List<AreaMark>,
    selectedId: String,
    outline: Color,
    model: ReadingSurfaceModel,
    item: ReadingItem,
    density: Float,
    scope: ContentDrawScope
) {
    // The figure content goes down first, so the marks lie on top of it.
    scope.drawContent()
    // Area marks are painted over the figure.
    scope.drawAreas(areas, selectedId, outline)
    // Saved ink is only drawn when the bucket has strokes, placed against the card's current size.
    if (model.ink.has(item.inkBucket))
        scope.drawReadingInk(
            model.ink.strokes(
                item.inkBucket,
                InkGeometry.Box(scope.size.width, scope.size.height),
                density
            )
        )
    // The live stroke is drawn on every pass, whether or not saved ink exists.
    scope.drawReadingLive(model.inkEditor, item, density)
}

/**
 * Box geometry at the card size. region.first is a 0-based page, so region (0, rect) gives page 1.
 * A null region leaves page and box null.
 */
private fun figureGeometry(
    region: Pair<Int, RectF>?,
    cardSize: MutableState<IntSize>
): InkGeometry {
    // The width and height come from the last size the card reported.
    return InkGeometry.Box(
        cardSize.value.width.toFloat(), cardSize.value.height.toFloat(),
        region?.first?.plus(1), region?.second?.pdfBox()
    )
}

/**
 * Fill-width scaling, with the caption text as the description.
 */
@Composable
private fun figureImage(crop: ImageBitmap, item: ReadingItem) {
    // The image's height follows from the width and the crop's aspect.
    Image(
        crop, item.captionText, Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
    )
}

/**
 * The icon and the message depend on whether the item is a table. Both strings receive the source
 * page.
 */
@Composable
private fun figurePlaceholder(item: ReadingItem) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A table icon for tables and an image icon otherwise, 32 dp and dimmed.
        Icon(
            if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image,
            null, Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The placeholder text names the item's source page.
        Text(
            if (item.type == "table") Strings.get("reading.table.placeholder", item.sourcePage)
            else Strings.get("reading.figure.placeholder", item.sourcePage),
            Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Forwards to FigureBlock unchanged.
 */
@Composable
private fun figureBlockCall(
    index: Int,
    item: ReadingItem,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit
) {
    FigureBlock(index, item, model, onRevealSource)
}

/**
 * The crop is scaled to the full width, with the page label as its description.
 */
@Composable
private fun pageImageFigure(crop: ImageBitmap, label: String) {
    Image(
        crop, label, Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
    )
}

// Placeholder surface sized to the page image's aspect ratio
@Composable
private fun pageImageSurface(
    aspect: Float,
    shape: RoundedCornerShape,
    it: BoxWithConstraintsScope
) {
    // An empty surface, maxWidth × aspect tall. It gives the same height as the loaded image
    // would.
    Surface(
        Modifier.fillMaxWidth().height(it.maxWidth * aspect),
        shape = shape, color = MaterialTheme.colorScheme.surfaceVariant, content = {}
    )
}

@Composable
private fun pageImageBlockCall(
    item: ReadingItem,
    model: ReadingSurfaceModel,
    onRevealSource: (Int) -> Unit
) {
    // Forwards to PageImageBlock unchanged.
    PageImageBlock(item, model, onRevealSource)
}

/**
 * A 30 dp round pin button. The click calls pinFigure in both states; only the icon and tint
 * change with pinned.
 */
@Composable
private fun PinButton(
    state: ReaderState,
    captionId: String,
    pinned: Boolean,
    label: String,
) {
    // The surface is slightly translucent so the figure under it shows faintly.
    val surface = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    // The clip comes before clickable, so only the circle takes clicks.
    Surface(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .clickable { state.pinFigure(captionId) }
            .pointerHoverIcon(PointerIcon.Hand),
        shape = CircleShape,
        color = surface,
        shadowElevation = 2.dp,
    ) {
        // The 16 dp icon is centred in the 30 dp circle.
        Box(contentAlignment = Alignment.Center) {
            // A filled pin in the primary colour when pinned, an outlined pin otherwise.
            Icon(
                imageVector = if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = if (pinned) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Record the equation block's painted size for ink geometry. */
private fun equationBlockSizeChanged(
    boxSize: MutableState<IntSize>,
    size: IntSize,
) {
    // The size is read later by equationBlockGeometry.
    boxSize.value = size
}

/** Draw the equation block's saved ink plus any live stroke onto its content. */
private fun drawEquationBlockContent(
    model: ReadingSurfaceModel,
    item: ReadingItem,
    density: Float,
    scope: ContentDrawScope,
) {
    // Here the content is drawn before the ink, so strokes lie over it. EquationBlock's own draw
    // step puts its ink layer under the content.
    scope.drawContent()
    // With no saved strokes only the live stroke is drawn.
    if (model.ink.has(item.inkBucket)) {
        // The box geometry uses the current draw size.
        val geometry = InkGeometry.Box(scope.size.width, scope.size.height)
        drawReadingInk(scope, model.ink.strokes(item.inkBucket, geometry, density))
    }
    // The live stroke is drawn regardless of saved ink.
    drawReadingLive(scope, model.inkEditor, item, density)
}

/** Geometry of an equation block's strokes against its painted size. */
private fun equationBlockGeometry(
    region: Pair<Int, RectF>?,
    boxSize: MutableState<IntSize>,
): InkGeometry {
    // The width and height come from the last size reported, and are 0 before the first measure.
    val width = boxSize.value.width.toFloat()
    val height = boxSize.value.height.toFloat()
    // page is 1-based, converted from region's 0-based index. The page box is in PDF order through
    // pdfBox.
    return InkGeometry.Box(
        width = width,
        height = height,
        page = region?.first?.plus(1),
        pageBox = region?.second?.let { it.pdfBox() },
    )
}

/** One inline-math token: a rendered mask tinted to the body colour.
 *  Nothing is drawn until the mask is available. */
@Composable
private fun InlineMath(
    span: InlineMathSpan,
    pxPerPoint: Float,
    load: suspend CoroutineScope.(InlineMathSpan, Float) -> ImageBitmap?,
    color: Color,
) {
    // produceState restarts the load whenever the span or pxPerPoint changes, and holds null until
    // the load returns.
    val mask by androidx.compose.runtime.produceState<ImageBitmap?>(
        initialValue = null,
        span,
        pxPerPoint,
    ) {
        // The loader's result, which may be null, becomes the state value.
        value = load(span, pxPerPoint)
    }
    val bitmap = mask
    // Nothing is drawn while the mask is null, including when loading produced nothing.
    if (bitmap != null) {
        // The image fills the placeholder box and Fit keeps the mask's aspect inside it.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            // With tint the mask's own colour is ignored: channels come from
            // the body text, alpha from pixel alpha.
            colorFilter = ColorFilter.tint(color),
        )
    }
}

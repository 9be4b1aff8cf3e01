package com.bradania.desktop.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.guide.guideColor

private val SearchHit = Color(0xFFFFD60A)

private val SearchCurrent = Color(0xFFFF7A00)

private val BookmarkAmber = Color(0xFFE8A33D)

private val ReadAloudTint = Color(125, 190, 255)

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
    var hovered by remember { mutableStateOf(false) }
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    // The row's measured size feeds the menu offset. It stays zero until the first layout.
    var rowSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Bookmarked blocks keep their gutter button visible even without hover.
    val bookmarked = model.isBookmarked(item)
    // Top offset for the guide mark, gutter and badges on heading rows.
    val headingTop = when {
        item.type != "heading" -> 0.dp
        // A heading whose level is zero or less gets the larger 38dp inset. Every other heading
        // gets 28dp, and non-headings get none.
        item.level <= 0 -> 38.dp
        else -> 28.dp
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { rowSize = it }
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false }
            // A secondary press opens the menu at the cursor.
            .onPointerEvent(PointerEventType.Press) { event ->
                val change = event.changes.firstOrNull()
                when {
                    // A press with no pointer change leaves the menu as it is.
                    change == null -> Unit
                    // Only a secondary press opens the menu. It is consumed so no other handler
                    // acts on it, and a primary press closes any open menu.
                    event.buttons.isSecondaryPressed ->
                        menuAt = change.position.also { change.consume() }
                    else -> menuAt = null
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading guide: mark the block with the colour of its paragraph role.
        val role = model.state.readingGuide?.marks?.current?.role(item.type, item.sourceBlockId)
        if (role != null) {
            val tint = guideColor(role.rgb)
            Box(
                modifier = Modifier.matchParentSize().drawBehind {
                    // Reach past the row's padding and up over a heading's top inset.
                    val bleed = 28.dp.toPx()
                    // The rectangle is 28dp wider on each side. For a 600px row at density 1 it
                    // runs from -28 to 628. Its height stays the row's own.
                    drawRect(
                        tint,
                        topLeft = Offset(-bleed, -headingTop.toPx()),
                        size = size.copy(size.width + bleed * 2),
                        alpha = 0.22f,
                    )
                },
            )
        }
        // This horizontal inset leaves room for the gutter buttons on the left and the badges on
        // the right.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp)) {
            // Any type not listed here is drawn as plain body text.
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
                    spans = item.inlineMath,
                    sups = item.scripts,
                    markups = markups,
                    fontSize = (18f * model.scale),
                    lineHeight = model.typeface.bodyLineHeight(model.scale),
                    baseFontSize = 18f,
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
            // The bookmark button shows while hovered, and always once the block is bookmarked.
            if (hovered || bookmarked) {
                GutterButton(
                    icon = if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    label = Strings.get(if (bookmarked) "reading.bookmark.remove" else "reading.bookmark.add"),
                    tint = if (bookmarked) BookmarkAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = { model.toggleBookmark(item) },
                )
            }
            // The show-in-PDF button appears only while the pointer is over the row.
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
            // Badges share the heading inset so they line up with the gutter.
            NoteBadges(badges, model, modifier = Modifier.align(Alignment.TopEnd).padding(top = headingTop, end = 8.dp))
        }
        // The context menu opens at the press position.
        val at = menuAt
        // DropdownMenu places itself from the row's bottom edge, so the row height is subtracted
        // to lift it back to the press point. For a 120px row pressed at y=30 the offset is -90px,
        // then converted to dp.
        val offset = if (at == null) DpOffset.Zero
        else DpOffset(
            with(density) { at.x.toDp() },
            with(density) { (at.y - rowSize.height).toDp() },
        )
        DropdownMenu(
            expanded = at != null,
            onDismissRequest = { menuAt = null },
            offset = offset,
        ) {
            DropdownMenuItem(
                text = { Text(Strings.get("reading.block.showInPdf")) },
                onClick = {
                    menuAt = null
                    onRevealSource(item.sourcePage!! - 1)
                },
            )
            // The label follows the bookmark state read at this composition.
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

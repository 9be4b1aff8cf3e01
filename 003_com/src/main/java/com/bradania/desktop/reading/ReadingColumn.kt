/*
 * Renders a list of reading items as a centered, selectable, lazily laid-out column. ReadingColumn
 * lays out the list and passes each item to Block, together with the SourceBlock found under the
 * same id. Block picks a layout from the item's type string. Equations, figures and tables ask the
 * suspend regionImage callback for a cropped page image, bounded by the item's source lines on its
 * page. When no crop arrives they fall back to text or a placeholder. Most font sizes and many
 * gaps are multiplied by scale.
 */
package com.bradania.desktop.reading

import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.reading.SourceBlock

/** Typography base for the reading column (~1.6 leading). */
private const val BODY_SIZE = 18f
private const val BODY_EXTRA_LEADING = 11f // 18 * 1.6 ≈ 29sp line box
/**
 * Bottom gap after a body paragraph, in dp before scaling: 26 dp at scale 1, 39 dp at scale 1.5.
 * It is dropped when the paragraph continues into the next item.
 */
private const val PARAGRAPH_GAP = 26f

/**
 * The centered reading column. [items] are rendered in the given order inside a
 * SelectionContainer so their text can be selected.
 */
@Composable
fun ReadingColumn(
    items: List<ReadingItem>,
    sources: Map<String, SourceBlock>,
    scale: Float,
    regionImage: suspend (Int, RectF) -> ImageBitmap?,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
) {
    // The Box takes the whole area and pins the narrower column to the top center, so spare width
    // becomes equal side margins on the background colour.
    Box(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        SelectionContainer {
            // The column width is capped at 720 dp times scale, but scale is floored at 1, so
            // shrinking text never narrows the column. For example, scale 0.8 still gives 720 dp
            // and scale 1.5 gives 1080 dp.
            LazyColumn(
                state = state,
                modifier = Modifier
                    .widthIn(max = (720f * scale.coerceAtLeast(1f)).dp)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
            ) {
                // Items are keyed by id, so ids must be unique within items. The key also keeps
                // each block's remembered crop and launched effect attached to the same item when
                // the list changes.
                itemsIndexed(items, key = { _, it -> it.id }) { _, item ->
                    Block(item, sources[item.id], scale, regionImage)
                }
                // Trailing space below the last block.
                item {
                    Spacer(Modifier.height(120.dp))
                }
            }
        }
    }
}

/**
 * Lays out one item by its type. Any type not matched below is drawn as a plain body paragraph.
 */
@Composable
private fun Block(
    item: ReadingItem,
    source: com.bradania.mendeley.reading.SourceBlock?,
    scale: Float,
    regionImage: suspend (Int, RectF) -> ImageBitmap?,
) {
    // Source lines are kept only if their pageIndex equals sourcePage minus one, so sourcePage is
    // treated as one-based. The rectangle takes the smallest left, largest top, largest right and
    // smallest bottom. For example, tops 700 and 680 with bottoms 688 and 668 give top 700 and
    // bottom 668. With no source, or no lines on that page, region is null and no crop is
    // requested.
    val region = source?.lines
        ?.filter { it.pageIndex == item.sourcePage - 1 }
        ?.takeIf { it.isNotEmpty() }
        ?.let { l -> RectF(l.minOf { it.rect.left }, l.maxOf { it.rect.top }, l.maxOf { it.rect.right }, l.minOf { it.rect.bottom }) }

    when (item.type) {
        "heading" -> {
            // A negative level is clamped to 0. Levels 0, 1 and 2 or more map to 24, 21 and 19 sp
            // before scaling, so level 3 at scale 1.25 gives 23.75 sp.
            val level = item.level.coerceAtLeast(0)
            val size = (when (level) { 0 -> 24f; 1 -> 21f; else -> 19f }) * scale
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = (if (level == 0) 38 else 28).dp, bottom = if (level == 0) 0.dp else 10.dp),
            ) {
                Text(
                    item.text.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = size.sp,
                    fontWeight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
                    lineHeight = (size * 1.25f).sp,
                )
                if (level == 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
                    )
                }
            }
        }

        "equation" -> {
            // The crop starts as null, so the text fallback shows until the callback returns. It
            // is remembered per item id and reset when the id changes.
            val crop = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
            LaunchedEffect(item.id) {
                // Any exception from regionImage becomes null, and so does a null region. Either
                // way the block keeps its text fallback instead of failing.
                crop.value = region?.let { runCatching { regionImage(item.sourcePage - 1, it) }.getOrNull() }
            }
            Row(
                Modifier.fillMaxWidth().padding(bottom = (26f * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    val img = crop.value
                    if (img != null) {
                        Image(
                            bitmap = img,
                            contentDescription = item.text,
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .heightIn(max = (img.height / 2f * scale).dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text(
                            item.text.orEmpty(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = (BODY_SIZE * scale).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = ((BODY_SIZE + BODY_EXTRA_LEADING) * scale).sp,
                        )
                    }
                }
                // Equation number to the right of the text fallback.
                if (crop.value == null) {
                    item.equationNumber?.let {
                        Text(it, Modifier.padding(start = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = (BODY_SIZE * scale).sp)
                    }
                }
            }
        }

        "figure", "table" -> {
            // Same crop loading as for equations, keyed by item id. A null region or a failed call
            // leaves the placeholder in place.
            val crop = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
            LaunchedEffect(item.id) {
                crop.value = region?.let { runCatching { regionImage(item.sourcePage - 1, it) }.getOrNull() }
            }
            // The 36 dp bottom gap is not multiplied by scale, unlike the text gaps.
            Column(Modifier.fillMaxWidth().padding(bottom = 36.dp)) {
                val c = crop.value
                if (c != null) {
                    val shape = RoundedCornerShape(12.dp)
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                            .clip(shape),
                        shape = shape,
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Image(
                            bitmap = c,
                            contentDescription = item.captionText,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                } else {
                    // With no crop, a fixed 140 dp tile shows a localized placeholder. The table
                    // key is used only for the "table" type, and the one-based source page is
                    // passed along as an argument.
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(140.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                Strings.get(
                                    if (item.type == "table")
                                        "reading.table.placeholder" else "reading.figure.placeholder",
                                    item.sourcePage,
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                (item.captionText ?: item.text)?.let {
                    Text(
                        it,
                        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = (15f * scale).sp,
                        lineHeight = (18f * scale).sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        "reference" -> {
            Row(
                Modifier.fillMaxWidth().padding(bottom = (10f * scale).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The thin bar's height follows the reference's font size plus 6 dp. At scale 1 it
                // is 21 dp tall, starting 4 dp below the row top.
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(2.dp)
                        .height(((15f * scale) + 6f).dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
                )
                Text(
                    item.text.orEmpty(),
                    modifier = Modifier.padding(start = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (15f * scale).sp,
                    lineHeight = ((15f + 3f) * scale).sp,
                )
            }
        }

        else -> {
            // A paragraph that continues into the next item gets no bottom gap, so a paragraph
            // split across items reads as one block.
            Text(
                item.text.orEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (item.continuesIntoNext) 0.dp else (PARAGRAPH_GAP * scale).dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = (BODY_SIZE * scale).sp,
                lineHeight = ((BODY_SIZE + BODY_EXTRA_LEADING) * scale).sp,
            )
        }
    }
}

/*
 * Draws one row of a lazy list of handwriting search hits, taking the hit at the given index from
 * a shared item list. The row is highlighted when the find model's focused ink hit has this hit's
 * page key and variant, and a click hands the hit to the find model to focus.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.desktop.crosspaper.InkPageIndex
import com.bradania.desktop.i18n.Strings

/** One handwriting hit row: the page label and the snippet; clicking focuses the hit. */
class HandwritingFindItem(
  private val items: List<Any>,
  private val find: FindModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cast throws if the item at this index is not an InkPageIndex.Hit, so only hit items may
    // be routed to this row.
    val hit = items[index] as InkPageIndex.Hit
    val focusedInk = find.focusedInk
    // Both page key and variant must match, and a null focused hit leaves every row unhighlighted.
    val focused = focusedInk != null && focusedInk.pageKey == hit.pageKey && focusedInk.variant == hit.variant
    val background = if (focused) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    Row(
      Modifier.fillMaxWidth().background(background, MaterialTheme.shapes.small).clickable { find.focusInk(hit) }
        .padding(horizontal = 6.dp, vertical = 3.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The page number is shown one-based, so a displayPage of 0 prints as page 1. The fixed 52dp
      // width keeps the snippets lined up across rows.
      Text(Strings.get("reader.pageShort", hit.displayPage + 1), Modifier.width(52.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
      Text(hit.snippet, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
  }
}

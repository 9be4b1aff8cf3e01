package com.bradania.desktop.reader

import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings

// This file holds part of the thumbnail list in the reader sidebar: the composable
// that draws one page's thumbnail, its number, its bookmark mark and its selection border.
@Composable
private fun LazyItemScope.ThumbnailItem(widthPx: Int, state: ReaderState, page: Int) {
    // Keyed on page so a reused item slot drops the previous page's bitmap instead of showing it
    // under a new number; widthPx is not a key, so after a width change the old bitmap stays until
    // the reload finishes.
    var image by remember(page) { mutableStateOf<ImageBitmap?>(null) }
    // Renders the page thumbnail again whenever the page or the target width changes.
    LaunchedEffect(page, widthPx) { image = loadThumbnail(state, page, widthPx) }
    val isCurrent = page == state.currentPage
    // Page indices are zero-based and must lie within pageSizes.
    val size: Size = state.pageSizes[page]
    Column(
        modifier = Modifier
            .width(120.dp)
            .clickable { state.goToPage(page) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The frame takes the page's own shape before any bitmap exists; a 600×800 page gives
        // ratio 0.75, so at 120.dp wide the box is 160.dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(size.width.toFloat() / size.height)
                .background(Color.White)
                .border(
                    width = if (isCurrent) 3.dp else 1.dp,
                    color = if (isCurrent) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outlineVariant,
                    shape = RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Until loading finishes, the frame stays plain white.
            image?.let {
                Image(it, null, Modifier.fillMaxSize().padding(2.dp))
            }
            // Drawn after the image so the mark sits on top of it.
            if (page in state.bookmarks) {
                Icon(
                    imageVector = Icons.Outlined.Bookmark,
                    contentDescription = Strings["reader.sidebar.bookmarks"],
                    modifier = Modifier.align(Alignment.TopEnd).size(18.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        // Shows the one-based number: page 0 is labelled "1".
        Text(
            text = (page + 1).toString(),
            style = MaterialTheme.typography.labelSmall,
            color = if (isCurrent) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

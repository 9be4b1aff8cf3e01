package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings

@Composable
private fun SidebarHeader(
    state: ReaderState,
    tab: SidebarTab,
    onTab: (SidebarTab) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Buttons are listed by hand in tab order, so a new SidebarTab needs its own button added
        // here.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            SegmentedButton(
                selected = tab == SidebarTab.PAGES,
                onClick = { onTab(SidebarTab.PAGES) },
                shape = RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.pages"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.ANNOTATIONS,
                onClick = { onTab(SidebarTab.ANNOTATIONS) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.annotations"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.OUTLINE,
                onClick = { onTab(SidebarTab.OUTLINE) },
                enabled = state.hasOutline,
                shape = SegmentedButtonDefaults.itemShape(index = 2, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.outline"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.BOOKMARKS,
                onClick = { onTab(SidebarTab.BOOKMARKS) },
                shape = SegmentedButtonDefaults.itemShape(index = 3, count = 6),
                icon = {},
            ) { Text(Strings.get("reader.sidebar.bookmarks"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.SIMILAR,
                onClick = { onTab(SidebarTab.SIMILAR) },
                shape = SegmentedButtonDefaults.itemShape(index = 4, count = 6),
                icon = {},
            ) { Text(Strings.get("similar.title"), fontSize = 12.sp, maxLines = 1) }
            SegmentedButton(
                selected = tab == SidebarTab.CARD,
                onClick = { onTab(SidebarTab.CARD) },
                shape = RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp),
                icon = {},
            ) { Text(Strings.get("ai.cards.view.title"), fontSize = 12.sp, maxLines = 1) }
        }
        Text(
            when (tab) {
                SidebarTab.PAGES -> Strings.get("reader.sidebar.pages")
                SidebarTab.ANNOTATIONS -> Strings.get("reader.annotations")
                SidebarTab.OUTLINE -> Strings.get("reader.sidebar.outline")
                SidebarTab.BOOKMARKS -> Strings.get("reader.sidebar.bookmarks")
                SidebarTab.SIMILAR -> Strings.get("similar.title")
                SidebarTab.CARD -> Strings.get("ai.cards.view.title")
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun ThumbnailList(state: ReaderState) {
    // Density 2.0 gives widthPx 240 and density 1.5 gives 180.
    val density = LocalDensity.current.density
    // Thumbnails are 120 dp wide, rendered at the screen's pixel density
    val widthPx = (120 * density).toInt()
    // Keyed on state only, so a new list starts scrolled to the current page when another
    // ReaderState arrives. Later page changes in the same state do not move the list.
    val listState = remember(state) { LazyListState(state.currentPage) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        thumbnailListContent(state, widthPx, this)
    }
}

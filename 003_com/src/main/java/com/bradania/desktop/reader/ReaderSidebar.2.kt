package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradania.desktop.similar.SimilarPassagesList

// Draws the sidebar panel: its background column, the header, and the tab content
// chosen by the current tab.
@Composable
fun ReaderSidebar(
    state: ReaderState,
    tab: SidebarTab,
    onTab: (SidebarTab) -> Unit,
    modifier: Modifier = Modifier,
    grip: (@Composable BoxScope.() -> Unit)? = null,
) {
    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        Box(Modifier.fillMaxWidth()) {
            // The grip is drawn first in the Box, so the header is layered on top of it.
            grip?.invoke(this)
            SidebarHeader(state, tab, onTab)
        }
        // The weight gives the tab content all the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                SidebarTab.PAGES -> ThumbnailList(state)
                SidebarTab.ANNOTATIONS -> AnnotationsTab(state)
                SidebarTab.OUTLINE -> OutlineList(state)
                SidebarTab.BOOKMARKS -> BookmarkList(state)
                // When state.similar is null this tab draws nothing and leaves the area empty.
                SidebarTab.SIMILAR -> state.similar?.let { SimilarPassagesList(state, it) }
                SidebarTab.CARD -> PaperCardPanel(state)
            }
        }
    }
}

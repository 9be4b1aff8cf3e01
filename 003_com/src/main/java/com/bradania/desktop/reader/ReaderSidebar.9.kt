package com.bradania.desktop.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.Toc
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip

@Composable
internal fun PageNumPill(text: String) {
    // Modifier order matters: the first padding is an outer margin outside the clip, and the last
    // pads the text inside the background. Alpha 0x99 is 153/255, about 60% opaque black.
    Text(
        text,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    )
}

@Composable
private fun Empty(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(12.dp)
    )
}

@Composable
private fun SidebarHeader(state: ReaderState, tab: SidebarTab, onTab: (SidebarTab) -> Unit) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        // The SIMILAR tab exists only while state.similar is non-null; the optional tabs always
        // follow the fixed four, SIMILAR before CARD.
        val similarTab = state.similar?.let { Triple(SidebarTab.SIMILAR, Icons.AutoMirrored.Outlined.ManageSearch, "similar.title") }
        val cardTab = if (rememberCardTabShown(state)) Triple(SidebarTab.CARD, Icons.Outlined.Style, "ai.cards.view.title") else null
        val tabs = listOf(
            Triple(SidebarTab.PAGES, Icons.Outlined.GridView, "reader.sidebar.pages"),
            Triple(SidebarTab.ANNOTATIONS, Icons.AutoMirrored.Outlined.FormatListBulleted, "reader.annotations"),
            Triple(SidebarTab.OUTLINE, Icons.AutoMirrored.Outlined.Toc, "reader.sidebar.outline"),
            Triple(SidebarTab.BOOKMARKS, Icons.Outlined.BookmarkBorder, "reader.sidebar.bookmarks"),
        ) + listOfNotNull(similarTab, cardTab)
        // itemShape gets the full count of the list, including the optional tabs, so only the
        // first and last buttons get rounded outer corners; i must stay the position in this same
        // list.
        tabs.forEachIndexed { i, (t, icon, label) ->
            SegmentedButton(
                selected = tab == t,
                onClick = { onTab(t) },
                shape = SegmentedButtonDefaults.itemShape(i, tabs.size),
                // No check-mark icon; the tab icon carries the selection state.
                icon = {},
                label = {
                    IconTip(Strings.get(label)) {
                        // The button shows only an icon, so the same localized label serves as the
                        // tooltip and as the content description.
                        Icon(icon, contentDescription = Strings.get(label), modifier = Modifier.size(18.dp))
                    }
                },
            )
        }
    }
}

package com.bradania.desktop.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.ai.PaperCardLabels

// A clickable page-number label that opens the page in the reader.
@Composable
private fun PageLink(page: Int, labels: PaperCardLabels, state: ReaderState) {
    // The page index goes to goToPage unchanged, but the spoken label adds one, so index 0 is
    // announced with "1".
    val pageLabel = Strings.get("ai.cards.view.page.open", (page + 1).toString())
    // Clip comes before clickable so the click indication follows the rounded corners. Padding
    // comes after it, so the padded area is part of the click target.
    Text(
        text = labels.pageText(page),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier =
            Modifier
                .clip(RoundedCornerShape(4.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    onClickLabel = pageLabel,
                    onClick = { state.goToPage(page) },
                ).semantics { contentDescription = pageLabel }
                .padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.zotero.reading.ReadingItem

// Draws a vertical rule beside a reference entry, followed by the entry's text.
// The rule is hidden when the entry continues one from the item above.
@Composable
private fun ReferenceBlock(index: Int, item: ReadingItem, model: ReadingSurfaceModel, geometry: ReadingColumnGeometry, markups: List<InlineMarkup>) {
    val scale = model.scale
    val previous = model.items.getOrNull(index - 1)
    // At index 0, getOrNull returns null, so the first entry always shows its rule. The rule is
    // hidden only when the item above is also a reference that continues into this one.
    val sharedWithPrevious = previous?.type == "reference" && previous.continuesIntoNext
    // A continued entry keeps a tighter gap so the pieces read as one. At scale 1.5 the gap is
    // 4.5dp instead of 15dp.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = if (item.continuesIntoNext) 3.dp * scale else 10.dp * scale), verticalAlignment = Alignment.Top) {
        // The rule's height follows the 15f*scale font size plus 6. That gives 21dp at scale 1 and
        // 36dp at scale 2. The top padding and width do not scale.
        Box(
            modifier = Modifier.padding(top = 4.dp)
                .width(2.dp)
                .height((15f * scale + 6f).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(if (sharedWithPrevious) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
        )
        ReadingTextRow(
            index = index,
            item = item,
            text = item.text.orEmpty(),
            model = model,
            geometry = geometry,
            markups = markups,
            fontSize = 15f * scale,
            lineHeight = model.typeface.smallLineHeight(scale),
            letterSpacing = 15f,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            inlineMath = item.inlineMath,
            scripts = item.scripts,
        )
    }
}

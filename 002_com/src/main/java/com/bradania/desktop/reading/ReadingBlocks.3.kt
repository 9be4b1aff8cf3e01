package com.bradania.desktop.reading

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.ReadingItem

private val BookmarkAmber = Color(0xFFE8A33D)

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
    val kindLabel = Strings.get(ReadingAnnotationMap.kindLabelKey(note.kind))
    // Any kind other than "text" or "image", unknown kinds included, gets the sticky-note icon and
    // colour rule.
    val (icon, tint) = when (note.kind) {
        "text" ->
            Icons.Outlined.TextFields to MaterialTheme.colorScheme.primary
        "image" ->
            Icons.Outlined.Image to MaterialTheme.colorScheme.primary
        else -> {
            val noteColor = Color(note.colorArgb)
            // A note colour with luminance of 0.6 or more falls back to amber. The test is strict,
            // so exactly 0.6 also gets amber.
            val tint = if (noteColor.luminance() < 0.6f) noteColor else BookmarkAmber
            Icons.AutoMirrored.Outlined.StickyNote2 to tint
        }
    }
    // Only the badge whose id matches the model's selected annotation is highlighted.
    val selected = model.selectedAnnotationId == note.id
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
    // Negative levels are clamped to 0, so they are styled as the document title.
    val level = item.level.coerceAtLeast(0)
    val baseSize = when (level) {
        0 -> 24f
        1 -> 21f
        else -> 19f
    }
    // The font size follows the model's scale. For example, a level 1 heading at scale 1.5 is 21 ×
    // 1.5 = 31.5.
    val pageSize = baseSize * model.scale
    val topPadding = if (level == 0) 38.dp else 28.dp
    // The title gets no bottom padding because the divider below it adds its own 16 dp above and
    // 22 dp below.
    val bottomPadding = if (level == 0) 0.dp else 10.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Emphasized runs are 1.25 times the scaled size. Level 0 at scale 1 gives 24 × 1.25 = 30.
        // The unscaled base size is passed alongside.
        ReadingTextRow(
            index = index,
            item = item,
            text = item.text ?: "",
            model = model,
            geometry = geometry,
            markups = markups,
            size = pageSize,
            emphasizedSize = pageSize * 1.25f,
            baseSize = baseSize,
            weight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
            scripts = item.scripts,
            modifier = Modifier.fillMaxWidth(),
        )
        if (level == 0) {
            // The title rule, with room above and below it.
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
            )
        }
    }
}

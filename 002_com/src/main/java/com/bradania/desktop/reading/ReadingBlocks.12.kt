package com.bradania.desktop.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The 24.dp box around a 16.dp icon gives a larger hit target, and the earlier circular clip
 * bounds the ripple.
 */
@Composable
private fun GutterButtonContent(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit,
) = Box(
    contentAlignment = Alignment.Center,
    modifier =
        Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
) {
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(16.dp),
        tint = tint,
    )
}

/**
 * Capping width at 360.dp makes long tip text wrap.
 */
@Composable
private fun TipContent(text: String) = Text(
    text = text,
    modifier = Modifier
        .padding(horizontal = 8.dp, vertical = 4.dp)
        .widthIn(max = 360.dp),
    color = MaterialTheme.colorScheme.inverseOnSurface,
    style = MaterialTheme.typography.labelMedium,
)

@Composable
private fun NoteBadgeTip(
    note: StoredHighlight,
    label: String,
) {
    // When badgeTip yields null for this note, the plain label is shown instead.
    Tip(ReadingAnnotationMap.badgeTip(note) ?: label)
}

@Composable
private fun NoteBadgeContent(
    selected: Boolean,
    model: ReadingSurfaceModel,
    note: StoredHighlight,
    icon: ImageVector,
    label: String,
    tint: Color,
) {
    val containerColor =
        if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        }
    // Remembering the lambda keyed on model and note keeps the same click handler across
    // recompositions; a new one is made only when either key changes.
    val onClick = androidx.compose.runtime.remember(model, note) {
        { model.selectAnnotation(note.id) }
    }
    // Clip comes before background and clickable, so both the selected fill and the press ripple
    // take the 6.dp rounded shape.
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(containerColor)
                .clickable(onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}

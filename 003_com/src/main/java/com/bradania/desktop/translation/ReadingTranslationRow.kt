/*
 * Draws one translation row of the reading view: a thin accent strip, then the labelled
 * translation once text exists. Without text it shows a failure note if the row failed, and a
 * dimmer working message otherwise. Every size except the strip's width and corner is multiplied
 * by scale.
 */
package com.bradania.desktop.translation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.ReadingTypeface
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.aiLabelStyle
import com.bradania.mendeley.translation.labelledTranslation

/** A reading row: a hairline accent strip beside the translation, a note
 * when the translation failed, or a quiet "working…" while it is pending. */
@Composable
fun ReadingTranslationRow(
    row: ReadingTranslationState.Row,
    scale: Float,
    typeface: ReadingTypeface,
    modifier: Modifier = Modifier,
    aiLabel: TranslationAILabel? = null,
) {
    // At scale 1.5 the row gets 9 dp above and 39 dp below.
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = (6f * scale).dp, bottom = (26f * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The strip is a fixed 2 dp wide at any scale and one body line tall, so it marks only the
        // first line of the translation. It sits 4 × scale dp down, in the primary colour at 45%
        // alpha.
        Box(
            Modifier
                .padding(top = (4f * scale).dp)
                .width(2.dp)
                .height(typeface.bodyLineHeight(scale).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)),
        )
        // Text takes priority: when text is present it is shown even if failed is also set. The
        // branch after ?: runs only when text is null, because Text returns Unit.
        row.text?.let {
            // The label style is 15 × scale sp, smaller than the 18 × scale sp body.
            val text = labelledTranslation(
                text = it,
                label = aiLabel,
                labelStyle = aiLabelStyle((15f * scale).sp),
            )
            // Uses the same bodyLineHeight as the strip, so the strip's height matches one line of
            // this text.
            Text(
                text,
                Modifier.padding(start = (12f * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (18f * scale).sp,
                fontFamily = typeface.fontFamily,
                lineHeight = typeface.bodyLineHeight(scale).sp,
            )
        } ?: if (row.failed) {
            // The failure note and the working message share the same muted style: default font,
            // 15 × scale sp, onSurfaceVariant at 70% alpha.
            Text(
                text = Strings["reading.translation.failed"],
                modifier = Modifier.padding(start = (12f * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = (15f * scale).sp,
            )
        } else {
            Text(
                text = Strings["reading.translation.working"],
                modifier = Modifier.padding(start = (12f * scale).dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = (15f * scale).sp,
            )
        }
    }
}

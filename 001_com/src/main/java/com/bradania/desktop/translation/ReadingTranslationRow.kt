/*
 * Renders one translation row under a reading sentence: a thin accent bar beside either a status
 * message or the translated text. The row's layout direction comes from the translated text when
 * there is one; otherwise it keeps the surrounding direction. When a sentence link is given, the
 * row reports its text's placement and layout to it and calls translationGone when the row leaves
 * composition, all keyed by the row's unitID. Every padding, font size and line height is
 * multiplied by scale.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.reading.DesktopReadingSentenceLink
import com.bradania.desktop.reading.ReadingTypeface
import com.bradania.mendeley.reading.ReadingTextDirection
import com.bradania.mendeley.translation.ReadingTranslationState
import com.bradania.mendeley.translation.TranslationAILabel
import com.bradania.mendeley.translation.aiLabelStyle
import com.bradania.mendeley.translation.labelledTranslation

@Composable
internal fun ReadingTranslationRow(
    row: ReadingTranslationState.Row,
    scale: Float,
    typeface: ReadingTypeface,
    modifier: Modifier = Modifier,
    aiLabel: TranslationAILabel? = null,
    sentenceLink: DesktopReadingSentenceLink? = null,
) {
    // Direction is taken from the text itself, so a right-to-left translation lays out right to
    // left even on a left-to-right screen. While text is null, the inherited direction is kept.
    val direction = row.text?.let { ReadingTextDirection.layoutDirection(it) }
        ?: LocalLayoutDirection.current
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        // The padding is uneven, with 6 above and 26 below, times scale. For example, at scale 1.5
        // that gives 9dp on top and 39dp underneath, which separates this row from the next block.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(
                    top = (6f * scale).dp,
                    bottom = (26f * scale).dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The bar is one body line tall and drops 4*scale dp, so it sits beside the first line
            // of text rather than spanning the whole row.
            Box(
                modifier = Modifier
                    .padding(top = (4f * scale).dp)
                    .width(2.dp)
                    .height(typeface.bodyLineHeight(scale).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                    ),
            )

            val text = row.text

            sentenceLink?.let { link ->
                DisposableEffect(link, row.unitID) {
                    onDispose {
                        link.translationGone(row.unitID)
                    }
                }
            }

            when (text) {
                // With no text yet, the row shows the failed or working message. It uses 15*scale
                // sp and a dimmer color, set apart from the 18*scale sp translation.
                null -> {
                    Text(
                        text = if (row.failed) {
                            Strings.get("reading.translation.failed")
                        } else {
                            Strings.get("reading.translation.working")
                        },
                        modifier = Modifier.padding(start = (12f * scale).dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                            .copy(alpha = 0.7f),
                        fontSize = (15f * scale).sp,
                    )
                }

                else -> {
                    // The optional aiLabel is styled at 15*scale sp, so it renders smaller than
                    // the translation body.
                    Text(
                        text = labelledTranslation(
                            text,
                            aiLabel,
                            aiLabelStyle((15f * scale).sp),
                        ),
                        modifier = Modifier.padding(start = (12f * scale).dp).then(
                            if (sentenceLink != null) {
                                // This modifier is attached only when a link exists. Each
                                // reposition then sends the text's layout coordinates, tagged with
                                // unitID.
                                Modifier.onGloballyPositioned { sentenceLink.translationPlaced(row.unitID, it) }
                            } else {
                                // The empty Modifier leaves the chain unchanged when there is no
                                // link.
                                Modifier
                            },
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = (18f * scale).sp,
                        lineHeight = typeface.bodyLineHeight(scale).sp,
                        fontFamily = typeface.fontFamily,
                        onTextLayout = { sentenceLink?.translationLaidOut(row.unitID, it) },
                    )
                }
            }
        }
    }
}

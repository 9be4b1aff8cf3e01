/*
 * Builds the annotated string that shows a translation with an optional trailing AI label, and
 * supplies the muted span style that label is drawn in. aiLabelStyle reads the MaterialTheme
 * colour scheme, so it runs inside a composable; its result is passed as labelStyle to
 * labelledTranslation, which applies it to the label span only.
 */
@file:JvmName("TranslationAILabelKt")

package com.bradania.zotero.translation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

/**
 * [text] followed, when [label] is set, by [TranslationAILabel.ROW_GAP] and
 * the label styled in [labelStyle].
 */
fun labelledTranslation(
    text: String,
    label: TranslationAILabel?,
    labelStyle: SpanStyle,
): AnnotatedString = buildAnnotatedString {
    // The translation comes first; with a null label the result is this text alone, with no spans.
    append(text)
    if (label != null) {
        // The gap comes before the label so copied can find it and strip a partly selected label.
        append(TranslationAILabel.ROW_GAP)
        // Only the label gets the style; the translation text keeps the surrounding style.
        withStyle(labelStyle) { append(label.label) }
    }
}

/** The label's style: onSurfaceVariant at 70% alpha in [fontSize]. */
@Composable
fun aiLabelStyle(fontSize: TextUnit) = SpanStyle(
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
    fontSize = fontSize,
)

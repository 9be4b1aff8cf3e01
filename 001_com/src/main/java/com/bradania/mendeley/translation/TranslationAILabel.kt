package com.bradania.mendeley.translation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit

/** AI 번역 표식 스타일. 글자 크기는 인자로 받는다. */
@Composable
fun aiLabelStyle(fontSize: TextUnit) = SpanStyle(
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
    fontSize = fontSize,
)

/**
 * 번역문 + AI 번역 표식을 한 AnnotatedString 으로 만든다.
 * 기호 글꼴 PUA 문자는 표시용 문자로 바꾼다.
 */
fun labelledTranslation(
    text: String,
    label: TranslationAILabel?,
    labelStyle: SpanStyle,
): AnnotatedString {
    // PUA symbol glyphs are swapped before appending so the label span starts after the final body
    // length.
    val body = SymbolFontMarks.shown(text)
    return buildAnnotatedString {
        append(body)
        if (label != null) {
            // An en space separates the label from the body; with a null label nothing is added,
            // not even the space.
            append("\u2002")
            // Only the label text takes labelStyle; the body keeps the default style.
            withStyle(labelStyle) { append(label.label) }
        }
    }
}

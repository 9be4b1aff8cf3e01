@file:JvmName("InlineMathKt")

package com.bradania.mendeley.reading

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.AnnotatedString

/**
 * Appends [text], replacing each non-suppressed math span with inline content keyed by
 * [InlineMath.key] (the span's text as alternate text), and each suppressed span with
 * invisible U+2060 characters of the same length.
 */
fun AnnotatedString.Builder.appendWithInlineMath(
    text: String,
    math: List<InlineMathSpan>,
) {
    var at = 0
    // Spans are expected already filtered by usable: sorted, non-overlapping and within the text.
    // The index must match the key used to register the inline content.
    math.forEachIndexed { index, span ->
        if (span.start > at) append(text.substring(at, span.start))
        if (span.suppressed) {
            // Keeps the span's characters in the text, but invisible.
            append("\u2060".repeat(span.length))
        } else {
            appendInlineContent(InlineMath.key(index), text.substring(span.start, span.end))
        }
        // The substring before the next span starts here, so each character is emitted exactly
        // once.
        at = span.end
    }
    if (at < text.length) append(text.substring(at))
}

package com.bradania.mendeley.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Publishes the reader's *application* layout direction, kept separately from the
 * [LocalLayoutDirection] that surfaces inside [AsPrinted] see.
 *
 * Null outside a provider, in which case callers fall back to the tree's current direction.
 */
val LocalAppLayoutDirection = staticCompositionLocalOf<LayoutDirection?> { null }

/**
 * Force [LayoutDirection.Ltr] for everything inside, while remembering the application direction
 * in [LocalAppLayoutDirection] so [InAppDirection] can restore it.
 */
@Composable
fun AsPrinted(content: @Composable () -> Unit) {
    // Prefers an already published application direction, so nesting AsPrinted inside AsPrinted
    // still remembers the outer app direction instead of the forced Ltr.
    val app = LocalAppLayoutDirection.current ?: LocalLayoutDirection.current
    CompositionLocalProvider(
        LocalAppLayoutDirection provides app,
        LocalLayoutDirection provides LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * Back to the application direction, for content drawn inside [AsPrinted] that should flow in the
 * reader's language.
 */
@Composable
fun InAppDirection(content: @Composable () -> Unit) {
    // Outside any AsPrinted this falls back to the current direction, leaving the layout direction
    // unchanged.
    val app = LocalAppLayoutDirection.current ?: LocalLayoutDirection.current
    CompositionLocalProvider(LocalLayoutDirection provides app, content = content)
}

/**
 * Set the direction from a piece of text's own content rather than from whatever surrounds it.
 */
@Composable
fun InDirectionOf(text: CharSequence, content: @Composable () -> Unit) {
    // Only the layout direction is replaced; LocalAppLayoutDirection stays as it was, so
    // InAppDirection inside still restores the application direction.
    CompositionLocalProvider(
        LocalLayoutDirection provides ReadingTextDirection.layoutDirection(text),
        content = content,
    )
}

/** A text's own direction, from its first strongly directional character. */
object ReadingTextDirection {
    /** Rtl when the first strong character is right-to-left, else Ltr (also for text without one). */
    fun layoutDirection(text: CharSequence): LayoutDirection = strong(text) ?: LayoutDirection.Ltr

    /** [text] when it has a strong character of its own, else [fallback], whose direction then decides. */
    fun decidedBy(text: CharSequence, fallback: CharSequence): CharSequence =
        if (strong(text) != null) text else fallback

    /** [base] set to flow in the direction of [text]. */
    fun style(base: TextStyle, text: CharSequence): TextStyle =
        base.copy(textDirection = if (layoutDirection(text) == LayoutDirection.Rtl) TextDirection.Rtl else TextDirection.Ltr)

    private fun strong(text: CharSequence): LayoutDirection? {
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return LayoutDirection.Ltr
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return LayoutDirection.Rtl
            }
            i += Character.charCount(cp)
        }
        return null
    }
}

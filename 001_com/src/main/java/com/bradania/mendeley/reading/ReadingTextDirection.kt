package com.bradania.mendeley.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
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

/*
 * Wraps the go-to-page submit as a no-argument callable that passes its captured dismiss callback,
 * text and state to submitGoToPage.
 */
package com.bradania.desktop.reader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class GoToPageGoAction(
    private val onDismiss: () -> Unit,
    private val text: MutableState<TextFieldValue>,
    private val state: ReaderState,
) : () -> Unit {
    override fun invoke() = submitGoToPage(onDismiss, text, state)
}

package com.bradania.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * What the delete-theme confirm dialog does for a given outcome: dismiss on
 * success, otherwise flag the failure and stay open.
 */
internal suspend fun runDeleteTheme(
    delete: suspend () -> Boolean,
    onDismiss: () -> Unit,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Any result other than true counts as failure; an exception from delete skips the busy reset.
    if (delete()) {
        onDismiss()
    } else {
        failed.value = true
    }
    // Reset on both paths, after onDismiss, so the dialog leaves its busy state whether it closes
    // or stays open.
    busy.value = false
}

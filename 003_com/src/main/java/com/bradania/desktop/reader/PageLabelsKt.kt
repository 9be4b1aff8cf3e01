@file:JvmName("PageLabelsKt")

package com.bradania.desktop.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import java.io.File

/** The printed labels of the document at [file]: `NONE` until they arrive, and `NONE` for a file that will not open. */
@Composable
fun rememberPageLabels(file: File): PageLabels {
    // Keyed on the File, so a new file restarts at NONE; an edit to the same path is not picked up
    // until the key changes.
    val labels by produceState(initialValue = PageLabels.NONE, key1 = file) { value = PageLabels.of(file) }
    return labels
}

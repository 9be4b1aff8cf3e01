/*
 * Draws the outlined close icon, with the localized "common.close" string as its accessibility
 * description.
 */
package com.bradania.desktop.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bradania.desktop.i18n.Strings

/** The close icon of a dismissible band. */
@Composable
fun closeIconContent() {
    Icon(Icons.Outlined.Close, Strings.get("common.close"))
}

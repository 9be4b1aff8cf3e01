package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Preview
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.ui.AppPrefs

/**
 * The view menu of the PDF pages: dark pages, on or off. The choice is the app-wide
 * [AppPrefs.darkPdfPages] that the page list draws with.
 */
@Composable
internal fun ViewMenuButton(state: ReaderState) {
    var open by remember { mutableStateOf(false) }
    val label = Strings.get("reader.view.menu")
    Box {
        IconTip(label) {
            FlatButton(
                onClick = { open = true },
                enabled = state.document != null,
                accent = AppPrefs.darkPdfPages,
                compact = true,
            ) { Icon(Icons.Outlined.Preview, label, modifier = Modifier.size(IconSize)) }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            val dark = AppPrefs.darkPdfPages
            DropdownMenuItem(
                text = { Text(Strings.get("reader.view.darkPages")) },
                onClick = {
                    open = false
                    AppPrefs.updateDarkPdfPages(!dark)
                },
                // The check marks the option as on.
                trailingIcon = { if (dark) Icon(Icons.Outlined.Check, contentDescription = null) },
            )
        }
    }
}

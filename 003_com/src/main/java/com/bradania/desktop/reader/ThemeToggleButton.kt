package com.bradania.desktop.reader

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.ui.isAppDark
import com.bradania.mendeley.ui.Appearance
import com.bradania.mendeley.ui.AppPrefs

/**
 * Switches the app between its light and dark theme ([AppPrefs.appearance]). The label and icon
 * name the theme a click turns to; when the app follows the system, a click fixes the other one.
 */
@Composable
internal fun ThemeToggleButton() {
    val dark = isAppDark()
    val label = Strings.get(if (dark) "reader.theme.light" else "reader.theme.dark")
    IconTip(label) {
        FlatButton(
            onClick = { AppPrefs.updateAppearance(if (dark) Appearance.LIGHT else Appearance.DARK) },
            compact = true,
        ) {
            Icon(
                if (dark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                contentDescription = label,
                modifier = Modifier.size(IconSize),
            )
        }
    }
}

/*
 * Toolbar button that swaps the interface language for its otherScript counterpart, and draws
 * nothing when the current language has none.
 */
package com.bradania.desktop.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bradania.desktop.i18n.AppLanguage
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.help.IconTip
import com.bradania.mendeley.ui.AppPrefs

/**
 * Switches the UI between the two scripts of its language (see [usesIbmMode]): simplified and
 * traditional Chinese. The button shows the script in use; a click stores the other one and
 * applies it at once.
 */
@Composable
internal fun ScriptModeButton(state: ReaderState) {
    val current = Language.current
    val other = current.otherScript ?: return
    IconTip(Strings.get("reader.script.switch")) {
        FlatButton(
            onClick = {
                AppPrefs.updateLanguage(other)
                Strings.apply(other)
            },
            compact = true,
        ) { Text(if (current == AppLanguage.CHINESE_TRADITIONAL) "繁" else "简") }
    }
}

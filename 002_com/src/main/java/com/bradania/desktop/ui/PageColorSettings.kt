/*
 * Connects the shared page-colour picker and its slider dialog to the desktop. Both get their
 * labels from pageColorWords, and the row reads the current colour from AppPrefs and saves a new
 * choice back through updatePageColor.
 */
package com.bradania.desktop.ui

import androidx.compose.runtime.Composable

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.ui.PageColorPicker
import com.bradania.zotero.ui.PageColorSlidersDialog
import com.bradania.zotero.ui.PageColorWords

/**
 * The desktop wiring of the shared page-colour picker.
 */
@Composable
fun PageColorRow() {
    val prefs = AppPrefs
    PageColorPicker(
        current = prefs.pageColor,
        words = pageColorWords(),
        touch = false,
        onChoose = prefs::updatePageColor,
    )
}

/** The free colour chooser dialog for the desktop. */
@Composable
fun PageColorCustomDialog(
    initial: Int,
    onDismiss: () -> Unit,
    onChoose: (Int) -> Unit,
) {
    PageColorSlidersDialog(initial, pageColorWords(), touch = false, onDismiss = onDismiss, onChoose = onChoose)
}

/**
 * The labels are looked up again through Strings.get on each call rather than kept, so the row and
 * the dialog build them separately.
 */
private fun pageColorWords() = PageColorWords(
    title = Strings.get("settings.pageColor"),
    footer = Strings.get("settings.pageColor.footer"),
    readable = Strings.get("settings.pageColor.readable"),
    ok = Strings.get("help.ok"),
    cancel = Strings.get("common.cancel"),
    name = { kind -> Strings.get(kind.nameKey()) },
)

/**
 * Gives the name lambda a string key for each colour kind; because this when is used as a value,
 * it must cover every kind to compile.
 */
private fun PageColor.Kind.nameKey() = when (this) {
    PageColor.Kind.PAPER -> "settings.pageColor.paper"
    PageColor.Kind.SEPIA -> "settings.pageColor.sepia"
    PageColor.Kind.GREEN -> "settings.pageColor.green"
    PageColor.Kind.GRAY -> "settings.pageColor.gray"
    PageColor.Kind.CUSTOM -> "settings.pageColor.custom"
}

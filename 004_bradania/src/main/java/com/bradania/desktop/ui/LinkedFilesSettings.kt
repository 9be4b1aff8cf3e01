/*
 * Renders the settings section for the active account's linked-attachment base folder.
 * LinkedFilesSettings reads the current base from LinkedFiles and keeps it in Compose state. It
 * passes that value, with choose and clear callbacks, to the stateless LinkedFilesSection, which
 * draws the row, a warning and the footnotes. Each callback calls LinkedFiles first and then
 * updates the state, so the section recomposes with the new value.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.watch.WatchFolderChooser
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.zotero.AccountStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Settings for the linked-attachment base folder of the active account.
 * Shows nothing when no account is active.
 */
@Composable
fun LinkedFilesSettings() {
    val userId = AccountStore.activeId ?: return
    val context = DesktopPlatform.context
    // Keying remember on userId reloads the base when the active account changes instead of
    // keeping the previous account's value.
    var base by remember(userId) { mutableStateOf(LinkedFiles.base(context, userId)) }

    LinkedFilesSection(
        base,
        onChoose = {
            // Open the folder picker at the current base, or at the home folder.
            val start = base?.let { pathOrNull(it) }
                ?: Paths.get(System.getProperty("user.home"))
            WatchFolderChooser.pick(Strings.get("linked.base"), start)?.let { picked ->
                LinkedFiles.chooseBase(context, userId, picked.toString())
                // If the picker returns null, as on cancel, neither LinkedFiles nor the state is
                // touched.
                base = picked.toString()
            }
        },
        onClear = { LinkedFiles.clearBase(context, userId); base = null },
    )
}

@Composable
fun LinkedFilesSection(base: String?, onChoose: () -> Unit, onClear: () -> Unit) {
    SectionTitle(Strings.get("linked.section"))

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(
            Strings.get("linked.base"),
            base ?: Strings.get("linked.base.none"),
            Modifier.weight(1f),
        )
        if (base != null) TextButton(onClick = onClear) { Text(Strings.get("auth.clear")) }
        OutlinedButton(onClick = onChoose) {
            // The same button reads as "choose" with no base and as "change" once one is set.
            Text(Strings.get(if (base == null) "linked.base.choose" else "watch.folder.change"))
        }
    }

    // Warn when a chosen base is no longer an existing directory (e.g. an unmounted drive).
    val present = remember(base) {
        // No base gives true, so no warning shows. Text that cannot be parsed as a path, or an
        // isDirectory call that throws, gives false, so the warning shows.
        base?.let { b ->
            pathOrNull(b)?.let { runCatching { Files.isDirectory(it) }.getOrDefault(false) } ?: false
        } ?: true
    }
    if (!present) {
        WebDavNote(Strings.get("linked.base.unavailable"), error = true)
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        WebDavFootnote(Strings.get("linked.footer"))
        WebDavFootnote(Strings.get("linked.footer.windows"))
    }
}

/**
 * Paths.get throws InvalidPathException on malformed text, and that exception becomes null here.
 */
private fun pathOrNull(text: String): Path? = runCatching { Paths.get(text) }.getOrNull()

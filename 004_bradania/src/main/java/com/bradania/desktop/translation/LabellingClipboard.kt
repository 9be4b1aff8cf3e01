/*
 * Wraps a Compose Clipboard so that text written through it is first replaced by what label.copied
 * returns, while reads and the native handle go straight to the wrapped clipboard. setClipEntry
 * pulls a string out through the entry's AWT transferable and stores a new StringSelection of the
 * relabelled text; any other entry is forwarded as it came.
 */
package com.bradania.desktop.translation

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.asAwtTransferable
import com.bradania.zotero.translation.TranslationAILabel
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/**
 * Clipboard decorator that passes every copied string through [TranslationAILabel.copied] before it
 * reaches the system clipboard.
 *
 * Entries without readable string content (an unreadable string, a copied image, no AWT transferable)
 * pass through untouched.
 */
class LabellingClipboard(private val system: Clipboard, private val label: TranslationAILabel) : Clipboard {

    /**
     * Reads are not relabelled again, so a paste returns the stored text as it is.
     */
    override suspend fun getClipEntry(): ClipEntry? = system.getClipEntry()

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // Reading the string flavor can throw for non-text entries, so failure becomes null and
        // the original entry is kept.
        val text = clipEntry?.asAwtTransferable
            ?.let { runCatching { it.getTransferData(DataFlavor.stringFlavor) as? String }.getOrNull() }
        // Only string content is relabelled and rewrapped; any other entry, or a null clearing the
        // clipboard, goes through as given.
        system.setClipEntry(text?.let { ClipEntry(StringSelection(label.copied(it))) } ?: clipEntry)
    }

    override val nativeClipboard: Any get() = system.nativeClipboard
}

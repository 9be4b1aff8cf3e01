/*
 * Shows a reader toolbar button that lists a paper's PDF attachments and opens the chosen one.
 * loadPdfChoiceOptions fetches the options with the active account. PdfChoiceButton runs that load
 * on the IO dispatcher through produceState, keyed on the paper's document and group ids, so it
 * reloads when either changes. Nothing is drawn while the load is pending, after it fails, or when
 * PdfAttachmentChoice.entryShown rejects the list. Picking an entry closes the menu and hands the
 * paper and option to the pane host.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.help.IconTip
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaneHost
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The PDF attachments this paper offers, loaded with the active account.
 * Answers null on any failure; cancellation is rethrown.
 */
internal suspend fun loadPdfChoiceOptions(paper: OpenPaper): List<PdfAttachmentChoice.Option>? =
    try {
        // A new client is built on every call from the platform context and the currently active
        // account id.
        PdfAttachmentChoice.load(
            ZoteroClient(DesktopPlatform.context, AccountStore.activeId),
            paper.groupId, paper.documentId,
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown here because the generic catch below would otherwise turn it
        // into a null result instead of letting the coroutine stop when its keys change or the
        // button leaves the composition.
        throw e
    } catch (_: Exception) { null }

/** "Other PDFs" picker button for the reader toolbar. Returns instead of
 *  emitting anything when there is nothing to pick. */
@Composable
internal fun PdfChoiceButton(state: ReaderState) {
    // Without a pane host there is nowhere to open another PDF, so nothing is emitted.
    val host = LocalPaneHost.current ?: return
    // Mirror panes get no picker.
    if (host.isMirror) return
    val paper = state.paper
    // Skip local and companion papers, and papers whose document is the file itself.
    if (paper.isLocal || paper.isCompanion || paper.documentId == paper.fileId) return
    // The value starts at null, so the button stays hidden until a load succeeds.
    val options = produceState<List<PdfAttachmentChoice.Option>?>(null, paper.documentId, paper.groupId) {
        value = withContext(Dispatchers.IO) { loadPdfChoiceOptions(paper) }
    }.value
    val show = options?.takeIf { PdfAttachmentChoice.entryShown(it) } ?: return
    // Because the flag is remembered, the menu stays open across recompositions but resets if the
    // button leaves the tree.
    var open by remember { mutableStateOf(false) }
    val tip = Strings.get("reader.otherPdfs")
    Box(contentAlignment = Alignment.TopStart) {
        IconTip(tip) {
            IconButton(onClick = { open = true }, modifier = ToolButtonSize) {
                // The tooltip text also serves as the icon's accessibility description.
                Icon(Icons.Outlined.PictureAsPdf, contentDescription = tip,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            show.forEach { opt ->
                val active = opt.key == paper.fileId
                // The entry whose key matches the open file gets a check and only closes the menu.
                // Other entries get a 24 dp spacer so their titles line up.
                DropdownMenuItem(
                    text = {
                        Text(opt.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    onClick = {
                        open = false
                        if (!active) host.openOtherPdf(paper, opt)
                    },
                    leadingIcon = {
                        if (active) Icon(Icons.Outlined.Check, contentDescription = null)
                        else Spacer(Modifier.size(24.dp))
                    },
                )
            }
        }
    }
}

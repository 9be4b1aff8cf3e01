/*
 * Sends a passage of an open paper to the LaTeX edition by writing an item file into its inbox
 * folder. The function checks entitlement and installation, builds the item from the paper's entry
 * at the lowest selected page, writes it, records a notice, then polls for the file's removal.
 */
package com.bradania.desktop.family

import com.bradania.desktop.workspace.OpenPaper
import com.bradania.family.FamilyEdition
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.family.FamilyNotices
import com.bradania.mendeley.family.latex.LaTeXCatalogue
import com.bradania.mendeley.family.latex.LaTeXFamilyState
import com.bradania.mendeley.family.latex.LaTeXInbox
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendLaTeX(
    paper: OpenPaper,
    pages: List<Int>,
    text: String,
    cite: ((Int) -> String)?,
    link: String,
): LaTeXInbox.Outcome {
    if (!BillingStore.entitlements.isUnlocked) return LaTeXInbox.Outcome.FAILED
    if (!DesktopLaTeXFamily.latexInstalled()) {
        // Not installed: open the LaTeX edition's product page, if the store knows it.
        DesktopFamilyCatalog.store.product(FamilyEdition.LATEX.id)
            ?.let(DesktopFamilyCatalog::openPage)
        return LaTeXInbox.Outcome.NOT_INSTALLED
    }
    // Any failure while building the item counts as a failed send.
    val item = runCatching {
        // An empty page list falls back to page 0, and a null entry yields FAILED.
        val (entry, made) = DesktopLaTeXFamily.entryOf(paper, pages.minOrNull() ?: 0)
            ?: return@runCatching null
        LaTeXInbox.item(
            paper = LaTeXInbox.paper(entry, made, LaTeXFamilyState.keys),
            text = text,
            pageLabel = if (cite != null) LaTeXCatalogue.pageLabel(pages, cite) else null,
            link = link,
        )
    }.getOrNull() ?: return LaTeXInbox.Outcome.FAILED
    val files = DesktopLaTeXFamily.FolderFiles(
        DesktopLaTeXFamily.folder(),
        DesktopLaTeXFamily.edition,
    )
    // Write errors become FAILED before any notice is recorded.
    val delivered = runCatching { files.writeInbox(item.id, item.encode()) }.isSuccess
    if (!delivered) return LaTeXInbox.Outcome.FAILED
    FamilyNotices.note(FamilyNotices.Event.LATEX_SEND)
    // Wait up to three seconds for the inbox file to be taken away.
    val inbox = files.inboxFile(item.id)
    var waited = 0L
    // Checks every 250 ms, so a file removed at 600 ms ends the loop at 750 ms.
    while (waited < 3_000L && inbox.exists()) {
        kotlinx.coroutines.delay(250)
        waited += 250
    }
    // A file still present means it was written but not yet picked up.
    return if (inbox.exists()) LaTeXInbox.Outcome.WAITING else LaTeXInbox.Outcome.SENT
}

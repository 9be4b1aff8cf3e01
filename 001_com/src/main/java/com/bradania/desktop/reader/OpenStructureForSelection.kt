package com.bradania.desktop.reader

import com.bradania.desktop.export.HandOffNotice
import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.observability.Analytics
import com.bradania.zotero.reader.StructureLookup
import com.bradania.zotero.reader.StructureOpen
import java.io.File

/**
 * Opens the structure viewer for the molecule or entry [text] names, or says that none was found.
 * A cited id opens at once; a bare name is resolved over the network only while the reader is
 * unlocked (or the paper is free to use), else it counts as not found. A viewer URL the browser
 * refuses counts as not found too.
 */
internal fun ReaderState.openStructureForSelection(text: String, via: Analytics.Via?) {
    val unlocked = BillingStore.entitlements.isUnlocked || Paywall.isFreeToUse(paper)
    val lookup = if (unlocked) StructureLookup(File(context.cacheDir, "structures")) else null
    handOff.run("reader.structures.open", "reader.structures.not_found", alongside = true) {
        when (val outcome = StructureOpen.selection(lookup, text)) {
            is StructureOpen.Outcome.Open ->
                if (runCatching { BrowseUrl(outcome.url) }.isSuccess) null
                else HandOffNotice(Strings.get("reader.structures.not_found"))
            StructureOpen.Outcome.NotFound -> HandOffNotice(Strings.get("reader.structures.not_found"))
        }
    }
}

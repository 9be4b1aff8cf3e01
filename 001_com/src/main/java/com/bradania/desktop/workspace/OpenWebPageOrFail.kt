package com.bradania.desktop.workspace

import com.bradania.desktop.library.DesktopWebPage
import com.bradania.desktop.reader.ReaderTarget
import com.bradania.mendeley.library.PaperWebPage
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics

/** Open [doc]'s article page, or fail on the PDF error card if even that page can't open. */
internal suspend fun Workspace.openWebPageOrFail(
    page: PaperWebPage.Address,
    via: Analytics.OpenVia,
    doc: MendeleyClient.RemoteDocument,
    groupId: String?,
    beside: Boolean,
    onOpened: (String) -> Unit,
    side: Workspace.Side,
    target: ReaderTarget?,
    showCard: Boolean,
) {
    // Opening the page counts as a tap, the same trigger the page-open paths in this package use.
    if (DesktopWebPage.open(page, PaperWebPage.Trigger.TAP)) {
        // The page opened, so an earlier failure card no longer applies.
        if (loading is Workspace.Loading.Failed) loading = null
    } else {
        Analytics.paperOpenFailed("not_found", via, doc.id)
        // The retry re-runs the whole open of doc, not just the page, so a PDF that has since
        // appeared is picked up.
        loading = Workspace.Loading.Failed(doc.title, Analytics.FailureReason.UNKNOWN,
            Workspace.OpenFailure.NO_PDF) {
            open(doc, groupId, beside, onOpened, side, target, via, showCard)
        }
    }
}

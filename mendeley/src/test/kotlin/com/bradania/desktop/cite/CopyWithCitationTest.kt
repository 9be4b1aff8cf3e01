package com.bradania.desktop.cite

import com.bradania.desktop.export.HandOffJobs
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.cite.styles.CitationStyle
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Copy with citation of a library paper counts as cited only when the citation source has the
 * paper's reference (unpaid, the library is not asked and nothing is kept); paid, the reference is cited.
 */
class CopyWithCitationTest {
    @Test
    fun aLibraryPaperIsCitedOnlyWhenItsReferenceIsThere(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        BillingStore.sync()
        val id = stubs.mendeley.addDocument("How bees tell the way")
        val paper = OpenPaper(id, "How bees tell the way", File("bees.pdf"), "file-$id", null, null)
        val passage = QuotedPassage("Bees dance to tell the way.", listOf(0))
        try {
            // While unpaid, the result is not cited, and its text is the passage's own text with
            // page parts.
            val unpaid = CopyWithCitation.compose(passage, paper, CitationStyle.APA)
            assertFalse(unpaid.cited)
            assertEquals(passage.withPageParts.text.plain, unpaid.text.plain)

            // Paid for this test only: the library's reference is fetched and cited.
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            val paid = CopyWithCitation.compose(passage, paper, CitationStyle.APA)
            assertTrue(paid.cited)
            // The paid copy quotes the passage and adds an APA citation taken from the library
            // reference.
            assertEquals("\u201CBees dance to tell the way.\u201D (\u201CHow Bees Tell the Way,\u201D n.d., p. 1)", paid.text.plain)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
        }
    }

    @Test
    fun anUncitedCopyOfALibraryPaperDoesNotSayThePaperIsOutsideTheLibrary(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        BillingStore.sync()
        val id = stubs.mendeley.addDocument("How ants find food")
        val paper = OpenPaper(id, "How ants find food", File("ants.pdf"), "file-$id", null, null)
        // The one-time paragraph-link notice is spent, so the copy's own notice shows.
        CitationStylePreference.markParagraphLinkNoticeShown()
        // jobs is assigned inside coroutineScope and read after it.
        lateinit var jobs: HandOffJobs
        // Unpaid, the library is not asked: the copy carries its page and no citation.
        coroutineScope {
            // coroutineScope returns only when every child coroutine started in it has completed,
            // so work HandOffJobs starts on this scope has finished before the notice is read.
            jobs = HandOffJobs(this)
            CopyWithCitation.copy(QuotedPassage("Ants follow trails.", listOf(0)), paper, jobs, Analytics.Via.CONTEXT_MENU, Analytics.Surface.PDF)
        }
        // The notice mentions the page and the missing citation, and does not say the paper is
        // outside the library.
        assertEquals("Copied with its page; no citation could be made for this paper.", jobs.shown?.text)
    }
}

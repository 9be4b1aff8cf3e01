/*
 * Builds a PDF with one numbered formula between two three-line paragraphs, opens it in a
 * ReaderState and checks that the formula card's rendered crop leaves its padding rows free of
 * ink. Setup runs in order: the data directory, then prefs, own key, account and billing, with the
 * own-key settings set to a custom provider, a model and recorded consent so the engine is
 * OWN_KEY. The first open of the formula card is refused by the paywall. Once billing reports an
 * owned "pro" entry and BillingStore.sync runs, a second open produces a crop. A separate check
 * covers ReadingSearch's accent folding.
 */
package com.bradania.desktop.reading

import com.bradania.desktop.ai.DesktopOwnKey
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.ReaderState.ReadingStatus
import com.bradania.desktop.reader.RegionRender
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.OwnKey
import com.bradania.mendeley.ai.OwnKeyProvider
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The formula card's crop, behind the paid gate (the billing stand-in answers paid for
 * this test only), is shown in its picture's frame: the padding gives way to the lines around it.
 */
class ReadingFormulaLaTeXTest {
    init {
        // The directory is set only if nothing set it first, so other tests in the same JVM keep a
        // shared data directory.
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    @Test
    fun theCropKeepsClearOfTheLinesAroundTheFormula(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        DesktopOwnKey.install()
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        val settings = OwnKey.live!!
        val custom = settings.providers().first { it.id == OwnKeyProvider.CUSTOM_ID }
        settings.providerId = custom.id
        settings.setTypedUrl("http://127.0.0.1:9/v1", custom)
        settings.setModel("formula", custom)
        settings.preferredEngine = AIEngine.OWN_KEY
        val endpoint = settings.configuredEndpoint()!!
        settings.recordConsent(endpoint)
        // A numbered formula between two paragraphs, its neighbours' descenders and ascenders
        // within the crop's padding.
        val lines = (1..3).map { Triple(72, 664 - 12 * it, "Foragers dance and bring nectar back, judging the way by sight.") } +
            Triple(250, 616, "x + y = z       (1)") +
            (1..3).map { Triple(72, 616 - 12 * it, "Wasps hunt prey quickly, judging the gap by their sight alone.") }
        // Each triple is x, y and text: the paragraph above sits at y 652, 640 and 628, the
        // formula at 616, and the paragraph below at 604, 592 and 580, so each neighbour is
        // exactly one 12-point line away.
        val pdf = File(Files.createTempDirectory("formula").toFile(), "formula.pdf").apply { writeBytes(TestPdf.placed(lines)) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            BillingStore.sync()
            val state = ReaderState(OpenPaper("local:formula", "formula", pdf, "local-formula", null, null), scope)
            state.open()
            // Polls every 20 ms; withTimeout throws after 30 s if the reader never reaches Ready.
            withTimeout(30_000) { while (state.readingStatus != ReadingStatus.Ready) delay(20) }
            val model = ReadingSurfaceModel(state, scope)
            // single fails unless the page yields exactly one item of type "equation".
            val formula = state.readingItems.single { it.type == "equation" }
            assertTrue(model.formulaLaTeX.offers(formula))
            // Unpaid, the paywall shows instead of the card.
            model.formulaLaTeX.open(formula)
            assertNull(model.formulaLaTeX.request)
            assertNotNull(Paywall.context)
            Paywall.dismiss()
            // Same response as unpaid, but with pro owned, which the next sync turns into a paid
            // state.
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            model.formulaLaTeX.open(formula)
            val crop = withTimeout(30_000) { while (model.formulaLaTeX.crop == null) delay(20); model.formulaLaTeX.crop!! }
            // The rows of the padding above and below the formula's own lines hold no ink.
            val region = model.formulaLaTeX.request!!.card.region
            // The crop covers the region plus PAD_PT on each side, so the padding in pixels scales
            // by the crop's height over that total; with a 12-point region, a 6-point pad and a
            // 240-pixel crop, pad is 240*6/24 = 60.
            val pad = (crop.height * RegionRender.PAD_PT / (region.height + 2 * RegionRender.PAD_PT)).toInt()
            val pixels = IntArray(crop.width * crop.height).also { crop.readPixels(it) }
            // A row counts as inked when any pixel's green byte (bits 8 to 15) is below 128.
            val inked = (0 until crop.height).filter { y ->
                (0 until crop.width).any { x -> pixels[y * crop.width + x].let { (it shr 8 and 0xFF) < 128 } }
            }
            // Allows one row of slack at the top edge; every other padding row above or below must
            // be blank.
            assertEquals(emptyList(), inked.filter { it < pad - 1 || it > crop.height - pad })
        } finally {
            // Billing returns to unpaid and consent is revoked, so later tests sharing StandIns
            // start from the gated state.
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            settings.revokeConsent(endpoint)
            scope.cancel()
        }
    }

    @Test
    fun searchTellsHangulSyllablesApartWhileStillDroppingAccents() {
        val item = ReadingItem("p1", "paragraph", 0, "각 café", null, false, 0, "b1", null)
        // "가" must not match the different syllable "각", so Hangul is not decomposed into matching
        // parts.
        assertEquals(emptyList(), ReadingSearch.hits(listOf(item), "가"))
        // "cafe" matches "café" at 2 to 6, after "각" and the space.
        assertEquals(listOf(2 to 6), ReadingSearch.hits(listOf(item), "cafe").map { it.start to it.end })
    }
}

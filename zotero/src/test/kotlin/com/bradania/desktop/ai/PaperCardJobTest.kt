package com.bradania.desktop.ai

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.AIEngine
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.stubs.StandIns
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.PaperCardMaker
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The paper-card job as the reader runs it ([paperCardMaker]): behind the paper-card gate, with the
 * own key pointed at an OpenAI-compatible endpoint served here, kept in the local card store.
 */
class PaperCardJobTest {

    /** Answers each card request with every field quoting the first sentence of the first passage. */
    private fun endpoint(): HttpServer = ownKeyEndpoint { messages ->
        val user = messages.getJSONObject(1).getString("content")
        val first = Regex("""\[P1] \(p\. \d+\) (.+?[.!?])(\s|$)""").find(user)!!.groupValues[1]
        PaperCardField.entries.joinToString("\n") { "${it.letter}: $first [P1]" }
    }

    @Test
    fun aCardIsMadeThroughTheOwnKeyOnceTheGateOpens(): Unit = runBlocking {
        System.setProperty("bradania.dataDir", Files.createTempDirectory("cards").toString())
        val stubs = StandIns.shared().also { it.applyProperties() }
        val server = endpoint()
        try {
            val userId = startWithOwnKey(stubs, server)
            assertEquals(AIEngine.OWN_KEY, OwnKey.live!!.activeEngine())

            val pdf = Files.createTempFile("paper", ".pdf").toFile()
            javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
            val paper = PaperCardSidecar.Paper(
                documentId = "ITEM0001", pdf = pdf, title = "A paper", authors = emptyList(), year = null,
                contentSha1 = null, isSample = false, groupId = "1",
            )
            val maker = paperCardMaker { Analytics.Surface.PDF }

            // Unpaid, the gate shows and nothing starts.
            assertFalse(maker.make(this, paper))
            assertTrue(Paywall.context != null)
            Paywall.dismiss()

            // The test's own call sets the billing stand-in paid (a trial the server granted today).
            stubs.billing.answerWith(stubs.billing.unpaid(userId)
                .put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            BillingStore.sync()
            assertTrue(maker.make(this, paper))
            withTimeout(60_000) { while (maker.phase == PaperCardMaker.Phase.MAKING) delay(50) }
            assertEquals(PaperCardMaker.Phase.IDLE, maker.phase, "failure: ${maker.providerFailure}")

            // The card tab and the table read it back through the shelf.
            val kept = assertNotNull(DesktopPaperCards.shelf().card(paper))
            assertEquals("echo", kept.card.modelID.substringAfterLast(' '))
            assertTrue(kept.card.fields.values.any { it.isNotEmpty() })
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            server.stop(0)
        }
    }

    /** A group library's paper takes the group's catalogued PDF, not the personal library's one under the same item key. */
    @Test
    fun aGroupPaperTakesTheGroupsOwnPdf() {
        val client = ZoteroClient(DesktopPlatform.context, AccountStore.activeId)
        val catalog = SyncCatalog(DesktopPlatform.context, client.userId)
        catalog.record("PERSFILE", "SAMEITEM", "md5p", "Personal copy", null)
        catalog.record("GRPFILE1", "SAMEITEM", "md5g", "Group copy", "4242")
        client.cachedFilePath("PERSFILE").apply { parentFile.mkdirs() }.writeText("%PDF-1.4")
        val doc = ZoteroClient.RemoteDocument("SAMEITEM", "Group copy", null, "", source = null, groupId = "4242")
        val paper = DesktopPaperCards.papers(listOf(doc), "4242").single()
        assertEquals(client.cachedFilePath("GRPFILE1"), paper.pdf)
    }

    /** The merged semantics texts of the scene. */
    private fun ImageComposeScene.texts(): List<String> = semanticsOwners.flatMap { owner ->
        generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }.mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } }

    /** The start dialog counts one paper in the singular and gives the own key's cost in tokens. */
    @Test
    fun theStartDialogOfOnePaperReadsRight(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val server = endpoint()
        try {
            startWithOwnKey(stubs, server)
            val scene = ImageComposeScene(1000, 800, Density(1f)) {
                BradaniaTheme(darkTheme = false) {
                    PaperCardStartDialog(listOf(OpenPaper("local:one", "One paper", File("one.pdf"), "local-one", null, null)), {}, {})
                }
            }
            var time = 0L
            repeat(5) { scene.render(time).close(); time += 16_000_000L }
            val texts = scene.texts()
            scene.close()
            assertTrue("1 paper selected" in texts, "$texts")
            assertTrue(texts.any { it.startsWith("About ") && it.endsWith(" tokens per paper") }, "$texts")
        } finally {
            server.stop(0)
        }
    }
}

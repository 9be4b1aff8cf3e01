/*
 * Runs the "Make paper cards" batch over two copies of a bundled sample PDF. The own key points at
 * a local endpoint, and a background thread answers the folder chooser. PaperBatchLaunch.cards is
 * called twice. Unpaid, it must show the paywall and leave PaperCardBatch.shared with neither
 * progress nor outcome. After a pro answer and a sync, it opens the chooser, which chooseFolder
 * approves, and runs until shared.outcome is set. Both the outcome and its table must count two
 * papers.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.ai.DesktopOnDeviceAI
import com.bradania.desktop.ai.ownKeyEndpoint
import com.bradania.desktop.ai.startWithOwnKey
import com.bradania.desktop.export.PaperCardBatch
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.OnDeviceAI
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.stubs.StandIns
import java.awt.Window
import java.io.File
import java.nio.file.Files
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * "Make paper cards" over several papers as its button runs it ([PaperBatchLaunch.cards]): the paid
 * gate first (the billing stand-in answers paid for this test only), then the folder chooser, with the own key
 * pointed at an endpoint served here; the batch's table lists a row for each paper.
 */
class PaperCardBatchTableTest {
    /** Answers each card request with every field quoting the first sentence of the first passage. */
    private fun endpoint() = ownKeyEndpoint { messages ->
        val user = messages.getJSONObject(1).getString("content")
        // Takes the first sentence after the "[P1] (p. N)" marker in the user message; the lazy
        // match stops at the first ., ! or ? followed by whitespace or the end. If no marker is
        // found, !! throws inside the handler.
        val first = Regex("""\[P1] \(p\. \d+\) (.+?[.!?])(\s|$)""").find(user)!!.groupValues[1]
        // Writes one line per PaperCardField, each giving the field's letter, that sentence and a
        // [P1] citation.
        PaperCardField.entries.joinToString("\n") { "${it.letter}: $first [P1]" }
    }

    /** Picks [dir] in the next folder chooser, as a user would. */
    private fun chooseFolder(dir: File) = thread(isDaemon = true) {
        // Polls every 50 ms for a showing dialog whose content holds a JFileChooser. As a daemon
        // thread, it cannot keep the JVM alive if no chooser appears.
        while (true) {
            val chooser = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { window ->
                (window as? JDialog)?.contentPane?.components?.filterIsInstance<JFileChooser>()?.firstOrNull()
            }
            if (chooser != null) {
                // Selection and approval run on the Swing thread, which owns the chooser.
                SwingUtilities.invokeLater { chooser.selectedFile = dir; chooser.approveSelection() }
                return@thread
            }
            Thread.sleep(50)
        }
    }

    @Test
    fun aPaidBatchCardsEachPaperAndItsTableListsThem(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val server = endpoint()
        try {
            startWithOwnKey(stubs, server)
            // Checks that the own-key setup left on-device AI READY before any cards are
            // attempted.
            assertEquals(OnDeviceAI.Status.READY, DesktopOnDeviceAI.status())

            val dir = Files.createTempDirectory("cards").toFile()
            val papers = listOf("first", "second").map { name ->
                val pdf = dir.resolve("$name.pdf")
                // Both papers are byte copies of one resource; !! fails if the resource is absent
                // from the classpath.
                javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
                OpenPaper("local:$name", name, pdf, name, null, null)
            }

            // Unpaid, the gate shows and nothing starts.
            PaperBatchLaunch.cards(papers)
            assertNotNull(Paywall.context)
            // The elvis reads outcome only when progress is null, so a null result means no batch
            // started.
            assertNull(PaperCardBatch.shared.progress ?: PaperCardBatch.shared.outcome)
            Paywall.dismiss()
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            // The watcher starts before the call that opens the chooser, so it is already polling
            // when the dialog appears.
            chooseFolder(dir.resolve("out").apply { mkdirs() })
            PaperBatchLaunch.cards(papers)
            val outcome = withTimeout(120_000) {
                while (PaperCardBatch.shared.outcome == null) delay(100)
                PaperCardBatch.shared.outcome!!
            }
            // On failure, the assertion message shows cardOutcomeText for the outcome.
            assertEquals(2, outcome.papers, cardOutcomeText(outcome))
            assertEquals(2, batchTable(outcome).load().size)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            server.stop(0)
        }
    }
}

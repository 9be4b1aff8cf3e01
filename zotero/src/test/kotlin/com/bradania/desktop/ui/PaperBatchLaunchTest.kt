/*
 * Runs the library's figure batch end to end against the sign-in and billing services that
 * StandIns.shared() sets up. The test signs in, syncs billing, copies one sample PDF under two
 * names and calls PaperBatchLaunch.figures twice: first unpaid, where only the paywall may appear,
 * then after the billing answer is changed to a trial, with a helper thread picking the output
 * folder in the Swing file chooser. It then polls FigureTableBatch.shared for an outcome, and the
 * finally block returns billing to unpaid.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.export.FigureTableBatch
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.stubs.StandIns
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroOAuth
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.time.Instant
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
import kotlin.test.assertTrue

/**
 * The library's "Extract figures" batch over two papers, as its button runs it
 * ([PaperBatchLaunch.figures]): the gate first, then the folder chooser, then [FigureTableBatch.shared].
 */
class PaperBatchLaunchTest {
    /** Picks [dir] in the next folder chooser, as a user would. */
    private fun chooseFolder(dir: File) = thread(isDaemon = true) {
        // Polls every 50 ms until some showing JDialog holds a JFileChooser; the thread is a
        // daemon, so a wait that is never answered does not keep the JVM alive.
        while (true) {
            val chooser = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { window ->
                (window as? JDialog)?.contentPane?.components?.filterIsInstance<JFileChooser>()?.firstOrNull()
            }
            if (chooser != null) {
                // Swing components are changed on the event thread, so the choice and the approval
                // are queued there instead of being made from this poller.
                SwingUtilities.invokeLater { chooser.selectedFile = dir; chooser.approveSelection() }
                return@thread
            }
            Thread.sleep(50)
        }
    }

    @Test
    fun aPaidFiguresBatchOverTwoPapersExtractsBoth(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        // Only the credentials of the returned pair are kept; upsert stores them as the account
        // that billing then syncs for.
        val (credentials, _) = ZoteroOAuth.signInWithKey(stubs.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        BillingStore.init(context)
        BillingStore.sync()
        try {
            val dir = Files.createTempDirectory("batch").toFile()
            val papers = listOf("first", "second").map { name ->
                val pdf = dir.resolve("$name.pdf")
                // The same sample PDF under both names; the !! fails at once if the resource is
                // missing.
                javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
                OpenPaper("local:$name", name, pdf, name, null, null)
            }

            // Unpaid, the gate shows and nothing starts.
            PaperBatchLaunch.figures(papers)
            assertNotNull(Paywall.context)
            // Neither progress nor outcome is set, so the batch never started.
            assertNull(FigureTableBatch.shared.progress ?: FigureTableBatch.shared.outcome)
            // Dismissed so the gate is gone before the paid run.
            Paywall.dismiss()

            // The test's own call sets the billing stand-in paid (a trial the server granted today).
            stubs.billing.answerWith(stubs.billing.unpaid(credentials.userId)
                .put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            // Only after this sync does BillingStore see the trial answer set above.
            BillingStore.sync()
            val out = dir.resolve("out").apply { mkdirs() }
            // Started before the launch, so the poller is already waiting when the chooser shows.
            chooseFolder(out)
            PaperBatchLaunch.figures(papers)
            // Polls every 100 ms; withTimeout fails the test after two minutes instead of hanging.
            val outcome = withTimeout(120_000) {
                while (FigureTableBatch.shared.outcome == null) delay(100)
                FigureTableBatch.shared.outcome!!
            }
            val text = figureOutcomeText(outcome)
            assertEquals(2, outcome.papers, text)
            // "out" is the name of the folder picked in the chooser.
            assertTrue(text.startsWith("From 2 papers:") && text.contains("saved to out"), text)
            assertEquals(out, outcome.dir)
            assertTrue(out.resolve("index.md").isFile)
        } finally {
            // Billing goes back to unpaid and is synced even after a failure, so later tests start
            // from the same state.
            stubs.billing.answerUnpaid()
            BillingStore.sync()
        }
    }
}

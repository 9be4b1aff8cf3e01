package com.bradania.desktop.workspace

import com.bradania.desktop.companion.NoteDocument
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NotePassage
import com.bradania.desktop.reader.ReaderState
import com.bradania.mendeley.billing.BillingStore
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
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Issue #22: a note beside the paper, behind the paid gate (the billing stand-in answers paid for
 * this test only): a selection sent from the paper goes into the note beside.
 */
class NoteBesideTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    private val stubs = StandIns.shared().also { it.applyProperties() }
    private val folder = Files.createTempDirectory("note-beside").toFile()

    private fun pdf(name: String, vararg pages: String) = File(folder, "$name.pdf").apply { writeBytes(TestPdf.text(pages.toList())) }

    /** Signs in, sets the billing stand-in paid and opens [pdf] in the left pane. */
    private fun paid(pdf: File, block: suspend (Workspace, CoroutineScope) -> Unit): Unit = runBlocking {
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        BillingStore.sync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        try {
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            BillingStore.sync()
            workspace.openLocal(pdf)
            withTimeout(30_000) { while (workspace.left == null) delay(20) }
            block(workspace, scope)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
        }
    }

    @Test
    fun aSelectionSentFromThePaperGoesIntoTheNoteBeside() = paid(pdf("bees", "Foragers dance to show the way.")) { workspace, scope ->
        val note = File(folder, "Bees.md").apply { writeText("# Bees\n") }
        workspace.openCompanion(note)
        val host = PaneHost(workspace, Workspace.Side.LEFT)
        assertEquals(note, host.noteBeside)
        // What the pane hands its reader.
        val state = ReaderState(workspace.left!!, scope).apply { noteBeside = host.noteBeside }
        assertTrue(state.sendToNote(NotePassage("Foragers dance to show the way.", listOf(0))))
        withTimeout(30_000) { while ("> Foragers dance to show the way." !in note.readText()) delay(20) }
        assertEquals(NoteDocument.Appended.DONE, state.noteSent)
    }
}

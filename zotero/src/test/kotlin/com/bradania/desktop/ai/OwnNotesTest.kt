/*
 * Checks how the user's own notes, from local highlights and Zotero annotation rows, are merged,
 * turned into quoted blocks and traced back to their source, then how NoteOrganizeRun groups them
 * through the own-key endpoint behind the billing gate. The first test calls
 * DesktopOwnNotes.collect directly with a temporary folder. The second goes through
 * collectOwnNotes after startWithOwnKey, and switches the billing answer from unpaid to a trial
 * started now. Its finally block returns billing to unpaid and syncs, so later tests again start
 * behind the gate.
 */
package com.bradania.desktop.ai

import androidx.compose.runtime.mutableStateOf
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.ui.ZoteroAnnotations
import com.bradania.desktop.ui.collectOwnNotes
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.ai.NoteOrganizer
import com.bradania.stubs.StandIns
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.library.AnnotationScope
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The user's own notes: local highlights and Zotero annotations gathered, formatted and jumped to. */
class OwnNotesTest {
    @Test
    fun localAndZoteroNotesBecomeNoteBlocksThatPointBackAtTheirSource() {
        val files = Files.createTempDirectory("own-notes").toFile()
        val open = OpenPaper("DOC1", "Open paper", java.io.File(files, "F1.pdf"), "F1", null, null)
        val local = CrossPaperIndex.Note(
            CrossPaperIndex.Paper(open),
            StoredHighlight("h1", "highlight", 0, "a marked line", null, 2, emptyList(), comment = "my thought"),
        )
        val rows = listOf(
            ZoteroAnnotationRow("ANN1", "F2", "highlight", 3, "quoted words", "zotero comment", "#ffd400"),
            // A markup without a comment carries no note of its own and is left out.
            ZoteroAnnotationRow("ANN2", "F2", "highlight", 4, "only marked", null, "#ffd400"),
        )
        val doc = ZoteroClient.RemoteDocument(
            id = "DOC2", title = "Remote paper", year = 2020, authors = "Smith; Lee", source = "Journal", fileId = "F2",
        )
        // The expected ids put local notes first, then the Zotero rows in their order, with ANN2
        // gone because it has no comment.
        val own = DesktopOwnNotes.collect(listOf(local), rows, null, mapOf("F2" to doc), files)
        assertEquals(listOf("h1", "ANN1"), own.notes.map { it.id })
        val (mine, theirs) = own.notes

        // A Zotero note on a paper that is not open gets a stand-in paper with the remote metadata.
        val paper = own.paper(theirs)
        // The file is named from the row's file id F2 under the folder passed in, the same pattern
        // as F1.pdf for the open paper.
        assertEquals(java.io.File(files, "F2.pdf"), paper.file)
        // The remote authors arrive as one string separated by "; " and come back as a list of two
        // names.
        assertEquals(listOf("Smith", "Lee"), paper.metadata?.authors)

        val block = own.block(theirs)
        assertTrue(block.contains("> quoted words"), block)
        assertTrue(block.contains("zotero comment"), block)
        // The source link sits on the block's last line; if NoteSource.parse gives null, the test
        // fails with the whole block as its message.
        val source = assertNotNull(NoteSource.parse(block.lines().last()), block)
        assertEquals("DOC2", source.documentId)
        // The row carries 3 while the parsed source holds 2, so the page in the block is one lower
        // than the row's value.
        assertEquals(2, source.page)
        // A Zotero note has no local annotation id; its remote key travels in the extra map under
        // DesktopOwnNotes.MANN instead.
        assertNull(source.annotationId)
        assertEquals("ANN1", source.extra[DesktopOwnNotes.MANN])

        // Only a local note is reopened through its own annotation id.
        assertEquals("h1", own.target(mine).annotationId)
        assertEquals(2, own.target(mine).page)
        assertNull(own.target(theirs).annotationId)
        assertEquals("ANN1", own.target(theirs).remoteAnnotationId)
    }

    /** An OpenAI-compatible endpoint that proposes two topics and puts notes 1 and 3 under the first. */
    private fun endpoint(): HttpServer = ownKeyEndpoint { messages ->
        val system = messages.getJSONObject(0).getString("content")
        // The system prompt, the first message, tells the two calls apart: the assignment call
        // gets one topic per numbered note, and any other call gets the two topic names, one per
        // line. In collection order h1, h2 and ANN1 are N1, N2 and N3, so h1 and ANN1 fall under
        // T1, the first name, Methods.
        if (system == NoteOrganizer.ASSIGNMENT_INSTRUCTIONS) "N1: T1\nN2: T2\nN3: T1" else "Methods\nResults"
    }

    @Test
    fun notesAcrossPapersAreOrganizedIntoAThemeOnceTheGateOpens(): Unit = runBlocking {
        // Set only when absent, so a data folder chosen earlier in the same JVM is kept rather
        // than replaced.
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("organize").toString())
        }
        System.setProperty("bradania.documentsDir", Files.createTempDirectory("documents").toString())
        val stubs = StandIns.shared().also { it.applyProperties() }
        val server = endpoint()
        try {
            val userId = startWithOwnKey(stubs, server)
            val context = DesktopPlatform.context

            // The Across papers tab's notes: two local highlights and a Zotero annotation of a library paper.
            val open = OpenPaper("DOC1", "Open paper", java.io.File(context.filesDir, "F1.pdf"), "F1", null, null)
            val local = listOf("h1" to "a method note", "h2" to "a result note").mapIndexed { i, (id, comment) ->
                CrossPaperIndex.Note(CrossPaperIndex.Paper(open), StoredHighlight(id, "highlight", 0, "marked $i", null, i, emptyList(), comment = comment))
            }
            val row = ZoteroAnnotationRow("ANN1", "F2", "highlight", 3, "quoted words", "zotero comment", "#ffd400")
            val doc = ZoteroClient.RemoteDocument(id = "DOC2", title = "Remote paper", year = 2020, authors = "Smith", source = null, fileId = "F2")
            // A scope naming both file ids and both document ids, with reading false, lets the
            // Zotero row through beside the two local notes, as the next assertion checks.
            val own = collectOwnNotes(
                ZoteroAnnotations(listOf(row), reading = false), AnnotationScope(setOf("F1", "F2"), setOf("DOC1", "DOC2")),
                mapOf("F2" to doc), mutableStateOf(local),
            )
            assertEquals(listOf("h1", "h2", "ANN1"), own.notes.map { it.id })
            val run = NoteOrganizeRun(own)

            // Unpaid, the gate shows and nothing starts.
            run.run(this)
            // The phase staying Ready, rather than Running, shows nothing started; Paywall.context
            // being set shows the gate, and dismissing it clears the gate for the second attempt.
            assertEquals(NoteOrganizeRun.Phase.Ready, run.phase)
            assertTrue(Paywall.context != null)
            Paywall.dismiss()

            stubs.billing.answerWith(stubs.billing.unpaid(userId)
                .put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            // The sync pulls the trial answer into BillingStore before the second run checks the
            // gate.
            BillingStore.sync()
            run.run(this)
            // Polls every 50 ms while Running; a run that never leaves Running ends the test with
            // a timeout after 60 seconds.
            withTimeout(60_000) { while (run.phase is NoteOrganizeRun.Phase.Running) delay(50) }
            assertEquals(NoteOrganizeRun.Phase.Done, run.phase)
            // run.own maps each grouped entry back to its collected note, so the groups can be
            // compared by note id.
            val groups = run.organization!!.groups.map { group -> group.label to group.notes.map { run.own(it).id } }
            assertEquals(listOf("Methods" to listOf("h1", "ANN1"), "Results" to listOf("h2")), groups)

            // Saved as a theme, each note stands as a block that points back at its paper.
            run.saveAsTheme("Across papers")
            val theme = run.savedTheme!!.readText()
            assertTrue(theme.contains("## Methods") && theme.contains("zotero comment") && theme.contains("a result note"), theme)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            server.stop(0)
        }
    }
}

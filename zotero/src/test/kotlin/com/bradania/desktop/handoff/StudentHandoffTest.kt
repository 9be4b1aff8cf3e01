/*
 * Runs the hand-off of papers from the READ edition to the ZOTERO edition through
 * StudentHandoffDesktop, switching editions with BradaniaEdition.overrideForTests, which the
 * AfterTest hook resets. Two copies of a course PDF, made distinct by an appended line, are stored
 * as local papers with one note each, exported to a file, and partly mirrored into a shared folder
 * whose copy is then damaged. With the local copies deleted, the test renders the banner and data
 * rows and expects the mirrored offer to fail. It then receives the exported file and checks that
 * both papers came back with their notes. A file that is not a hand-off is refused last.
 */
package com.bradania.desktop.handoff

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.liveAnnotationCount
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The student hand-off: the READ edition writes its papers and notes into a `.rectolyread` file,
 * the ZOTERO edition takes the file in and the papers land in its library with their notes.
 */
class StudentHandoffTest {
    @AfterTest
    fun edition() {
        // Resetting after each test, even a failing one, keeps the forced edition from reaching
        // other tests in the same JVM.
        BradaniaEdition.overrideForTests = null
    }

    @Test
    fun papersAndNotesExportedFromReadArriveInTheZoteroEdition() = runBlocking {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("handoff").toString())
        }
        val context = DesktopPlatform.context
        AccountStore.init(context)
        val local = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local").apply { mkdirs() }
        val course = File("resources/course/cs-chatgpt-jokes/paper.pdf").readBytes()
        val papers = listOf("First paper", "Second paper").mapIndexed { i, title ->
            val bytes = course + "%paper $i\n".toByteArray()
            val pdf = File(local, LocalPapers.hashOf(bytes) + ".pdf").apply { writeBytes(bytes) }
            LocalPapers.remember(context, pdf.nameWithoutExtension, title)
            val store = AnnotationSidecarStore(pdf)
            store.update { doc ->
                store.addAnnotation(doc, "text", listOf(AnnotationPosition(72.0, 100.0, 92.0, 120.0, 1)), "note $i", "me")
            }
            pdf
        }

        BradaniaEdition.overrideForTests = BradaniaEdition.READ
        val file = File(Files.createTempDirectory("handoff-out").toFile(), StudentHandoffDesktop.exportFileName())
        // exportFile returns how many papers went into the file: both.
        assertEquals(2, StudentHandoffDesktop.exportFile(file))
        // The READ edition's shared folder holds the first paper only, and a damaged copy of it.
        val container = Files.createTempDirectory("handoff-container").toFile()
        System.setProperty("bradania.handoffDir", container.path)
        // Moving the second PDF aside while mirror runs keeps it out of the shared folder.
        papers[1].renameTo(File(papers[1].path + ".away"))
        StudentHandoffDesktop.mirror()
        File(papers[1].path + ".away").renameTo(papers[1])
        // Appending text changes each mirrored paper.pdf, so the receiving side finds that copy
        // damaged.
        container.walk().filter { it.name == "paper.pdf" }.forEach { it.appendText("damaged") }

        // The receiving side starts without the papers, and shows what it finds as the app does.
        papers.forEach { it.delete(); AnnotationSidecarStore.sidecarFor(it).delete() }
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        val scene = ImageComposeScene(900, 600, Density(1f)) {
            Column { StudentHandoffBanner(null); StudentHandoffDataRows() }
        }
        var time = 0L
        // shows renders frames, up to 30 seconds, until some semantics node holds exactly this
        // text, then asserts it.
        fun shows(text: String) {
            val deadline = System.currentTimeMillis() + 30_000
            fun shown() = scene.semanticsOwners.any { owner ->
                generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            }
            while (!shown() && System.currentTimeMillis() < deadline) { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
            assertTrue(shown(), "shows: $text")
        }
        // The center is taken before start; the !! fails here if the desktop hand-off has no
        // center.
        val center = StudentHandoffDesktop.center!!
        try {
            // The offer, the settings row and the failure note say one paper in the singular,
            // the outcome line counts its papers.
            StudentHandoffDesktop.start()
            // Only the mirrored first paper is offered, so the offer and the settings row count
            // one paper.
            shows("Hand off 1 paper?")
            shows("Move 1 remaining paper")
            center.acceptOffer()
            // Accepting meets the damaged copy, so nothing is added and the one paper is counted
            // as failed.
            shows("Nothing was added to your library. 1 paper could not be handed off.")
            center.dismissOutcome()
            System.clearProperty("bradania.handoffDir")
            assertTrue(StudentHandoffDesktop.receiveFile(file))
            shows("Handed off 2 papers.")
            shows("They are now in your library.")
        } finally {
            scene.close()
            System.clearProperty("bradania.handoffDir")
        }
        // The outcome now belongs to the file receive and counts no failures.
        assertEquals(0, center.outcome?.failed)
        papers.forEachIndexed { i, pdf ->
            assertTrue(pdf.isFile, pdf.name)
            val notes = JSONObject(AnnotationSidecarStore(pdf).load().toString(Charsets.UTF_8))
            // Exactly one live note per paper: the note came back once, not doubled.
            assertEquals(1, liveAnnotationCount(notes))
            assertTrue(notes.toString().contains("note $i"), notes.toString())
        }

        // A file with the hand-off name that is not a hand-off is refused.
        val other = File(file.parentFile, "other.rectolyread").apply { writeText("not a hand-off") }
        assertFalse(StudentHandoffDesktop.receiveFile(other))
        // Beyond returning false, the refusal sets fileProblem on the center.
        assertTrue(center.fileProblem)
    }
}

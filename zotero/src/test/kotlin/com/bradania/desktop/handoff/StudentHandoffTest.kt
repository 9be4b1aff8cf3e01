package com.bradania.desktop.handoff

import com.bradania.desktop.i18n.Strings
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
        assertEquals(2, StudentHandoffDesktop.exportFile(file))

        // The receiving side starts without the papers.
        papers.forEach { it.delete(); AnnotationSidecarStore.sidecarFor(it).delete() }
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        assertTrue(StudentHandoffDesktop.receiveFile(file))
        val center = StudentHandoffDesktop.center!!
        assertEquals(2, center.outcome?.papers)
        assertEquals(0, center.outcome?.failed)
        // Issue #38: the outcome line counts its papers, one paper in the singular.
        assertEquals("Handed off 2 papers.", Strings.get("handoff.done", center.outcome!!.papers))
        assertEquals("Handed off 1 paper.", Strings.get("handoff.done", 1))
        // The offer, the settings row and the failure note say one paper in the singular too.
        assertEquals("Hand off 1 paper?", Strings.get("handoff.offer.title", 1))
        assertEquals("Move 1 remaining paper", Strings.get("handoff.settings.move", 1))
        assertEquals("1 paper could not be handed off.", Strings.get("handoff.done.failed", 1))
        assertEquals("2 papers could not be handed off.", Strings.get("handoff.done.failed", 2))
        papers.forEachIndexed { i, pdf ->
            assertTrue(pdf.isFile, pdf.name)
            val notes = JSONObject(AnnotationSidecarStore(pdf).load().toString(Charsets.UTF_8))
            assertEquals(1, liveAnnotationCount(notes))
            assertTrue(notes.toString().contains("note $i"), notes.toString())
        }

        // A file with the hand-off name that is not a hand-off is refused.
        val other = File(file.parentFile, "other.rectolyread").apply { writeText("not a hand-off") }
        assertFalse(StudentHandoffDesktop.receiveFile(other))
        assertTrue(center.fileProblem)
    }
}

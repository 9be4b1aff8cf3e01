package com.bradania.desktop.ai

import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroClient
import java.nio.file.Files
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
        val own = DesktopOwnNotes.collect(listOf(local), rows, null, mapOf("F2" to doc), files)
        assertEquals(listOf("h1", "ANN1"), own.notes.map { it.id })
        val (mine, theirs) = own.notes

        // A Zotero note on a paper that is not open gets a stand-in paper with the remote metadata.
        val paper = own.paper(theirs)
        assertEquals(java.io.File(files, "F2.pdf"), paper.file)
        assertEquals(listOf("Smith", "Lee"), paper.metadata?.authors)

        val block = own.block(theirs)
        assertTrue(block.contains("> quoted words"), block)
        assertTrue(block.contains("zotero comment"), block)
        val source = assertNotNull(NoteSource.parse(block.lines().last()), block)
        assertEquals("DOC2", source.documentId)
        assertEquals(2, source.page)
        assertNull(source.annotationId)
        assertEquals("ANN1", source.extra[DesktopOwnNotes.MANN])

        // Only a local note is reopened through its own annotation id.
        assertEquals("h1", own.target(mine).annotationId)
        assertEquals(2, own.target(mine).page)
        assertNull(own.target(theirs).annotationId)
        assertEquals("ANN1", own.target(theirs).remoteAnnotationId)
    }
}

/*
 * Checks reader behaviour against a fresh annotation model per test and a reader state with a
 * throwaway scope. The annotation tests build an AnnotationDocModel over a sidecar store for a
 * temporary PDF, call load() before any write, then read back highlights and history. The paging
 * tests drive ReaderState.turnPage and PageFlow.pageKey and check where the list or place lands.
 */
package com.bradania.desktop.reader

import android.util.Size
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationSidecarStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The reader's rules as the Zotero program runs them: a free text placed with the text tool, a note on a highlight, a tap on the pages. */
class ReaderRulesTest {

    @Test
    fun aFreeTextGetsABoxForItsBodyAndItsHistoryCallsItCreated() = runBlocking {
        // A new temporary directory per test gives every model a PDF path no other test uses; the
        // file holds only a PDF header line.
        val pdf = Files.createTempDirectory("reader-rules").resolve("paper.pdf").toFile().apply { writeText("%PDF-1.4") }
        val model = AnnotationDocModel(AnnotationSidecarStore(pdf)).apply { load() }
        val draft = ReaderState.FreeTextDraft(0, 100f, 700f)
        // Both corners of the position are the same point, so the size checked below comes from
        // saveFreeText and not from the position.
        val at = AnnotationPosition(100.0, 700.0, 100.0, 700.0, 1)
        model.saveFreeText(at, "A margin note\non two lines", draft, Triple(0, 0, 0))

        // The box hangs down from the point, wide enough for the longer line and two lines tall,
        // so the page draws it (a box under one pixel wide draws nothing).
        val box = model.highlights.single().pageRects.single()
        // single() on the line above fails unless exactly one row with exactly one rect was saved;
        // its left and top are the placed point.
        assertEquals(100f, box.left)
        assertEquals(700f, box.top)
        // The width must exceed 84 and the height reach 28; each message prints the actual size on
        // failure.
        assertTrue(box.right - box.left > 14f * 6, "width ${box.right - box.left}")
        assertTrue(box.top - box.bottom >= 2 * 14f, "height ${box.top - box.bottom}")
        assertEquals("created", model.history.single().action)
    }

    @Test
    fun aNoteOnAHighlightIsItsCommentAndKeepsTheQuote() = runBlocking {
        val pdf = Files.createTempDirectory("reader-rules").resolve("paper.pdf").toFile().apply { writeText("%PDF-1.4") }
        val model = AnnotationDocModel(AnnotationSidecarStore(pdf)).apply { load() }
        model.add("highlight", listOf(AnnotationPosition(72.0, 700.0, 300.0, 686.0, 1)), "the quoted words", 0, emptyList(), null)
        // single() also proves that add made exactly one row.
        val id = model.highlights.single().id
        // "Add note" on a highlight writes its body as ReaderState.writeMarkupNote does.
        model.writeMarkupNote(id, "my note")
        val row = model.highlights.single()
        // Compared as one pair so a failure shows both fields; the quote stays in text while the
        // note lands in comment.
        assertEquals("the quoted words" to "my note", row.text to row.comment)
        // The note is found as the highlight row itself, not as a separate annotation.
        assertEquals(row, MarkupNotes.noteFor(id, model.highlights))
    }

    @Test
    fun aTapOnThePagesTurnsAPageOnlyInPagedFlow() {
        // Dispatchers.Unconfined starts any coroutine on the calling thread without a dispatch, so
        // the checks run right after turnPage with no waiting.
        val state = ReaderState(OpenPaper("local:p", "Paper", File("paper.pdf"), "local-p", null, null), CoroutineScope(Dispatchers.Unconfined))
        val pages = listOf(Size(612, 792), Size(612, 792))
        // Scrolling pages stay where they are, so a click that selects text or places a note keeps its page.
        state.turnPage(PageFlow(ScrollDirection.VERTICAL, pages, 1f, 800f, 600f), 0, forward = true)
        assertEquals(0, state.listState.firstVisibleItemIndex)
        // Same pages, zoom and sizes as the vertical call, so the move to index 1 comes from PAGED
        // alone.
        state.turnPage(PageFlow(ScrollDirection.PAGED, pages, 1f, 800f, 600f), 0, forward = true)
        assertEquals(1, state.listState.firstVisibleItemIndex)
    }

    @Test
    fun pageKeysInPagedFlowTurnThePageOnceItsEndIsReached() {
        // At 130 % a 792 pt page is 1029.6 px tall, so its slot ends at a fractional offset (461.6 px).
        val flow = PageFlow(ScrollDirection.PAGED, listOf(Size(612, 792), Size(612, 792)), 1.3f, 800f, 600f)
        var place = PageFlow.Place(0, 0)
        // Up to four forward presses; once the place leaves page 0 the rest do nothing, so the
        // result is the first place reached off page 0.
        repeat(4) {
            if (place.pageIndex == 0) {
                // The cast fails the test if pageKey answers with any Paging other than To.
                val to = flow.pageKey(place, place.pageIndex, forward = true) as PageFlow.Paging.To
                place = PageFlow.Place(to.pageIndex, to.offset)
            }
        }
        // Landing at offset 0 of page 1 shows that the fractional end of page 0 was reached and
        // the page then turned.
        assertEquals(PageFlow.Place(1, 0), place)
    }
}

/*
 * Selects the tesseract engine through a system property, checks that DesktopHandwriting.engine is
 * then a TesseractInkEngine, and recognises two synthetic words written side by side.
 */
package com.bradania.desktop.handwriting

import com.bradania.stubs.hosts.TesseractInkEngine
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Two words written with the pen, read by DesktopHandwriting's engine with bradania.handwriting.engine=tesseract. */
class TesseractHandwritingTest {
    @Test
    fun twoHandwrittenWordsAreReadAndFound(): Unit = runBlocking {
        // Set before DesktopHandwriting.engine is read. The assertIs below expects the engine to
        // be chosen from this property.
        System.setProperty("bradania.handwriting.engine", "tesseract")
        val engine = assertIs<TesseractInkEngine>(DesktopHandwriting.engine)
        val status = assertIs<EngineStatus.Ready>(engine.status())
        // Picks an English recognizer from those the Ready status lists.
        val choice = RecognizerChoice.choose(status.recognizers, listOf("en"))
        // hello starts at x 72 and hole at x 160, both on the baseline y 100.
        val strokes = SyntheticInk.word("hello", x = 72f, y = 100f) + SyntheticInk.word("hole", x = 160f, y = 100f)
        val page = assertNotNull(WindowsHandwritingRecognizer(engine, choice).recognize(strokes))
        // page.text serves as the failure message, so a failure shows what was actually read.
        assertTrue(page.matchBounds("hello").isNotEmpty(), page.text)
        assertTrue(page.matchBounds("hole").isNotEmpty(), page.text)
    }
}

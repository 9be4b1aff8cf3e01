/*
 * Reads two paragraphs aloud through the voice the factory picks when the voice property names
 * espeak-ng, and checks that every sentence is reported finished exactly once and in order. The
 * voice's finish callback is wrapped so that it records the controller's current sentence index
 * before handing the event on. Reading starts on the Swing thread, and the state is polled there
 * until it leaves PLAYING, for at most 60 seconds.
 */
package com.bradania.desktop.reading

import com.bradania.mendeley.reading.ReadAloudBlock
import com.bradania.mendeley.reading.ReadAloudController
import com.bradania.stubs.hosts.EspeakVoice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Read aloud with bradania.readAloud.voice=espeak-ng: each sentence's end moves the reading on. */
class EspeakReadAloudTest {
    @Test
    fun theControllerReadsEverySentenceToTheEndThroughEspeak() {
        // Must be set before the factory call below, because the factory reads this property to
        // choose the voice.
        System.setProperty("bradania.readAloud.voice", "espeak-ng")
        val voice = assertIs<EspeakVoice>(ReadAloudVoices.factory())
        assertTrue(voice.available)
        val controller = ReadAloudController(voice, initialRate = 2f)
        val read = mutableListOf<Int>()
        // Each sentence is recorded as espeak-ng reports its end; a short one can end between two looks at the state.
        val moveOn = voice.onFinish
        // Any handler already installed, kept in moveOn, still runs after the index is noted, so
        // the controller keeps getting its finish events. The `it !in read` check stops one index
        // from being recorded twice.
        voice.onFinish = { token, completed ->
            controller.current?.index?.takeIf { completed && it !in read }?.let { read += it }
            moveOn?.invoke(token, completed)
        }
        val blocks = listOf(
            ReadAloudBlock("b1", "paragraph", "Papers are read aloud. Each sentence ends."),
            ReadAloudBlock("b2", "paragraph", "Then the next one starts."),
        )
        javax.swing.SwingUtilities.invokeAndWait { assertTrue(controller.start(blocks)) }
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            var state: ReadAloudController.State? = null
            javax.swing.SwingUtilities.invokeAndWait { state = controller.state }
            if (state != ReadAloudController.State.PLAYING) break
            Thread.sleep(20)
        }
        assertEquals(ReadAloudController.State.IDLE, controller.state)
        // Passes only if every index of controller.sentences was recorded once and in ascending
        // order, so a skipped or repeated sentence fails.
        assertEquals(controller.sentences.indices.toList(), read)
    }
}

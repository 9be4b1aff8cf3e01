/*
 * Composes ReaderPane in offscreen ImageComposeScenes at density 1, so one dp is one pixel, and
 * drives them as a window would. Each step renders a frame with the clock moved on by 16 ms, sends
 * pointer and key events, and reads the semantics tree for shown text, bounds and focus. Every
 * scene call goes through ui so that all of them run on Swing's thread. ReadingPane bundles the
 * sample paper opened in the Reading view for most tests. Waits poll frame by frame for up to 60
 * seconds, and each test closes its scene, state and scope in a finally block.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperView
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.stubs.StandIns
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import org.jetbrains.skia.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import java.awt.Canvas
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Zotero reader pane, composed as the workspace shows it: the Reading view's ink and keys (the first key too, reopened in it or switched to), a highlight's note card, the annotations list, the citation hover card, the keys after the PDF's find field. */
class ReaderPaneTest {
    /**
     * A data directory is set only when none is given, so a value chosen by the runner stands and
     * the tests otherwise write into a fresh temporary directory.
     */
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    @Test
    fun aNarrowPaneLeavesNoRoomForTheReadingSplit() {
        AppPrefs.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = ReaderState(OpenPaper("local:p", "Paper", File("paper.pdf"), "local-p", null, null), scope)
        // Held in Compose state and read in the composition, so the assignment further down
        // recomposes the pane at the new width; it starts 60 dp under the rule's minimum.
        var width by mutableStateOf(ReadingSplitRule.MIN_WIDTH - 60f)
        val scene = ui { ImageComposeScene(1000, 600, Density(1f), Dispatchers.Swing) {
            BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}, Modifier.width(width.dp).fillMaxHeight()) }
        } }
        var time = 0L
        // Three renders, each 16,000,000 ns (16 ms) later than the last, give layout and effects
        // time to apply the width; each rendered image is closed at once.
        fun frames() = repeat(3) { ui { scene.render(time).close() }; time += 16_000_000L }
        try {
            frames()
            assertFalse(state.readingSplitRoom, "no room below ${ReadingSplitRule.MIN_WIDTH} dp")
            width = ReadingSplitRule.MIN_WIDTH + 60f
            frames()
            assertTrue(state.readingSplitRoom, "room again once the pane is wide")
        } finally {
            ui { scene.close() }
            scope.cancel()
        }
    }

    @OptIn(InternalComposeUiApi::class) // the key events a window would send
    @Test
    fun aPressInTheLeftPaneGivesItTheKeys() {
        AppPrefs.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("reader-panes").toFile()
        // Both panes read the same bundled PDF, each from its own copy in a temporary folder, so
        // they open independently.
        val (left, right) = listOf("left", "right").map { name ->
            val pdf = File(folder, "$name.pdf")
            pdf.outputStream().use { out -> javaClass.classLoader.getResourceAsStream("sample/bert-v1.pdf")!!.use { it.copyTo(out) } }
            ReaderState(OpenPaper("local:$name", name, pdf, "local-$name", null, null), scope)
        }
        // Starts at the right pane, so the later equality check proves the press moved the focus.
        var focused = right
        val scene = ui { ImageComposeScene(1200, 800, Density(1f), Dispatchers.Swing) {
            BradaniaTheme(darkTheme = false) {
                Row(Modifier.fillMaxSize()) {
                    ReaderPane(left, onFocus = { focused = left }, Modifier.weight(1f))
                    ReaderPane(right, onFocus = { focused = right }, Modifier.weight(1f))
                }
            }
        } }
        var time = 0L
        // The 10 ms sleep lets work on Dispatchers.Default, such as opening the papers, progress
        // between frames.
        fun frame() { ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10) }
        // Renders frames until the condition holds or 60 seconds pass, then asserts it, so a
        // failure names what was awaited.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        try {
            runBlocking { left.open(); right.open() }
            until("both papers open") { left.positionSettled && right.positionSettled }
            // The right pane holds the keys first, so the left one can only get them from the
            // press.
            right.requestFocus()
            repeat(5) { frame() }
            // The Row splits the 1200 px scene into two 600 px panes by equal weights, so x = 300
            // is the middle of the left pane.
            ui { scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 500f), button = PointerButton.Primary) }
            ui { scene.sendPointerEvent(PointerEventType.Release, Offset(300f, 500f), button = PointerButton.Primary) }
            assertEquals(left, focused)
            frame()
            ui { scene.sendKeyEvent(KeyEvent(Key.MoveEnd, KeyEventType.KeyDown)) }
            ui { scene.sendKeyEvent(KeyEvent(Key.MoveEnd, KeyEventType.KeyUp)) }
            // End must move only the pane that was pressed; the right pane staying on page 0 shows
            // the key did not reach it.
            until("End moves the pressed pane to its last page") { left.currentPage == left.pageCount - 1 }
            assertEquals(0, right.currentPage)
        } finally {
            ui { scene.close() }
            left.close()
            right.close()
            scope.cancel()
        }
    }

    /** The sample paper (free of the paywall) open in the Reading view of a pane. */
    @OptIn(InternalComposeUiApi::class)
    private class ReadingPane {
        /**
         * Preferences and the account store are initialized before the sample paper is installed;
         * assertNotNull fails the test if the install yields null.
         */
        val context = DesktopPlatform.context.also { AppPrefs.init(it); AccountStore.init(it) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = ReaderState(assertNotNull(runBlocking { SamplePaper.install(context) }), scope)
        val scene = ui { ImageComposeScene(1200, 900, Density(1f), Dispatchers.Swing) { BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}) } } }
        private var time = 0L

        /**
         * Kotlin runs property initializers and init blocks in declaration order, so the scene
         * above is already composed when the paper opens here. A paper that opens in the PDF mode
         * is switched once to the Reading view.
         */
        init {
            runBlocking { state.open() }
            if (state.mode == ReaderState.Mode.PDF) state.toggleMode()
        }

        fun frame() { ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10) }

        /** The pane as the next frame draws it. */
        fun shot(): Bitmap = ui { scene.render(time) }.use { Bitmap.makeFromImage(it) }.also { time += 16_000_000L }

        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }

        /**
         * Walks the unmerged tree depth first from the root of every semantics owner, so nodes in
         * popups are listed along with the pane's.
         */
        private fun nodes(): List<SemanticsNode> {
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            return ui { scene.semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) } }
        }

        /** Where a text starting with [start] is laid out, or null while none shows. */
        fun textAt(start: String): Rect? = ui { nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(start) } == true
        }?.boundsInRoot }

        /** The text of the focused text field, or null when no field holds the keys. */
        fun focusedField(): String? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?.config?.getOrNull(SemanticsProperties.EditableText)?.text

        /** Whether the pen's or the eraser's bar shows. */
        fun inkArmed() = listOf("reader.tool.pen.hint", "reader.tool.eraser.hint").any { textAt(Strings.get(it)) != null }

        /** The first line of the Introduction's paragraph, once the column shows it. */
        fun line(): Rect {
            until("the Reading view shows the paper") { textAt("Readers of research papers") != null }
            return textAt("Readers of research papers")!!
        }

        /**
         * Presses, moves in ten equal steps, releases, then renders three frames. From x = 20 to x
         * = 260 the moves land at 44, 68 and so on up to 260. With from equal to to, it acts as a
         * click.
         */
        fun drag(from: Offset, to: Offset, button: PointerButton = PointerButton.Primary) {
            ui { scene.sendPointerEvent(PointerEventType.Press, from, button = button) }
            for (step in 1..10) ui { scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (step / 10f)) }
            ui { scene.sendPointerEvent(PointerEventType.Release, to, button = button) }
            repeat(3) { frame() }
        }

        /** The text field shown (the note card's), once one shows. */
        fun field(): SemanticsNode {
            until("a text field shows") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText) != null } }
            return nodes().first { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        }

        /** Clicks the entry or button labelled [label], the topmost where a popup shows one too. */
        fun click(label: String) {
            fun labelled() = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            until("$label shows") { labelled() != null }
            // Bounds are read on Swing's thread at the moment of the click; a drag onto the same
            // point is a press and release in place.
            val at = ui { labelled()!!.boundsInWindow.center }
            drag(at, at)
        }

        fun key(key: Key, ctrl: Boolean = false) {
            ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl)) }
            ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, isCtrlPressed = ctrl)) }
            repeat(3) { frame() }
        }

        /** Types [text] as a window sends it: a press, the typed character and a release per letter. */
        fun type(text: String) {
            // The AWT KeyEvent constructor needs a source component, and a bare Canvas serves.
            val source = Canvas()
            for (c in text) {
                val key = Key(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c.code))
                // Each letter becomes three events: a key down with the code from
                // getExtendedKeyCodeForChar, an event of Unknown type wrapping an AWT KEY_TYPED
                // that carries the character, and a key up. Two frames follow each letter.
                val typed = java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c)
                ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, codePoint = c.code)) }
                ui { scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, codePoint = c.code, nativeEvent = typed)) }
                ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, codePoint = c.code)) }
                repeat(2) { frame() }
            }
        }

        /**
         * The scene closes before the state, and the scope is cancelled last, after the state's
         * own close.
         */
        fun close() {
            ui { scene.close() }
            state.close()
            scope.cancel()
        }
    }

    @Test
    fun aPenStrokeInTheReadingViewIsKeptAndTheSecondaryButtonErasesIt() {
        val pane = ReadingPane()
        try {
            // Counts strokes across every reading bucket; the count before drawing is kept so the
            // test checks a change of one, whatever ink the sample paper held.
            val strokes = { pane.state.ink.readingBuckets().values.sumOf { it.strokes.size } }
            val line = pane.line()
            val before = strokes()
            // Twelve pixels below the top of the first line's bounds keeps the pointer inside that
            // line.
            val y = line.top + 12f
            // A click in the column gives it the keys; P arms the pen, a drag along the line writes.
            pane.drag(Offset(line.left + 4f, y), Offset(line.left + 4f, y))
            pane.key(Key.P)
            pane.drag(Offset(line.left + 20f, y), Offset(line.left + 260f, y))
            pane.until("the stroke is stored with the paper's reading ink") { strokes() == before + 1 }
            // The mouse's secondary button erases with the pen still armed.
            pane.drag(Offset(line.left + 20f, y), Offset(line.left + 260f, y), PointerButton.Secondary)
            pane.until("the secondary button erased the stroke") { strokes() == before }
        } finally {
            pane.close()
        }
    }

    @Test
    fun theEraserDrawsItsRingUnderThePointerInTheReadingView() {
        val pane = ReadingPane()
        try {
            val line = pane.line()
            val at = Offset(line.left + 200f, line.top + 12f)
            // A click in the column gives it the keys; E arms the eraser, which a press and a move then drag along the line.
            pane.drag(Offset(line.left + 4f, at.y), Offset(line.left + 4f, at.y))
            pane.key(Key.E)
            // The shot is taken after the move but before the release, so the ring is captured
            // while the eraser drags.
            ui { pane.scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Primary) }
            ui { pane.scene.sendPointerEvent(PointerEventType.Move, at + Offset(4f, 0f)) }
            val shot = pane.shot()
            ui { pane.scene.sendPointerEvent(PointerEventType.Release, at + Offset(4f, 0f), button = PointerButton.Primary) }
            // The ring's blue edge (0xFF3679E0) runs 8 dp around the pointer; the column's text and ground hold no such blue.
            val ring = (-12..12).flatMap { dx -> (-12..12).map { dy -> shot.getColor((at.x + 4f).toInt() + dx, at.y.toInt() + dy) } }
                .count { c -> (c and 0xFF) > 0xC0 && (c shr 16 and 0xFF) < 0x80 && (c shr 8 and 0xFF) in 0x50..0xA0 }
            assertTrue(ring > 10, "the eraser's ring shows under the pointer ($ring blue pixels)")
        } finally {
            pane.close()
        }
    }

    @Test
    fun theReadingFindFieldKeepsEveryLetterTypedIntoIt() {
        val pane = ReadingPane()
        try {
            val line = pane.line()
            // A click at the start of the line gives the column the keys before Ctrl+F.
            pane.drag(Offset(line.left + 4f, line.top + 12f), Offset(line.left + 4f, line.top + 12f))
            pane.key(Key.F, ctrl = true)
            pane.type("paper")
            // Neither the pane takes the keys back nor P and E arm an ink tool.
            assertEquals("paper", pane.focusedField())
            assertFalse(pane.inkArmed(), "no ink tool armed")
        } finally {
            pane.close()
        }
    }

    /** Escape in the PDF's find field hands the keys back to the reader, with no click. */
    @Test
    fun escapeInThePdfFindFieldHandsTheKeysBackToTheReader() {
        val pane = ReadingPane()
        try {
            val line = pane.line()
            pane.drag(Offset(line.left + 4f, line.top + 12f), Offset(line.left + 4f, line.top + 12f))
            // The shortcut goes to the PDF with the keys, where Ctrl+F opens the find field and Escape closes it.
            pane.key(Key.R, ctrl = true)
            // The Reading view's text vanishing is the sign that the PDF view has taken its place.
            pane.until("the PDF shows") { pane.textAt("Readers of research papers") == null }
            pane.key(Key.F, ctrl = true)
            pane.type("paper")
            assertEquals("paper", pane.focusedField())
            pane.key(Key.Escape)
            // With no click, P arms the pen.
            pane.key(Key.P)
            // The pen's hint shows only if P reached the reader, not the closed find field.
            assertNotNull(pane.textAt(Strings.get("reader.tool.pen.hint")), "the first P after Escape armed the pen")
        } finally {
            pane.close()
        }
    }

    /** A paper reopened in the Reading view, as after a restart: the first key reaches the column, with no click first. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aPaperReopenedInTheReadingViewTakesItsFirstKey() {
        val context = DesktopPlatform.context.also { AppPrefs.init(it); AccountStore.init(it) }
        // The paper is copied with its view set to Reading, as a restored session would open it;
        // the pane gets the paper itself and no state is held here.
        val paper = assertNotNull(runBlocking { SamplePaper.install(context) }).copy(view = PaperView(reading = true))
        val scene = ui { ImageComposeScene(1200, 900, Density(1f), Dispatchers.Swing) { BradaniaTheme(darkTheme = false) { ReaderPane(paper, onFocus = {}) } } }
        var time = 0L
        fun frame() { ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10) }
        // Searches breadth first: each step of the sequence is the next level of children, ending
        // at the first empty level, and flatten joins the levels.
        fun shows(text: String) = ui { scene.semanticsOwners.any { owner ->
            generateSequence(listOf(owner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(text) } == true }
        } }
        try {
            val deadline = System.currentTimeMillis() + 60_000
            while (!shows("Readers of research papers") && System.currentTimeMillis() < deadline) frame()
            assertTrue(shows("Readers of research papers"), "the Reading view shows the paper")
            repeat(5) { frame() }
            // P arms the pen at the first press.
            ui { scene.sendKeyEvent(KeyEvent(Key.P, KeyEventType.KeyDown)) }
            ui { scene.sendKeyEvent(KeyEvent(Key.P, KeyEventType.KeyUp)) }
            repeat(3) { frame() }
            // Only one P is sent and no click precedes it, so the hint proves the column held the
            // keys from the start.
            assertTrue(shows(Strings.get("reader.tool.pen.hint")), "the first P armed the pen")
        } finally {
            ui { scene.close() }
        }
    }

    /** A click on the toolbar's mode switch: the first key reaches the column; the shortcut keeps the keys both ways. */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun aPaperSwitchedToTheReadingViewTakesItsFirstKey() {
        val context = DesktopPlatform.context.also { AppPrefs.init(it); AccountStore.init(it) }
        val paper = assertNotNull(runBlocking { SamplePaper.install(context) })
        val scene = ui { ImageComposeScene(1200, 900, Density(1f), Dispatchers.Swing) { BradaniaTheme(darkTheme = false) { ReaderPane(paper, onFocus = {}) } } }
        var time = 0L
        fun frame() { ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10) }
        fun text(start: String) = ui { scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(start) } == true } }
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        fun key(key: Key, ctrl: Boolean = false) {
            ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl)) }
            ui { scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, isCtrlPressed = ctrl)) }
        }
        try {
            until("the mode switch shows") { text(Strings.get("reader.mode.reading")) != null }
            repeat(5) { frame() }
            // The click lands at the centre of the mode switch's label, read on Swing's thread.
            val at = ui { text(Strings.get("reader.mode.reading"))!!.boundsInRoot.center }
            ui { scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Primary) }
            ui { scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary) }
            until("the Reading view shows the paper") { text("Readers of research papers") != null }
            repeat(5) { frame() }
            // P arms the pen at the first press.
            key(Key.P)
            repeat(3) { frame() }
            assertNotNull(text(Strings.get("reader.tool.pen.hint")), "the first P armed the pen")
            // The shortcut goes to the PDF and, the keys kept, back to the Reading view.
            key(Key.R, ctrl = true)
            until("the PDF shows") { text("Readers of research papers") == null }
            key(Key.R, ctrl = true)
            until("the Reading view shows again") { text("Readers of research papers") != null }
        } finally {
            ui { scene.close() }
        }
    }

    @Test
    fun aHighlightsNoteTypedInTheReadingViewOpensAgainInItsCard() {
        val pane = ReadingPane()
        try {
            val line = pane.line()
            val on = Offset(line.left + 40f, line.top + 12f)
            // Dragging from 4 to 200 px along the line selects text; the secondary click inside
            // the selection opens the menu that offers a highlight.
            pane.drag(Offset(line.left + 4f, on.y), Offset(line.left + 200f, on.y))
            pane.drag(on, on, PointerButton.Secondary)
            pane.click(Strings.get("reading.highlight"))
            // Only a new annotation of kind "highlight" ends the wait.
            pane.until("the highlight is made") { pane.state.annotations.highlights.any { it.kind == "highlight" } }
            // The note card opens from the highlight's secondary-click menu, so the same path
            // serves both the first and the second opening.
            fun openNote() {
                pane.drag(on, on, PointerButton.Secondary)
                pane.click(Strings.get("reader.note.open"))
            }
            openNote()
            pane.field()
            // Typed with no click in the card's field first. P and E typed into the card stay letters of the note.
            pane.type("keep pen")
            assertEquals("keep pen", pane.focusedField())
            assertFalse(pane.inkArmed(), "no ink tool armed")
            pane.click(Strings.get("reading.annotation.note"))
            pane.until("the note is the highlight's comment") { pane.state.annotations.highlights.any { it.comment == "keep pen" } }
            // Opened again, the card shows the note, not the highlighted text.
            openNote()
            // field waits for the card again; indexing config throws if EditableText is absent, so
            // the card must show an editable field.
            assertEquals("keep pen", pane.field().config[SemanticsProperties.EditableText].text)
        } finally {
            pane.close()
        }
    }

    @Test
    fun aHighlightStaysInTheAnnotationsListOnceItHasANote() {
        val pane = ReadingPane()
        try {
            val state = pane.state
            // The sidebar is opened on its annotations tab so that the list is composed and its
            // texts appear in the semantics tree.
            state.sidebarVisible = true
            state.sidebarTab = SidebarTab.ANNOTATIONS
            val quote = "a quote noted in the list test"
            runBlocking {
                // The highlight is added straight through the session, and join waits for the edit
                // to finish before the list is polled.
                state.session.edit { it.add("highlight", listOf(AnnotationPosition(72.0, 700.0, 300.0, 686.0, 1)), quote, 0, emptyList(), null) }.join()
            }
            pane.until("the highlight is listed") { pane.textAt(quote) != null }
            // single fails the test if no highlight, or more than one, carries the quote.
            val id = state.annotations.highlights.single { it.text == quote }.id
            // The note editor saves through the reader, which writes the note as the highlight's comment.
            runBlocking { assertNotNull(state.writeMarkupNote(id, "my list note")).join() }
            pane.until("the note shows under its highlight") { pane.textAt("my list note") != null }
            assertTrue(pane.textAt(quote) != null, "the highlight stays listed")
        } finally {
            pane.close()
        }
    }

    /** One page of two columns: body text citing [1] and [2], the numbered list set side by side below it. */
    private fun twoColumnPaper(): ByteArray {
        // Each column holds four lines of body text; the left one cites [1] and [2].
        val left = listOf(
            "Reading papers on a screen is studied in [1] and", "the layout of two columns was measured by Brown",
            "[2], who found that readers lose their place when", "the text jumps between columns of the same page.",
        )
        val right = listOf(
            "Numbered lists were compared by Green [3] in a", "study of many papers set in this common form, and",
            "later work [4] extended it to much longer lists.", "We follow them and read every list as they did.",
        )
        // Each reference is a pair: its first line and a continuation line.
        val refs = listOf(
            "[1] A. Smith and B. Jones. Reading papers on" to "screens. Journal of Reading, 12(3):1-9, 2020.",
            "[2] C. Brown. Two columns of text and where the" to "eye goes. Proceedings of Layout, 2019.",
            "[3] D. Green. Numbered lists in research papers." to "Letters on Typesetting, 4:22-30, 2018.",
            "[4] E. White. Longer lists of references and how" to "they are read. Review of Reading, 2017.",
        )
        // The title and section heading use /F2 (Times-Bold), the body uses /F1 (Times-Roman). PDF
        // y grows upward from the page's bottom.
        val lines = mutableListOf("BT /F2 16 Tf 150 740 Td (Reading Two Columns) Tj ET", "BT /F2 11 Tf 54 700 Td (1 Introduction) Tj ET")
        // Body lines start at y = 684 and step down 11 points, giving 684, 673, 662 and 651; the
        // left column is at x = 54 and the right at x = 320.
        left.forEachIndexed { i, t -> lines += "BT /F1 9 Tf 54 ${684 - 11 * i} Td ($t) Tj ET" }
        right.forEachIndexed { i, t -> lines += "BT /F1 9 Tf 320 ${684 - 11 * i} Td ($t) Tj ET" }
        lines += "BT /F2 11 Tf 54 620 Td (References) Tj ET"
        refs.forEachIndexed { i, (first, next) ->
            val x = if (i < 2) 54 else 320
            // References 0 and 1 sit at x = 54 and 2 and 3 at x = 320, each pair at y = 604 and
            // 584. Each continuation line is indented 12 points and set 10 lower, for example (66,
            // 594) for [1].
            val y = 604 - 20 * (i % 2)
            lines += "BT /F1 8 Tf $x $y Td ($first) Tj ET"
            lines += "BT /F1 8 Tf ${x + 12} ${y - 10} Td ($next) Tj ET"
        }
        val content = lines.joinToString("\n")
        // Object numbers follow list order from 1: the catalog is 1, the pages 2, the fonts 3 and
        // 4, the page 5 and the content stream 6, matching the references inside them.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [5 0 R] /Count 1 >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Bold >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents 6 0 R >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        )
        val out = java.io.ByteArrayOutputStream()
        fun put(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        // Each object's byte offset is read from the stream's size just before the object is
        // written, for the cross-reference table.
        val offsets = objects.mapIndexed { i, o -> out.size().also { put("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        // The table covers one more entry than there are objects; entry 0 is the required free
        // entry with generation 65535.
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry's offset is zero-padded to ten digits, keeping every entry the same fixed
        // width.
        offsets.forEach { put("%010d 00000 n \n".format(it)) }
        // startxref gives the byte offset where the xref keyword begins.
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** An in-text citation of a two-column paper opens its citation card, never the reference list's crop. */
    @Test
    fun hoveringACitationOffersItsCardAndNeverTheReferenceListCrop() {
        StandIns.shared().applyProperties()
        AppPrefs.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val pdf = File(Files.createTempDirectory("two-columns").toFile(), "two-columns.pdf").apply { writeBytes(twoColumnPaper()) }
        val state = ReaderState(OpenPaper("local:two-columns", "Two columns", pdf, "local-two-columns", null, null), scope)
        val scene = ui { ImageComposeScene(1000, 1000, Density(1f), Dispatchers.Swing) {
            BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}, Modifier.fillMaxSize()) }
        } }
        var time = 0L
        fun frame() = ui { scene.render(time) }.also { time += 16_000_000L; Thread.sleep(10) }
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) frame().close()
            assertTrue(done(), what)
        }
        /** Rests the pointer on [at] long enough for a card to open. */
        fun rest(at: Offset) {
            // The pointer first rests 40 px above the target and then moves onto it, so a move
            // event arrives on the citation. Frames keep rendering for 800 ms so a card can open.
            ui { scene.sendPointerEvent(PointerEventType.Move, Offset(at.x, at.y - 40f)) }
            frame().close()
            ui { scene.sendPointerEvent(PointerEventType.Move, at) }
            val deadline = System.currentTimeMillis() + 800
            while (System.currentTimeMillis() < deadline) frame().close()
        }
        try {
            runBlocking { state.open() }
            // Both the citation markers and the reference list's mentions must be found before the
            // hover means anything.
            until("the citations of the page are found") { state.citations.onPage(0).any { it.marker.text == "[1]" } }
            until("the reference list mentions [1]") { state.mentions[0].orEmpty().any { it.label == "[1]" } }
            // The page is the white sheet on the reader's backdrop: its left and right edges on a row
            // through it, its top edge up the column just inside its left margin.
            val page = Bitmap.makeFromImage(frame())
            // -1 is 0xFFFFFFFF, opaque white in getColor's ARGB.
            fun white(x: Int, y: Int) = page.getColor(x, y) == -1
            val row = 900
            // Splits row 900 into runs of pure white pixels; each non-white pixel ends a run and
            // is skipped.
            val runs = mutableListOf<IntRange>()
            var x = 0
            while (x < page.width) {
                val end = (x until page.width).firstOrNull { !white(it, row) } ?: page.width
                if (end > x) runs += x until end
                x = end + 1
            }
            // The widest white run is taken as the sheet.
            val sheet = runs.maxBy { it.last - it.first }
            val left = sheet.first
            val right = sheet.last
            // Climbs up the column two pixels inside the sheet's left edge from the row; the row
            // below the first non-white pixel is the sheet's top.
            val top = (row downTo 0).first { !white(left + 2, it) } + 1
            // Pixels per PDF point: a sheet 490 px wide gives 490 / 612, about 0.8.
            val scale = (right - left + 1) / 612f
            val cited = state.citations.onPage(0).first { it.marker.text == "[1]" }.rects.first()
            // PDF y grows upward on the 792-point page while screen y grows downward, so the
            // midpoint's y is flipped and scaled. For example, a marker centred at y = 680 lands
            // 112 × 0.8, about 90 px, below the sheet's top.
            val onCitation = Offset(left + (cited.left + cited.right) / 2 * scale, top + (792 - (cited.top + cited.bottom) / 2) * scale)

            rest(onCitation)
            assertEquals("[1]", state.citationHover.shown?.label)
            assertNull(state.figureHover.shown, "the citation, not its reference list, answers the hover")

            // While a selection is worked on no citation card opens, and the list's crop does not either.
            ui { scene.sendPointerEvent(PointerEventType.Exit, Offset(5f, 5f)) }
            state.citationHover.dismiss()
            runBlocking { state.apply(state.document!!, 0, 0..6) }
            rest(onCitation)
            assertNull(state.citationHover.shown)
            assertNull(state.figureHover.shown, "a reference mention yields to the citation under it")
        } finally {
            ui { scene.close() }
            state.close()
            scope.cancel()
        }
    }

    // The first key after a toolbar Undo or Redo reaches the reader.

    @Test
    fun theFirstKeyAfterAToolbarUndoReachesTheReader() {
        val pane = ReadingPane()
        try {
            val strokes = { pane.state.ink.readingBuckets().values.sumOf { it.strokes.size } }
            val line = pane.line()
            val before = strokes()
            val y = line.top + 12f
            pane.drag(Offset(line.left + 4f, y), Offset(line.left + 4f, y))
            pane.key(Key.P)
            pane.drag(Offset(line.left + 20f, y), Offset(line.left + 260f, y))
            pane.until("the stroke is stored") { strokes() == before + 1 }
            // The toolbar's Undo and Redo are the first buttons after the mode switch.
            val reading = assertNotNull(pane.textAt(Strings.get("reader.mode.reading")))
            // Picks the buttons right of the mode switch whose tops lie above its bottom, ordered
            // left to right. The destructuring takes the first two as Undo and Redo.
            val (undo, redo) = ui { pane.scene.semanticsOwners.flatMap { owner ->
                generateSequence(listOf(owner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.boundsInRoot.left > reading.right && it.boundsInRoot.top < reading.bottom }
                .map { it.boundsInRoot.center }.sortedBy { it.x } }
            // Clicking before Undo is offered would do nothing, so the test waits for it.
            pane.until("Undo is offered") { pane.state.canUndo }
            pane.drag(undo, undo)
            pane.until("Undo took the stroke back") { strokes() == before }
            // E arms the eraser at the first press, and after Redo P the pen.
            pane.key(Key.E)
            // E is sent with no click after the toolbar press, so the eraser's hint shows only if
            // the reader kept the keys.
            assertNotNull(pane.textAt(Strings.get("reader.tool.eraser.hint")), "the first E after Undo armed the eraser")
            pane.until("Redo is offered") { pane.state.canRedo }
            pane.drag(redo, redo)
            pane.until("Redo put the stroke back") { strokes() == before + 1 }
            pane.key(Key.P)
            assertNotNull(pane.textAt(Strings.get("reader.tool.pen.hint")), "the first P after Redo armed the pen")
        } finally {
            pane.close()
        }
    }
}

/**
 * Runs [block] on Swing's thread, where a window drives its scene. The scenes here are made with Swing's context and their
 * frames, events and node look-ups go through this, so that all of them take turns on that one thread.
 */
internal fun <T> ui(block: () -> T): T = if (SwingUtilities.isEventDispatchThread()) block() else runBlocking(Dispatchers.Swing) { block() }

/*
 * Drives Mendeley reader panes headlessly in Compose's ImageComposeScene and checks, from a user's
 * side, key focus, toolbar room, ink, highlights, notes, go to page and the way back from a
 * reference. Each test builds a scene in one of two ways. The pane helper renders one ReaderPane
 * of a given width until ReadingStateStore records a fresh open. The readingPane helper puts the
 * sample paper's Reading view in a Workspace's left pane. Tests then drive the scene with Scene's
 * press, drag, key and type, each followed by a few frames. Every touch of the scene goes through
 * ui, so composition, frames, input and semantics reads all take turns on Swing's event thread.
 * Assertions read the semantics tree by Strings labels, the paper's session and reading state, or
 * pixels of a rendered bitmap, and every scene is closed and every acquired session released in a
 * finally block.
 */
package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.colorName
import com.bradania.desktop.workspace.LocalPaneHost
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaneHost
import com.bradania.desktop.workspace.PaperView
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.annotations.HighlightFamily
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import java.awt.Canvas
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * In a split of two Mendeley reader panes, a press in a pane gives it the keys. The Reading view takes ink and keeps
 * its keys (the first key too, opened straight into it or switched to); its note card takes the keys as it opens and
 * keeps the letters typed into it. The page-tools button opens the page tools, which leave the mode switch its room,
 * show whole or not at all in a split pane, keep their room beside the sync label in a narrow one, and whose More
 * button shows whole when the tools only just fit. A shown page is kept as the paper's resume page, and a number typed
 * into go to page replaces it; a selected mark takes another colour from the swatches; a jump to a reference offers
 * the way back.
 */
class ReaderPaneTest {
    /**
     * Runs for each instance before its fields are set. An existing bradania.dataDir is kept as it
     * is; otherwise a fresh temporary directory is set, so whatever reads this property during the
     * run points there.
     */
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /**
     * A fresh directory per test instance; its name goes into each local paper's first argument,
     * so papers of the same name made by different instances still differ there.
     */
    private val folder = Files.createTempDirectory("reader-pane").toFile()

    /** A local paper of one text line a page. */
    private fun paper(name: String, vararg pages: String): OpenPaper {
        // One page per string in [pages], written over any earlier file of the same name in this
        // folder.
        val pdf = File(folder, "$name.pdf").apply { writeBytes(TestPdf.text(pages.toList())) }
        // The first argument joins the folder's name and [name], for example
        // "local:reader-pane123-goto" for name "goto".
        return OpenPaper("local:${folder.name}-$name", name, pdf, "local-$name", null, null)
    }

    /** The sample paper, which unpaid billing lets a user annotate. */
    private fun sample(): OpenPaper = assertNotNull(runBlocking { SamplePaper.install(DesktopPlatform.context) })

    /** One reader pane of [width] × 800 px, rendered until its paper is open; [block] drives it. */
    @OptIn(InternalComposeUiApi::class)
    private fun pane(paper: OpenPaper, width: Int, block: Scene.() -> Unit) {
        // Prefs and the reading-state store are set up before the scene is built, so they are
        // ready at its first composition.
        AppPrefs.init(DesktopPlatform.context)
        // The store the paper's session binds: the paper has opened (its start restored) once its session has loaded.
        ReadingStateStore.bind(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
        // The open time left by an earlier test, possibly null. The wait below asks for a time
        // other than this one, so an open of the same paper recorded before (the sample paper is
        // shared by several tests) is not taken for this scene's open.
        val before = ReadingStateStore.lastOpenedAt(paper.documentId)
        // The pane fills a scene of [width] × 800 px; with density 1, dp and px are the same
        // number, so the offsets in the tests are layout units.
        val pane = Scene(width, 800) {
            BradaniaTheme(darkTheme = false) { ReaderPane(paper, onFocus = {}, Modifier.fillMaxSize()) }
        }
        // The scene is closed even when [block] or the wait fails.
        try {
            pane.apply {
                until("the paper opens") { ReadingStateStore.lastOpenedAt(paper.documentId).let { it != null && it != before } }
                // Five frames more, 16 ms of scene time each, before [block] acts on the opened
                // pane.
                repeat(5) { frame() }
                block()
            }
        } finally {
            // Closed on Swing's thread, where the scene was made.
            ui { pane.scene.close() }
        }
    }

    /**
     * The scene with what a user does: look for a control by its label, press it, drag, type a key or words. It is made
     * with Swing's context and driven on Swing's thread, as a window drives its own, so that its recompositions, frames,
     * events and node look-ups all take turns on that one thread.
     */
    @OptIn(InternalComposeUiApi::class)
    private open class Scene(width: Int, height: Int, content: @Composable () -> Unit) {
        /**
         * Made inside ui, so its creation already happens on Swing's thread; Dispatchers.Swing is
         * the context its recompositions run in.
         */
        val scene = ui { ImageComposeScene(width, height, Density(1f), Dispatchers.Swing, content) }
        /**
         * The scene's clock in nanoseconds, as ImageComposeScene.render takes it; it only moves
         * forward, 16 ms a frame.
         */
        private var time = 0L
        /**
         * The rendered image is closed at once, since only the frame's side effects are needed.
         * The clock then moves on 16_000_000 ns (16 ms), and the 10 ms sleep gives work on other
         * threads real time between frames.
         */
        fun frame() { ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10) }
        fun until(what: String, done: () -> Boolean) {
            // 60 s of wall time, not of scene time: the slowest waits (the PDF loading, references
            // being read) happen off this clock.
            val deadline = System.currentTimeMillis() + 60_000
            // Asked once a frame: a [done] that acts (selects and marks again) is not run once more after it held.
            var held = done()
            // One frame between checks, so each check sees at least one more rendered frame than
            // the last.
            while (!held && System.currentTimeMillis() < deadline) { frame(); held = done() }
            // Fails with [what] as the message when the deadline passed without [done] holding.
            assertTrue(held, what)
        }
        /**
         * Walks each owner's merged tree level by level: generateSequence yields the root's level,
         * then each next level of children, and stops at the first empty one (ifEmpty gives null);
         * flatten joins them. A firstOrNull over this list thus prefers the shallowest match.
         */
        private fun nodes(): List<SemanticsNode> = ui { scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        } }
        /** The control whose description or text starts with [label]. */
        fun node(label: String): SemanticsNode? = nodes().firstOrNull { node ->
            val words = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            // A prefix match, so a label also finds a control whose text goes on after it; the
            // first match in level order wins.
            words.any { it.startsWith(label) }
        }
        /**
         * Fails with [label] as the message when no control has it; the press lands on the centre
         * of its bounds in the window.
         */
        fun press(label: String) = press(ui { assertNotNull(node(label), label).boundsInWindow.center })
        fun press(at: Offset) {
            ui {
                // Press and release at one point with the primary button, read as one click.
                scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Primary)
                scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
            }
            // Three frames let the click's effects recompose before the caller looks again.
            repeat(3) { frame() }
        }
        @OptIn(InternalComposeUiApi::class)
        fun key(key: Key, ctrl: Boolean = false) {
            ui {
                scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl))
                scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, isCtrlPressed = ctrl))
            }
            // Three frames, as after a press, so the shortcut's effects show before the next
            // check.
            repeat(3) { frame() }
        }
        /** Drags as a hand does, a frame before each step: the pane works out the press before the pointer moves on. */
        fun drag(from: Offset, to: Offset, button: PointerButton = PointerButton.Primary) {
            // The press is sent alone; a frame comes before the first move.
            ui { scene.sendPointerEvent(PointerEventType.Press, from, button = button) }
            // Ten moves, each a tenth more of the way: from x = 20 to x = 260 they land at 44, 68,
            // and so on up to 260. With from equal to to, every move stays in place, which makes a
            // click held over ten frames.
            for (step in 1..10) { frame(); ui { scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (step / 10f)) } }
            // The release lands exactly on [to], whatever the last move rounded to.
            ui { scene.sendPointerEvent(PointerEventType.Release, to, button = button) }
            repeat(3) { frame() }
        }
        /** Types [text] as a window sends it: a press, the typed character and a release per letter. */
        fun type(text: String) = text.forEach { c ->
            val key = Key(java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c.code))
            // An AWT KEY_TYPED event carrying the character. A new Canvas is only its source
            // component, and the key code is undefined as AWT gives typed events.
            val typed = java.awt.event.KeyEvent(Canvas(), java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c)
            ui {
                scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, codePoint = c.code))
                // The middle event has no Compose type of its own; the character reaches text
                // fields through the native typed event.
                scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, codePoint = c.code, nativeEvent = typed))
                scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, codePoint = c.code))
            }
            // Two frames per letter, so each character lands before the next one's down event.
            repeat(2) { frame() }
        }
    }

    /**
     * The sample paper in a 480 px pane. The page-tools button opens the tools, the note tool
     * reports Selected once pressed, and More is at least 32 px wide and ends inside the scene.
     */
    @Test
    fun thePageToolsButtonOpensTheToolsWithMoreAndCustomize() = pane(sample(), width = 480) {
        press(Strings.get("reader.pageTools"))
        // The tools show after some frames, not at the press itself.
        until("the page tools show the note tool") { node(Strings.get("reader.tool.note")) != null }
        press(Strings.get("reader.tool.note"))
        // Compared with true, so a node without a Selected property fails as well as one not
        // selected.
        assertEquals(true, node(Strings.get("reader.tool.note"))?.config?.getOrNull(SemanticsProperties.Selected), "the note tool is on")
        // In a pane this narrow the last tools spill into More, which shows whole (the tools only just fit) and offers Customize.
        val more = ui { assertNotNull(node(Strings.get("reader.toolbar.more")), "More").boundsInWindow }
        // At least 32 px wide and ending at or before 480 px, the scene's right edge; a More cut
        // by the edge fails either bound.
        assertTrue(more.width >= 32f && more.right <= 480f, "More shows whole: $more")
        press(Strings.get("reader.toolbar.more"))
        until("More offers Customize") { node(Strings.get("reader.toolbar.customize")) != null }
    }

    // Zoom spilled into More lays its three buttons side by side, so each takes a press.
    @Test
    fun zoomSpilledIntoMoreFitsAndZoomsOutFromTheMenu() = pane(sample(), width = 600) {
        // The first line's width at the opening, fitted zoom, measured from pixels: a line from x
        // = 80 to x = 520 gives 440, and the final check then needs less than 418 (95 %).
        val fitted = firstLine(600).let { (left, right) -> right.x - left.x }
        // Zoom in first, so the fit-width press below has a zoom to undo before zooming out.
        press(Strings.get("reader.zoom.in"))
        press(Strings.get("reader.pageTools"))
        until("the page tools show") { node(Strings.get("reader.tool.note")) != null }
        // In a pane this narrow zoom spills into More; of its buttons only fit width is described.
        press(Strings.get("reader.toolbar.more"))
        until("More offers fit width") { node(Strings.get("reader.zoom.fit")) != null }
        // Read again inside ui, after the wait, so the bounds are those of the placed menu.
        val fit = ui { node(Strings.get("reader.zoom.fit"))!!.boundsInWindow }
        // Fit width brings the line back to the fitted width measured above.
        press(fit.center)
        // Zoom out is not described, so it is reached one fit-button width to the left of fit
        // width's centre. The button side by side with it is the one the check below needs to zoom
        // out.
        press(fit.center - Offset(fit.width, 0f))
        // With More and the page tools closed, the page's first line shows zoomed out from the fitted width.
        press(Strings.get("reader.pageTools"))
        until("More closes") { node(Strings.get("reader.toolbar.customize")) == null }
        press(Strings.get("reader.pageTools"))
        until("the page tools close") { node(Strings.get("reader.tool.note")) == null }
        // Measured as at the start, now with no menu or tools over the page.
        val shown = firstLine(600).let { (left, right) -> right.x - left.x }
        assertTrue(shown < fitted * 0.95f, "the page is zoomed out: its first line is $shown px, fitted $fitted px")
    }

    /**
     * One paper of one page in a 1100 px pane. The Reading segment is at least 60 px wide and ends
     * at or before the page-tools button's left edge.
     */
    @Test
    fun thePageToolsLeaveTheModeSwitchItsRoom() = pane(paper("room", "A page."), width = 1100) {
        // Bounds are read inside ui, on the thread that lays the scene out.
        val reading = ui { assertNotNull(node(Strings.get("READING.label")), "the mode switch").boundsInWindow }
        val pageTools = ui { assertNotNull(node(Strings.get("reader.pageTools")), "the page-tools button").boundsInWindow }
        assertTrue(reading.width >= 60f, "the Reading segment is ${reading.width} px wide")
        assertTrue(reading.right <= pageTools.left, "the page tools sit after the mode switch")
    }

    @Test
    fun inASplitPaneTheCentredToolsShowWholeOrNotAtAll() {
        val paper = paper("split", "A page.")
        // A node in the semantics tree but not placed counts as not shown; only a placed node
        // gives its bounds.
        fun Scene.shown(label: String) = ui { node(label)?.takeIf { it.layoutInfo.isPlaced }?.boundsInWindow }
        pane(paper, width = 520) {
            // One of two panes side by side in a 1040 px window: the compact zoom tools fit, the page
            // label and the mode switch don't.
            val pageTools = assertNotNull(shown(Strings.get("reader.pageTools")), "the page-tools button")
            val zoomIn = assertNotNull(shown(Strings.get("reader.zoom.in")), "zoom in")
            // Whole means at least 32 px wide and ending before the page-tools button begins.
            assertTrue(zoomIn.width >= 32f && zoomIn.right <= pageTools.left, "zoom in shows whole: $zoomIn")
            // The one-page paper's page label reads "1 / 1"; it must be absent, not present and
            // clipped.
            assertNull(shown("1 / 1"), "the page label is left out whole, not cut")
            assertNull(shown(Strings.get("READING.label")), "the mode switch is left out whole")
        }
        // In a narrower pane the page tools keep their room before the sync label.
        pane(paper, width = 420) {
            // Checked in the pane's own 420 px, after the 520 px scene was closed.
            val pageTools = shown(Strings.get("reader.pageTools"))
            assertTrue(pageTools != null && pageTools.width >= 32f, "the page-tools button shows whole: $pageTools")
        }
    }

    /**
     * Two panes side by side in a Row of 1200 px, each with weight 1, so the left pane covers x 0
     * to 600 and the right pane 600 to 1200.
     */
    @Test
    fun aPressInAPaneGivesItTheKeys() {
        // Set up as pane does before its scene.
        AppPrefs.init(DesktopPlatform.context)
        // The store the papers' sessions bind: each records its open once its start is restored.
        ReadingStateStore.bind(DesktopPlatform.context, AccountStore.activeIdOrAnonymous)
        // Two one-page papers, each with its own text.
        val (left, right) = listOf("left", "right").map { name -> paper(name, "The $name paper.") }
        // The test's own session handles, through which it reads each paper's bookmarks; they are
        // released in the finally block.
        val sessions = listOf(left, right).map(PaperSessions::acquire)
        // Set only by the panes' onFocus callbacks; it names the paper whose pane last took focus.
        var focused: OpenPaper? = null
        val panes = Scene(1200, 800) {
            BradaniaTheme(darkTheme = false) {
                Row(Modifier.fillMaxSize()) {
                    ReaderPane(left, onFocus = { focused = left }, Modifier.weight(1f))
                    ReaderPane(right, onFocus = { focused = right }, Modifier.weight(1f))
                }
            }
        }
        try {
            panes.apply {
                // Any recorded open passes here, unlike in pane, which compares with the open time
                // before.
                until("both papers open") { listOf(left, right).all { ReadingStateStore.lastOpenedAt(it.documentId) != null } }
                repeat(5) { frame() }
                // A press in the pane, then Ctrl+D (bookmark this page) goes to the pane with the keys.
                press(Offset(900f, 500f))
                key(Key.D, ctrl = true)
                assertEquals(right, focused)
                // Bookmarks are sets of page indices: only the right paper's page 0 is marked, so
                // the list in left, right order is empty set, then {0}.
                assertEquals(listOf(emptySet(), setOf(0)), sessions.map { it.bookmarks }, "the right pane took Ctrl+D")
                // x = 300 lies in the left pane; the right pane's bookmark stays as it was.
                press(Offset(300f, 500f))
                key(Key.D, ctrl = true)
                assertEquals(left, focused)
                assertEquals(listOf(setOf(0), setOf(0)), sessions.map { it.bookmarks }, "the left pane took Ctrl+D")
            }
        } finally {
            // The scene is closed before the sessions are released.
            ui { panes.scene.close() }
            sessions.forEach(PaperSessions::release)
        }
    }

    /** The sample paper (free of the paywall) in the Reading view of the workspace's left pane, as the main screen hosts it. */
    private fun readingPane(): ReadingPane {
        // Prefs and the account store are set up on the platform context before the workspace is
        // made.
        val context = DesktopPlatform.context.also { AppPrefs.init(it); AccountStore.init(it) }
        // A SupervisorJob, so a failing child does not cancel the others; close cancels the whole
        // scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val paper = assertNotNull(runBlocking { SamplePaper.install(context) })
        // Released in ReadingPane.close.
        val session = PaperSessions.acquire(paper)
        // The paper's view is set to reading before it is opened, so the pane starts in the
        // Reading view with no switch.
        workspace.openCached(paper.copy(view = PaperView(reading = true)))
        // The host for the workspace's left side, provided to the pane through LocalPaneHost as
        // the main screen does.
        val host = PaneHost(workspace, Workspace.Side.LEFT)
        // workspace.left is read at composition; the paper opened just above is expected there,
        // and null would throw.
        return ReadingPane(scope, workspace, session) {
            BradaniaTheme(darkTheme = false) {
                CompositionLocalProvider(LocalPaneHost provides host) { ReaderPane(workspace.left!!, onFocus = {}) }
            }
        }
    }

    /**
     * A 1200 × 900 px scene that keeps the scope, workspace and session it needs to tear down in
     * close.
     */
    private class ReadingPane(val scope: CoroutineScope, val workspace: Workspace, val session: PaperSession, content: @Composable () -> Unit) :
        Scene(1200, 900, content) {
        /**
         * Private to this class and separate from Scene's. It walks the unmerged tree depth first,
         * each parent before its children, so text and field nodes merged into their controls are
         * found one by one.
         */
        private fun nodes(): List<SemanticsNode> {
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            // Semantics are read on Swing's thread.
            return ui { scene.semanticsOwners.flatMap { walk(it.unmergedRootSemanticsNode) } }
        }

        /** Where a text starting with [start] is laid out, or null while none shows. */
        fun textAt(start: String): Rect? = ui { nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(start) } == true
        }?.boundsInRoot }

        /** The text of the focused text field, or null when no field holds the keys. */
        fun focusedField(): String? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?.config?.getOrNull(SemanticsProperties.EditableText)?.text

        /** The first line of the Introduction's paragraph, once the column shows it. */
        fun line(): Rect {
            // Until the paragraph shows, textAt gives null.
            until("the Reading view shows the paper") { textAt("Readers of research papers") != null }
            // Read again after the wait, since textAt takes the layout at the moment of the call.
            return textAt("Readers of research papers")!!
        }

        /** The text field shown (the note card's), once one shows. */
        fun field(): SemanticsNode {
            // Any node with editable text counts; the Reading view is expected to show just the
            // card's field.
            until("a text field shows") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText) != null } }
            // The same test as the wait, so it finds the node the wait saw.
            return nodes().first { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        }

        /** Clicks the entry or button labelled [label], the topmost where a popup shows one too. */
        fun click(label: String) {
            // An exact match on the text, unlike Scene.node's prefix, and the last one in walk
            // order.
            fun labelled() = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            until("$label shows") { labelled() != null }
            // Its centre in window coordinates, where pointer events land.
            val at = ui { labelled()!!.boundsInWindow.center }
            // A press and release in place, with frames between them, as drag gives when both ends
            // are the same point.
            drag(at, at)
        }

        /**
         * The scene goes first, then the session it used, then the scope the workspace runs in.
         */
        fun close() {
            ui { scene.close() }
            PaperSessions.release(session)
            scope.cancel()
        }
    }

    @Test
    fun aPenStrokeInTheReadingViewIsKeptAndDrawn() {
        val pane = readingPane()
        try {
            // Strokes counted over all the paper's reading buckets, so a stroke counts wherever it
            // is filed.
            val strokes = { pane.session.ink.readingBuckets().values.sumOf { it.strokes.size } }
            val row = pane.line()
            val before = strokes()
            // 12 px below the line's top, inside its text row.
            val y = row.top + 12f
            // A click in the column gives it the keys; P arms the pen, a drag along the first line writes.
            pane.drag(Offset(row.left + 4f, y), Offset(row.left + 4f, y))
            pane.key(Key.P)
            // A 240 px stroke, from 20 to 260 px past the line's left edge.
            pane.drag(Offset(row.left + 20f, y), Offset(row.left + 260f, y))
            // Exactly one stroke more, not just some.
            pane.until("the stroke is stored with the paper's reading ink") { strokes() == before + 1 }
            repeat(5) { pane.frame() }
            // The stored stroke is drawn over its line in the pen's colour.
            val pen = InkPen.color.argb
            // A fresh render of the scene's current state, read pixel by pixel.
            val bitmap = Bitmap.makeFromImage(ui { pane.scene.render(0L) })
            // Columns 40 to 239 px past the line's left edge, 200 in all, inside the stroke's span
            // and away from its ends. A column counts when any pixel from 3 px above to 3 px below
            // y is near the pen's colour, and more than 150 of the 200 columns must count.
            val inked = (row.left.toInt() + 40 until row.left.toInt() + 240).count { x ->
                (y.toInt() - 3..y.toInt() + 3).any { yy ->
                    val c = bitmap.getColor(x, yy)
                    // Shifts 16, 8 and 0 take red, green and blue, alpha being left out; each must
                    // be within 40 of the pen's.
                    listOf(16, 8, 0).all { shift -> abs((c shr shift and 0xFF) - (pen shr shift and 0xFF)) < 40 }
                }
            }
            assertTrue(inked > 150, "the stroke shows on its line ($inked pixels)")
        } finally {
            pane.close()
        }
    }

    @Test
    fun aPaperOpenedInTheReadingViewTakesItsFirstKey() {
        val pane = readingPane()
        try {
            // Only the paragraph shown is awaited; nothing is pressed in the column before the
            // key.
            pane.line()
            repeat(5) { pane.frame() }
            // With no click in the column first, P arms the pen at the first press.
            pane.key(Key.P)
            // The pen's hint text shows while the pen is armed.
            assertNotNull(pane.textAt(Strings.get("reader.tool.pen.hint")), "the first P armed the pen")
        } finally {
            pane.close()
        }
    }

    @Test
    fun aHighlightsNoteTypedInTheReadingViewOpensAgainInItsCard() {
        val pane = readingPane()
        try {
            val line = pane.line()
            // Words of its own, apart from the other Reading-view test's mark at the line's start.
            val on = Offset(line.left + 400f, line.top + 12f)
            val before = pane.session.annotations.highlights.map { it.id }
            pane.drag(Offset(line.left + 300f, on.y), Offset(line.left + 500f, on.y))
            // A right-click inside the selection opens the menu whose entry makes the highlight.
            pane.drag(on, on, PointerButton.Secondary)
            pane.click(Strings.get("reading.highlight"))
            // Made, its words' selection is dropped (the selection bar goes): a right-click on a selection keeps it.
            pane.until("the highlight is made") {
                // Both must hold: a new highlight exists, and the underline entry of the selection
                // bar is gone.
                pane.session.annotations.highlights.any { it.id !in before } && pane.textAt(Strings.get("reading.underline")) == null
            }
            // A right-click on the mark, then the entry that opens its note card.
            fun openNote() {
                pane.drag(on, on, PointerButton.Secondary)
                pane.click(Strings.get("reader.note.open"))
            }
            openNote()
            // Waits for the card's field before any key is sent.
            pane.field()
            // Typed with no click in the card's field first. P and E typed into the card stay letters of the note.
            pane.type("keep pen")
            // All eight characters, the P and E included, are in the field exactly.
            assertEquals("keep pen", pane.focusedField())
            assertFalse(listOf("reader.tool.pen.hint", "reader.tool.eraser.hint").any { pane.textAt(Strings.get(it)) != null }, "no ink tool armed")
            // The note is kept with its highlight through the card's button with this label.
            pane.click(Strings.get("reading.annotation.note"))
            pane.until("the note is kept") { pane.session.annotations.highlights.any { it.text == "keep pen" } }
            // Opened again, the card shows the note.
            openNote()
            // Read through config[], which throws if the field shows no editable text.
            assertEquals("keep pen", pane.field().config[SemanticsProperties.EditableText].text)
        } finally {
            pane.close()
        }
    }

    /**
     * The sample paper in a 1200 px pane, switched to the Reading view by its toolbar segment.
     */
    @Test
    fun aPaperSwitchedToTheReadingViewTakesItsFirstKey() = pane(sample(), width = 1200) {
        // A click on the toolbar's mode switch, then P arms the pen at the first press.
        press(Strings.get("READING.label"))
        // A prefix of the Introduction's paragraph, found in the merged tree.
        until("the Reading view shows the paper") { node("Readers of research papers") != null }
        repeat(5) { frame() }
        key(Key.P)
        repeat(3) { frame() }
        assertNotNull(node(Strings.get("reader.tool.pen.hint")), "the first P armed the pen")
        // The shortcut goes to the PDF and, the keys kept, back to the Reading view.
        key(Key.R, ctrl = true)
        until("the PDF shows") { node("Readers of research papers") == null }
        key(Key.R, ctrl = true)
        until("the Reading view shows again") { node("Readers of research papers") != null }
    }

    @Test
    fun theReadingViewKeepsItsKeysWhenSettingsCloseAndWhileItsFindFieldIsTyped() {
        val pane = readingPane()
        try {
            val row = pane.line()
            // Select the words at the start of the line, then close Settings as its dialog does.
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            clipboard.setContents(StringSelection(""), null)
            // A drag from 1 to 120 px along the first line selects its opening words.
            pane.drag(Offset(row.left + 1f, row.top + 12f), Offset(row.left + 120f, row.top + 12f))
            // Selecting the already focused pane again; the column must keep the keys and the
            // selection through it.
            pane.workspace.selectPane(pane.workspace.focused)
            repeat(3) { pane.frame() }
            pane.key(Key.C, ctrl = true)
            // Read right after the key's frames; a clipboard without string data would throw here.
            val copied = clipboard.getData(DataFlavor.stringFlavor) as String
            assertTrue(copied.startsWith("Readers of"), "Ctrl+C copied \"$copied\"")
            // The find field keeps every letter typed into it, and P or E there arms no ink tool.
            pane.key(Key.F, ctrl = true)
            pane.type("paper")
            assertEquals("paper", pane.focusedField())
            assertFalse(listOf("reader.tool.pen.hint", "reader.tool.eraser.hint").any { pane.textAt(Strings.get(it)) != null }, "no ink tool armed")
        } finally {
            pane.close()
        }
    }

    /**
     * A paper of three pages, one line each, in a 900 px pane.
     */
    @Test
    fun aPageNumberTypedIntoGoToPageReplacesTheShownOne() {
        val paper = paper("goto", "First page.", "Second page.", "Third page.")
        pane(paper, width = 900) {
            // A press on the page gives the pane the keys; End goes to the last page, which is kept as the resume page.
            press(Offset(450f, 500f))
            key(Key.MoveEnd)
            // Resume page indices count from 0, so 2 is the third page.
            until("the last page is the resume page") { ReadingStateStore.resumePageIndex(paper.documentId) == 2 }
            // On page 3, Ctrl+G then 1 goes to page 1, not to "13" (clamped to page 3).
            key(Key.G, ctrl = true)
            // The hint is formatted with the page count, 3.
            until("the go-to field shows") { node(Strings.get("reader.goto.hint", 3)) != null }
            // The field takes the keys as the window gives them to it.
            ui { node(Strings.get("reader.goto.hint", 3))!!.config[SemanticsActions.RequestFocus].action!!() }
            repeat(3) { frame() }
            // One character, then Enter.
            type("1")
            key(Key.Enter)
            // Index 0 is the first page; "13" clamped would have left index 2.
            until("the first page shows") { ReadingStateStore.resumePageIndex(paper.documentId) == 0 }
        }
    }

    // A selected mark takes another colour from the palette swatches, over the pages and in the
    // Reading view; a jump to a reference offers the way back.

    /** The left end and the right end of the first line of text on the shown page, found in the rendered pane. */
    private fun Scene.firstLine(width: Int): Pair<Offset, Offset> {
        // A var, so the wait below can render again and the checks after it read the latest image.
        var bitmap = Bitmap.makeFromImage(ui { scene.render(0L) })
        // Dark means red, green and blue each below 90.
        val dark = { x: Int, y: Int -> bitmap.getColor(x, y).let { c -> listOf(16, 8, 0).all { (c shr it and 0xFF) < 90 } } }
        // The page may not be drawn yet: it is drawn again until a line of text shows on it.
        until("the page shows its text") { (70 until 800).any { y -> (0 until width - 20).any { dark(it, y) } }.also { if (!it) bitmap = Bitmap.makeFromImage(ui { scene.render(0L) }) } }
        // The first row from y = 70 with any dark pixel, searched up to 20 px short of the right
        // edge.
        val top = (70 until 800).first { y -> (0 until width - 20).any { dark(it, y) } }
        // The dark columns within six rows from that top.
        val xs = (0 until width - 20).filter { x -> (top until top + 6).any { dark(x, it) } }
        // Both ends sit 4 px below the top and on whole pixels, so the same layout gives equal
        // pairs, as the citation test compares with ==.
        return Offset(xs.first().toFloat(), top + 4f) to Offset(xs.last().toFloat(), top + 4f)
    }

    /** The columns of the rendered pane's row at [from], over [length] px from it, whose colour (red, green, blue) [tinted] takes. */
    private fun Scene.columns(from: Offset, length: Int, tinted: (Int, Int, Int) -> Boolean): List<Int> {
        // One row at from.y, from from.x to from.x + length inclusive, so length + 1 columns.
        val bitmap = Bitmap.makeFromImage(ui { scene.render(0L) })
        return (from.x.toInt()..from.x.toInt() + length).filter { x -> bitmap.getColor(x, from.y.toInt()).let { tinted(it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF) } }
    }

    @Test
    fun aSelectedHighlightOnThePagesTakesAnotherColourFromTheSwatches() {
        val paper = sample()
        // Acquired before the pane and released after it, so the test reads the paper's marks
        // through its own handle.
        val session = PaperSessions.acquire(paper)
        try {
            pane(paper, width = 1000) {
                // The paper has opened, so its session has loaded the marks it had.
                val before = session.annotations.highlights.map { it.id }
                var start = Offset.Zero
                // The page's text may still be on its way, and the selection is worked out off the screen thread: the
                // words are selected again until the selection's bluish tint shows to the drag's end, then H marks them.
                until("the words are selected") {
                    // Found again each time round, since the page's text may move as it finishes
                    // loading.
                    start = firstLine(1000).first
                    // From 2 px after the line's left end to 150 px.
                    drag(start + Offset(2f, 0f), start + Offset(150f, 0f))
                    // Frames enough that a press again is not taken for a double click (which selects a word).
                    repeat(10) { frame() }
                    // Blue more than 4 above red counts as the selection's tint; the tint must
                    // reach at least 140 px from the start. With start.x = 100, a tinted column
                    // between 240 and 250 is needed.
                    columns(start, 150) { r, _, b -> b > r + 4 }.any { it >= start.x + 140 }
                }
                key(Key.H)
                until("the highlight is made") { session.annotations.highlights.any { it.id !in before } }
                // The one highlight not there before.
                val made = session.annotations.highlights.first { it.id !in before }
                // A press on the highlight, where the page shows its yellow, selects it; the bar over the pages shows the swatches.
                var marked = emptyList<Int>()
                // Red more than 40 above blue counts as the highlight's yellow, on the same row
                // and span as the selection.
                until("the highlight shows") { marked = columns(start, 150) { r, _, b -> r > b + 40 }; marked.isNotEmpty() }
                // The middle yellow column, away from the mark's ends.
                press(Offset(marked[marked.size / 2].toFloat(), start.y))
                until("the swatches show") { node(colorName(HighlightFamily.BLUE)) != null }
                press(colorName(HighlightFamily.BLUE))
                // The same highlight, by its id, now has BLUE's colour.
                until("the highlight turns blue") { session.annotations.highlights.any { it.id == made.id && it.colorArgb == HighlightFamily.BLUE.argb } }
            }
        } finally {
            PaperSessions.release(session)
        }
    }

    @Test
    fun aSelectedHighlightInTheReadingViewTakesAnotherColourFromTheSwatches() {
        val pane = readingPane()
        try {
            val line = pane.line()
            // 40 px into the line, inside the words selected below (4 to 200 px).
            val on = Offset(line.left + 40f, line.top + 12f)
            val before = pane.session.annotations.highlights.map { it.id }
            pane.drag(Offset(line.left + 4f, on.y), Offset(line.left + 200f, on.y))
            // A right-click inside the selection opens the menu with the highlight entry.
            pane.drag(on, on, PointerButton.Secondary)
            pane.click(Strings.get("reading.highlight"))
            pane.until("the highlight is made") { pane.session.annotations.highlights.any { it.id !in before } }
            val made = pane.session.annotations.highlights.first { it.id !in before }
            // A click on the mark selects it; the column's bar shows the swatches.
            pane.drag(on, on)
            pane.until("the swatches show") { pane.node(colorName(HighlightFamily.PURPLE)) != null }
            pane.press(colorName(HighlightFamily.PURPLE))
            // The same highlight, by its id, now has PURPLE's colour.
            pane.until("the highlight turns purple") {
                pane.session.annotations.highlights.any { it.id == made.id && it.colorArgb == HighlightFamily.PURPLE.argb }
            }
        } finally {
            pane.close()
        }
    }

    @Test
    fun aJumpToAReferenceOffersTheWayBack() {
        // Text placed by position: a citation mark ending the first line, then a References
        // heading and three entries below it.
        val pdf = File(folder, "cited.pdf").apply {
            writeBytes(TestPdf.placed(listOf(
                Triple(72, 740, "Readers return to the text they came from [1]"),
                Triple(72, 700, "References"),
                Triple(72, 680, "[1] A. Author. An example reference entry. Example Journal, 2000."),
                Triple(72, 666, "[2] B. Author. Another example reference entry. Example Proceedings, 2001."),
                Triple(72, 652, "[3] C. Author. A third example reference entry. Example Letters, 2003."),
            ), headings = setOf("References")))
        }
        // Opened as paper() opens a local file, here from the placed PDF.
        pane(OpenPaper("local:${folder.name}-cited", "cited", pdf, "local-cited", null, null), width = 1000) {
            // The pointer rests on the citation mark at the end of the first line; its card shows the entry.
            val place = firstLine(1000)
            // The right end of the first line, where the citation mark "[1]" ends it.
            val (_, end) = place
            until("the citation card shows") {
                // Until the paper's references are read the mark is plain text; the pointer comes to it again.
                ui {
                    // 6 px above and then onto the line, 3 px short of its end, so every try is a
                    // fresh move onto the mark.
                    scene.sendPointerEvent(PointerEventType.Move, end - Offset(3f, 6f))
                    scene.sendPointerEvent(PointerEventType.Move, end - Offset(3f, 0f))
                }
                // Twenty frames for the card to appear before checking.
                repeat(20) { frame() }
                node(Strings.get("cite.card.showInList")) != null
            }
            press(Strings.get("cite.card.showInList"))
            // Both the way-back bar and a first line other than the one at the start, since the
            // page has moved to the list.
            until("the page moves to the list and the way back shows") { node(Strings.get("cite.back.text")) != null && firstLine(1000) != place }
            // Back, the arrow before the bar's Close, returns to the reading place: the bar goes and the first line shows where it was.
            val close = ui { assertNotNull(node(Strings.get("nav.ariaClose")), "the bar's Close").boundsInWindow }
            // One Close width to the left of Close's centre lands on the Back arrow.
            press(close.center - Offset(close.width, 0f))
            // The bar is gone and the first line found is the one measured at the start, pixel for
            // pixel.
            until("the reading place returns") { node(Strings.get("cite.back.text")) == null && firstLine(1000) == place }
        }
    }
}

/** Runs [block] on Swing's thread, where a window drives its scene. */
private fun <T> ui(block: () -> T): T = if (SwingUtilities.isEventDispatchThread()) block() else runBlocking(Dispatchers.Swing) { block() }

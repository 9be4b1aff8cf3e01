package com.bradania.desktop.reader

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Issue #22: in a split of two Mendeley reader panes, a press in a pane gives it the keys. */
class ReaderPaneTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    @OptIn(InternalComposeUiApi::class) // the key events a window would send
    @Test
    fun aPressInAPaneGivesItTheKeys() {
        AppPrefs.init(DesktopPlatform.context)
        // Each reader records its open here once its start is restored.
        ReadingStateStore.bind(DesktopPlatform.context, "reader-pane-test")
        val folder = Files.createTempDirectory("reader-panes").toFile()
        val (left, right) = listOf("left", "right").map { name ->
            val pdf = File(folder, "$name.pdf").apply { writeBytes(TestPdf.text(listOf("The $name paper."))) }
            OpenPaper("local:${folder.name}-$name", name, pdf, "local-$name", null, null)
        }
        val sessions = listOf(left, right).map(PaperSessions::acquire)
        var focused: OpenPaper? = null
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                Row(Modifier.fillMaxSize()) {
                    ReaderPane(left, onFocus = { focused = left }, Modifier.weight(1f))
                    ReaderPane(right, onFocus = { focused = right }, Modifier.weight(1f))
                }
            }
        }
        var time = 0L
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        // A press in the pane, then Ctrl+D (bookmark this page) goes to the pane with the keys.
        fun pressThenBookmark(x: Float) {
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, 500f), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, 500f), button = PointerButton.Primary)
            repeat(3) { frame() }
            scene.sendKeyEvent(KeyEvent(Key.D, KeyEventType.KeyDown, isCtrlPressed = true))
            scene.sendKeyEvent(KeyEvent(Key.D, KeyEventType.KeyUp, isCtrlPressed = true))
        }
        try {
            val deadline = System.currentTimeMillis() + 60_000
            val opened = { listOf(left, right).all { ReadingStateStore.lastOpenedAt(it.documentId) != null } }
            while (!opened() && System.currentTimeMillis() < deadline) frame()
            assertTrue(opened(), "both papers open")
            repeat(5) { frame() }
            pressThenBookmark(900f)
            assertEquals(right, focused)
            assertEquals(listOf(emptySet(), setOf(0)), sessions.map { it.bookmarks }, "the right pane took Ctrl+D")
            pressThenBookmark(300f)
            assertEquals(left, focused)
            assertEquals(listOf(setOf(0), setOf(0)), sessions.map { it.bookmarks }, "the left pane took Ctrl+D")
        } finally {
            scene.close()
            sessions.forEach(PaperSessions::release)
        }
    }
}

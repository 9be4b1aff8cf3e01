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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Issue #22: the Zotero reader pane, composed as the workspace shows it. */
class ReaderPaneTest {

    @Test
    fun aNarrowPaneLeavesNoRoomForTheReadingSplit() {
        AppPrefs.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = ReaderState(OpenPaper("local:p", "Paper", File("paper.pdf"), "local-p", null, null), scope)
        var width by mutableStateOf(ReadingSplitRule.MIN_WIDTH - 60f)
        val scene = ImageComposeScene(1000, 600, Density(1f)) {
            BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}, Modifier.width(width.dp).fillMaxHeight()) }
        }
        var time = 0L
        fun frames() = repeat(3) { scene.render(time).close(); time += 16_000_000L }
        try {
            frames()
            assertFalse(state.readingSplitRoom, "no room below ${ReadingSplitRule.MIN_WIDTH} dp")
            width = ReadingSplitRule.MIN_WIDTH + 60f
            frames()
            assertTrue(state.readingSplitRoom, "room again once the pane is wide")
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @OptIn(InternalComposeUiApi::class) // the key events a window would send
    @Test
    fun aPressInTheLeftPaneGivesItTheKeys() {
        AppPrefs.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("reader-panes").toFile()
        val (left, right) = listOf("left", "right").map { name ->
            val pdf = File(folder, "$name.pdf")
            pdf.outputStream().use { out -> javaClass.classLoader.getResourceAsStream("sample/bert-v1.pdf")!!.use { it.copyTo(out) } }
            ReaderState(OpenPaper("local:$name", name, pdf, "local-$name", null, null), scope)
        }
        var focused = right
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
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        try {
            runBlocking { left.open(); right.open() }
            until("both papers open") { left.positionSettled && right.positionSettled }
            right.requestFocus()
            repeat(5) { frame() }
            scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 500f), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, Offset(300f, 500f), button = PointerButton.Primary)
            assertEquals(left, focused)
            frame()
            scene.sendKeyEvent(KeyEvent(Key.MoveEnd, KeyEventType.KeyDown))
            scene.sendKeyEvent(KeyEvent(Key.MoveEnd, KeyEventType.KeyUp))
            until("End moves the pressed pane to its last page") { left.currentPage == left.pageCount - 1 }
            assertEquals(0, right.currentPage)
        } finally {
            scene.close()
            left.close()
            right.close()
            scope.cancel()
        }
    }
}

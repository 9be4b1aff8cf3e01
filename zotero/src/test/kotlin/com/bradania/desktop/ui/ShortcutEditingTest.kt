/*
 * Drives the Settings dialog's shortcuts category in an off-screen scene, sending mouse and key
 * events straight to the scene and rendering three frames after each. The key map in AppPrefs is
 * the shared state: it starts from KeyMap.factory, each step checks what chordsOf returns once the
 * recorder has finished, and the finally restores the factory map. The steps depend on their
 * order, since each starts from the map the one before it left.
 */
package com.bradania.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.keys.Chord
import com.bradania.desktop.keys.KeyAction
import com.bradania.desktop.keys.KeyMap
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.session.AppSession
import com.bradania.zotero.ui.AppPrefs
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Zotero Settings › Shortcuts records a key through ShortcutRecorder, as its rules say. */
class ShortcutEditingTest {
    /**
     * Set per instance before any test reaches DesktopPlatform.context, and only when no data
     * directory was already given.
     */
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    @OptIn(InternalComposeUiApi::class) // the key events a window would send
    @Test
    fun escapeCancelsBackspaceClearsATakenChordAsksAndAReservedOneIsRefused() {
        AppPrefs.init(DesktopPlatform.context)
        // Starting from the factory map lets the first check compare the whole map with it.
        AppPrefs.updateKeyMap(KeyMap.factory)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // No coroutine context is passed, so the scene is rendered and fed events on the test
        // thread.
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                SettingsDialog(AppSession(scope), onDismiss = {}, onAuthChanged = {}, initialCategory = SettingsCategory.SHORTCUTS)
            }
        }
        var time = 0L
        // Each frame advances the scene clock by 16 ms, counted in nanoseconds.
        fun frames() = repeat(3) { scene.render(time).close(); time += 16_000_000L }
        // Collects every semantics node level by level; generateSequence stops at the first level
        // with no children.
        fun nodes(): List<SemanticsNode> =
            scene.semanticsOwners.flatMap { generateSequence(listOf(it.rootSemanticsNode)) { l -> l.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
        fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // "Change" on the row of "Open file", pressed as a mouse would.
        fun change() {
            // The row is the node whose whole text is exactly "Open file".
            val row = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("Open file") }.boundsInWindow
            // Of all the Change buttons, the one whose center lies between the row's top and
            // bottom belongs to that row.
            val button = nodes().first {
                it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("Change") && it.boundsInWindow.center.y in row.top..row.bottom
            }.boundsInWindow.center
            // A press and a release at the same point make one click.
            scene.sendPointerEvent(PointerEventType.Press, button, button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, button, button = PointerButton.Primary)
            frames()
            assertTrue("Press the new keys…" in texts(), "the row records")
        }
        fun press(key: Key, ctrl: Boolean = false) {
            // KeyDown and KeyUp carry the same Ctrl flag, so the chord is seen with its modifier.
            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl))
            scene.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp, isCtrlPressed = ctrl))
            frames()
        }
        // The two chords the map is compared with; Ctrl+O is the factory chord of OPEN_FILE, as
        // the check after Ctrl+B shows.
        val ctrlO = Chord.key(Key.O, ctrl = true)
        val ctrlB = Chord.key(Key.B, ctrl = true)
        try {
            frames()
            change()
            press(Key.Escape)
            // Compared with the whole factory map, so Escape changed no action at all.
            assertEquals(KeyMap.factory, AppPrefs.keyMap, "Escape gives up")

            // Ctrl+B shows Library's hold on it and is not taken until Enter.
            change()
            press(Key.B, ctrl = true)
            assertTrue("Held by Show or hide the library: Enter takes them over" in texts(), "the problem shows")
            assertEquals(listOf(ctrlO), AppPrefs.keyMap.chordsOf(KeyAction.OPEN_FILE))
            press(Key.Enter)
            // Enter replaces Ctrl+O instead of adding to it, and takes Ctrl+B from TOGGLE_LIBRARY,
            // leaving that action none.
            assertEquals(listOf(ctrlB), AppPrefs.keyMap.chordsOf(KeyAction.OPEN_FILE))
            assertEquals(emptyList(), AppPrefs.keyMap.chordsOf(KeyAction.TOGGLE_LIBRARY))

            // A plain letter is reserved for the tools: refused, the recorder stays open.
            change()
            press(Key.Q)
            assertTrue("Reserved: press other keys" in texts())
            // Escape closes the recorder that stayed open; OPEN_FILE keeps Ctrl+B.
            press(Key.Escape)
            assertEquals(listOf(ctrlB), AppPrefs.keyMap.chordsOf(KeyAction.OPEN_FILE))

            change()
            press(Key.Backspace)
            assertEquals(emptyList(), AppPrefs.keyMap.chordsOf(KeyAction.OPEN_FILE), "Backspace clears")
        } finally {
            // Restores the factory map even after a failure, since AppPrefs outlives the test.
            AppPrefs.updateKeyMap(KeyMap.factory)
            scene.close()
            scope.cancel()
        }
    }
}

package com.bradania.desktop.ui

import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Issue #36: the main view says when a notes link names a paper that is nowhere, until dismissed. */
class MainScreenTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    @Test
    fun aNotesLinkToAMissingPaperIsShownUntilDismissed() {
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                MainScreen(
                    session = remember { AppSession(scope, openBrowser = {}) },
                    library = null,
                    workspace = workspace,
                    searchFocus = remember { FocusRequester() },
                    onSettings = {},
                    paneContent = { _, _, _ -> },
                    shelf = remember { LocalShelf(context) },
                    onShortcuts = {},
                    libraryPanel = remember { LibraryPanelState() },
                )
            }
        }
        var time = 0L
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
        fun text(label: String) = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        val missing = Strings.get("workspace.notice.sourceMissing")
        try {
            frame()
            // What the app does with a link handed to it (BradaniaApp, from NotesLinkInbox).
            workspace.openNotesLink(assertNotNull(NotesLink.place("bradania-mendeley://open?doc=local:nowhere&page=2")))
            until("the main view says the linked paper is missing") { text(missing) != null }
            val dismiss = assertNotNull(text(Strings.get("action.dismiss"))).boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, dismiss, button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, dismiss, button = PointerButton.Primary)
            until("Dismiss takes the notice away") { text(missing) == null }
        } finally {
            scene.close()
            scope.cancel()
        }
    }
}

/*
 * Renders MainScreen offscreen in an ImageComposeScene and checks that two workspace notices
 * appear and then vanish when their Dismiss button is clicked. mainView builds the scene and steps
 * frames on a synthetic 16 ms clock. It walks the semantics tree to find text and hands the test
 * three helpers: find a label, wait for a condition, and click Dismiss. It closes the scene and
 * cancels the scope afterwards. One test opens a notes link to a paper that exists nowhere. The
 * other opens a saved web page through a converter that finds no headless browser but whose
 * browser accepts the page.
 */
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
import com.bradania.desktop.websnapshot.HeadlessBrowserConverter
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.export.NotesLink
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The main view says when a notes link names a paper that is nowhere, until dismissed,
 * and when a web page that could not be made into a snapshot went to the browser, until dismissed.
 */
class MainScreenTest {
    init {
        // Set only when no data directory is configured yet, so tests in one JVM share it.
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /** The main view over [workspace]; [block] finds a notice by its text and dismisses it. */
    private fun mainView(workspace: Workspace, scope: CoroutineScope, block: (text: (String) -> SemanticsNode?, until: (String, () -> Boolean) -> Unit, dismiss: () -> Unit) -> Unit) {
        val context = DesktopPlatform.context
        // A fixed 1200 by 800 scene at density 1, so the values from boundsInWindow can be used
        // directly as pointer positions.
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
        // Each frame moves the scene clock forward by 16,000,000 ns (16 ms). It then sleeps 10 ms
        // so coroutines on Dispatchers.Default can post updates between frames.
        var time = 0L
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        // Walks every owner level by level: each step replaces the list with all children, ifEmpty
        // { null } ends the sequence after the deepest level, and flatten joins the levels.
        fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
        // Returns the first node with a Text entry equal to label, or null when none is shown.
        fun text(label: String) = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Renders frames until done holds or 30 seconds pass, then asserts done with what as the
        // message.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        try {
            // One frame first, so the semantics tree exists before block searches it.
            frame()
            block(::text, ::until) {
                // Clicks the centre of the node showing the dismiss label; fails if no such node
                // is on screen. Both press and release are sent so the click registers.
                val dismiss = assertNotNull(text(Strings.get("action.dismiss"))).boundsInWindow.center
                scene.sendPointerEvent(PointerEventType.Press, dismiss, button = PointerButton.Primary)
                scene.sendPointerEvent(PointerEventType.Release, dismiss, button = PointerButton.Primary)
            }
        } finally {
            // The scene and scope are released even if an assertion inside block fails.
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun aNotesLinkToAMissingPaperIsShownUntilDismissed() {
        // Preferences and accounts are initialised before the scene is built, because MainScreen's
        // state reads them.
        AppPrefs.init(DesktopPlatform.context)
        AccountStore.init(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val missing = Strings.get("workspace.notice.sourceMissing")
        mainView(workspace, scope) { text, until, dismiss ->
            // What the app does with a link handed to it (BradaniaApp, from NotesLinkInbox).
            workspace.openNotesLink(assertNotNull(NotesLink.place("bradania-mendeley://open?doc=local:nowhere&page=2")))
            // The notice appears asynchronously, so frames are rendered until it shows.
            until("the main view says the linked paper is missing") { text(missing) != null }
            dismiss()
            until("Dismiss takes the notice away") { text(missing) == null }
        }
    }

    @Test
    fun aWebPageThatWentToTheBrowserIsShownUntilDismissed() {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        BillingStore.init(context)
        // Signs in with a code from stubs.mendeley; later calls use this account.
        val client = MendeleyClient(context).also { runBlocking { it.exchangeCode(stubs.mendeley.issueCode()) } }
        // The document is created, given an HTML file, and its metadata fetched back, so doc is a
        // full document that open can use.
        val id = stubs.mendeley.addDocument("A saved web page")
        runBlocking { client.uploadFile(id, "page.html", "text/html", "<html><body><p>Saved page</p></body></html>".toByteArray()) }
        val doc = runBlocking { client.updateDocumentMetadata(id, "A saved web page", null, null) }
        // The app's converter on a machine with no headless browser, and a browser that takes the page.
        val before = WebSnapshotPdf.converter
        WebSnapshotPdf.converter = HeadlessBrowserConverter(findBrowser = { null }, openInBrowser = { true })
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val notice = Strings.get("workspace.notice.webPageInBrowser")
        try {
            mainView(workspace, scope) { text, until, dismiss ->
                workspace.open(doc, null, beside = false)
                until("the main view says the page went to the browser") { text(notice) != null }
                dismiss()
                until("Dismiss takes the notice away") { text(notice) == null }
            }
        } finally {
            // Restored even if the test fails, because the converter is a shared static.
            WebSnapshotPdf.converter = before
            // Signed out again: the tests after this one start with no account.
            AccountStore.activeId?.let { AccountStore.signOut(context, it, deleteData = true) }
        }
    }
}

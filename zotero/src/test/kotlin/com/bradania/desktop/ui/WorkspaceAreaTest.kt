/*
 * Drives WorkspaceArea in a 1200 by 800 ImageComposeScene and finds controls by walking the
 * semantics tree level by level and matching Text values exactly. The first check opens a notes
 * link to a document named "nowhere", waits for the missing-source notice, clicks Close and waits
 * for the notice to go. The second saves a session with one left pane, clicks "Reopen last
 * session" and expects the saved paper in the left pane. Each check closes its scene and cancels
 * its scope, and the second also clears the saved session so later tests find none.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.NoteSource
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.desktop.workspace.PaperView
import com.bradania.desktop.workspace.SavedPane
import com.bradania.desktop.workspace.SavedWorkspace
import com.bradania.desktop.workspace.Workspace
import com.bradania.desktop.workspace.WorkspaceSession
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The workspace column says when a notes link names a paper that is nowhere, until closed. */
class WorkspaceAreaTest {

    @Test
    fun aNotesLinkToAMissingPaperIsShownUntilClosed() {
        AppPrefs.init(DesktopPlatform.context)
        // SupervisorJob keeps one failing child from cancelling the workspace's other jobs; the
        // scope is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) { WorkspaceArea(workspace, { _, _, _: Modifier -> }, Modifier.fillMaxSize()) }
        }
        var time = 0L
        // Each frame advances the scene clock 16 ms (16,000,000 ns) and sleeps 10 ms, so work on
        // Dispatchers.Default can finish between frames.
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        // Each step maps a level to all its children; ifEmpty returns null at the first childless
        // level, which ends the sequence.
        fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
        // Returns the first node whose Text entries include one equal to label, or null if none
        // does.
        fun text(label: String) = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Renders frames until done holds or 30 s pass; the final assertTrue checks done again, so
        // a timeout fails with the message what.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        val missing = Strings.get("workspace.notice.sourceMissing")
        try {
            frame()
            // What the app does with a link handed to it (BradaniaApp's notes links).
            val place = assertNotNull(NotesLink.place("${NotesLink.SCHEME}://open?doc=nowhere&page=2"))
            // With no paper under that id, the workspace can only answer with the missing notice
            // that the next line waits for.
            workspace.openSource(NoteSource.linkedFrom(place), null, null, Analytics.OpenVia.NOTES_LINK)
            until("the workspace says the linked paper is missing") { text(missing) != null }
            // The centre of Close's window bounds is the pointer position, and a press and release
            // there act as one primary click.
            val close = assertNotNull(text(Strings.get("common.close"))).boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, close, button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, close, button = PointerButton.Primary)
            until("Close takes the notice away") { text(missing) == null }
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun reopenLastSessionInTheEmptyWorkspaceBringsTheSavedPaperBack() {
        AppPrefs.init(DesktopPlatform.context)
        // The file holds only the "%PDF-1.4" header and is deleted when the JVM exits.
        val pdf = File.createTempFile("session", ".pdf").apply { writeText("%PDF-1.4"); deleteOnExit() }
        val paper = OpenPaper("saved-doc", "Saved paper", pdf, "saved-file", null, null)
        // The session the workspace saved last time.
        WorkspaceSession.save(
            DesktopPlatform.context,
            SavedWorkspace(listOf(SavedPane(Workspace.Side.LEFT, paper, PaperView())), Workspace.Side.LEFT),
        )
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) { WorkspaceArea(workspace, { _, _, _: Boolean -> }) }
        }
        fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
        try {
            // Only one frame at time 0 is rendered, so the button must appear on the first frame.
            scene.render(0L).close()
            val reopen = assertNotNull(
                nodes().firstOrNull { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Reopen last session" }
                },
            ).boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, reopen, button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, reopen, button = PointerButton.Primary)
            // No frame is rendered after the release, so the click itself must open the paper
            // again.
            assertEquals("saved-doc", workspace.left?.documentId, "the last session's paper is open again")
        } finally {
            scene.close()
            scope.cancel()
            // Clearing the saved session keeps later tests from seeing this paper as the last
            // session.
            WorkspaceSession.clear(DesktopPlatform.context)
        }
    }
}

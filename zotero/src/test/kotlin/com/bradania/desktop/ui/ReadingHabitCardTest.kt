/*
 * Renders the whole app in an off-screen ImageComposeScene on the Swing thread and drives it like
 * a user through the semantics tree. Each test places a paper where the app looks for it, starts a
 * reading guide on that paper, waits for the library panel to show the guide's next step, presses
 * its Open action and waits until the workspace's left pane holds the paper. Shared singletons
 * (edition override, guide store, link inbox) are set before the scene is built and reset in
 * finally. Frames are rendered with a test clock advanced 16 ms per frame.
 */
package com.bradania.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.course.DesktopCourse
import com.bradania.desktop.handoff.StudentHandoffDesktop
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.LocalShelf
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ui
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.workspace.LocalPapers
import com.bradania.desktop.workspace.Workspace
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.reading.habit.ReadingHabitStore
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The READ edition's library panel shows the reading habit (next step) and opens its paper. */
class ReadingHabitCardTest {
    /**
     * Runs for each test instance before any test body, so the data directory is set before the
     * tests reach DesktopPlatform.context; a directory already given on the command line is kept.
     */
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /** The merged semantics nodes of the scene, outermost first. */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = ui { semanticsOwners.flatMap { owner ->
        generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    } }

    /**
     * Joins all Text entries of the node with spaces; a node without text gives an empty string,
     * so comparisons never meet null.
     */
    private fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    @Test
    fun theNextStepOfAStartedGuideShowsInTheLibraryPanelAndOpensItsPaper() {
        val context = DesktopPlatform.context
        AccountStore.init(context)
        // A paper of the shelf, as the app finds it in the profile's local folder.
        val bytes = File("resources/course/cs-chatgpt-jokes/paper.pdf").readBytes() + "%guided\n".toByteArray()
        // With the extra line appended above, these bytes hash differently from the unchanged
        // file; that hash names the stored file and, as local-<sha>, the shelf's fileId.
        val sha = LocalPapers.hashOf(bytes)
        val pdf = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local/$sha.pdf").apply { parentFile.mkdirs(); writeBytes(bytes) }
        LocalPapers.remember(context, sha, "A guided paper")
        // single fails the test if the scan finds the paper zero times or several times.
        val paper = LocalShelf(context).scan().first.single { it.fileId == "local-$sha" }
        // The PDF is deleted even when the press fails, so it is not left in the profile folder.
        try {
            pressOpen(paper.fileId, paper.title)
        } finally {
            pdf.delete()
        }
    }

    /** The course paper's next step opens it at the first press, even when the panel redraws before the course PDF is fetched. */
    @Test
    fun theNextStepOfACoursePaperOpensItAtTheFirstPress() {
        // The hand-off center is made once, for the edition the program starts in: before the override.
        StudentHandoffDesktop.center
        // pressOpen sets the same override again and clears it in its finally.
        BradaniaEdition.overrideForTests = BradaniaEdition.READ
        DesktopCourse.resetForTests()
        // The first course paper; its key, local-course-<id>, is used both to start the guide and
        // for the final check on the workspace.
        val course = DesktopCourse.library.papers.first()
        // courseHeld makes the press happen while the course PDF cannot yet be fetched.
        pressOpen("local-course-${course.id}", course.meta.title, courseHeld = true)
    }

    /** Starts the guide on [paperKey] as its reader does, presses the library panel's Open once and waits for the paper. */
    private fun pressOpen(paperKey: String, title: String, courseHeld: Boolean = false) {
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        ReadingHabitStore.init(context)
        // SupervisorJob keeps one failing child, such as a held IO task, from cancelling the rest;
        // the finally cancels the whole scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The hand-off center is made once, for the edition the program starts in: before the override.
        StudentHandoffDesktop.center
        BradaniaEdition.overrideForTests = BradaniaEdition.READ
        // A fresh store file per call, so no guide from an earlier test is found.
        ReadingGuideStore.shared = ReadingGuideStore(File(Files.createTempDirectory("guide").toFile(), "guide.json"))
        AppPrefs.markOnboardingDone()
        val session = AppSession(scope)
        val workspace = Workspace(scope)
        // Made with Swing's context and driven on Swing's thread ([ui]), as a window drives its own.
        val scene = ui {
            ImageComposeScene(1200, 800, Density(1f), Dispatchers.Swing) {
                BradaniaTheme(darkTheme = false) {
                    BradaniaApp(session, workspace, FocusRequester(), false, {}, { _, _, _ -> Text("pane") })
                }
            }
        }
        // Scene time is in nanoseconds; each frame adds 16_000_000, that is 16 ms.
        var time = 0L
        // until renders a frame, advances the clock and sleeps 10 ms until done() holds or 30 s
        // pass; the final assertTrue asks done() once more, so a timeout fails with the message
        // what.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10)
            }
            assertTrue(done(), what)
        }
        try {
            // The guide is started on the paper as its reader starts it.
            ReadingGuideSession(scope, remindsByReadingPlan = true, persistent = true).apply {
                open(paperKey, false, title, null)
                show(GuideVia.MENU)
            }
            until("the library panel shows the next step") { scene.nodes().any { it.text() == Strings.get("guide.next_step.name") } }
            // The card names the paper by its title, right under its heading.
            val texts = scene.nodes().map { it.text() }
            // Nodes come outermost first, level by level, so the title must be the very next text
            // after the heading; the heading is known to be there because the wait above
            // succeeded.
            assertEquals(title, texts[texts.indexOf(Strings.get("guide.next_step.name")) + 1])
            // Only a node carrying OnClick counts, so a plain label with the same words is
            // skipped.
            val open = scene.nodes().first { it.text() == Strings.get("guide.next_step.open") && SemanticsActions.OnClick in it.config }
            if (courseHeld) {
                // Every IO thread is kept busy, so the course PDF is fetched only after the app took the link and the panel redrew.
                val held = CountDownLatch(1)
                // Dispatchers.IO by default runs at most max(64, core count) tasks at once, so
                // this many waiting coroutines fill every IO worker until the latch opens or 30 s
                // pass.
                repeat(maxOf(64, Runtime.getRuntime().availableProcessors())) { scope.launch(Dispatchers.IO) { held.await(30, TimeUnit.SECONDS) } }
                // Invoked on the Swing thread, as a real click would be.
                ui { open.config[SemanticsActions.OnClick].action?.invoke() }
                until("the app takes the link") { ReadingGuideLinkInbox.pending == null }
                // Three more frames while IO is still held, so the panel redraws before the fetch
                // can finish.
                repeat(3) { ui { scene.render(time).close() }; time += 16_000_000L }
                // Frees the held IO workers so the fetch can go ahead.
                held.countDown()
            } else {
                ui { open.config[SemanticsActions.OnClick].action?.invoke() }
            }
            // The app takes the queued link and opens the paper.
            until("the paper opens") { workspace.left?.fileId == paperKey }
        } finally {
            // The scene is closed on the Swing thread, where it was made.
            ui { scene.close() }
            ReadingGuideLinkInbox.drop()
            ReadingGuideStore.shared = null
            BradaniaEdition.overrideForTests = null
            // Cancelling the scope also ends any held IO coroutines still waiting on the latch.
            scope.cancel()
        }
    }
}

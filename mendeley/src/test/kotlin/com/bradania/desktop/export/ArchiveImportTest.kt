/*
 * Drives the reader pane's Import annotations menu with no window on screen. pane() copies a
 * sample PDF into a temporary folder and, if asked, saves one highlight beside it. It then opens a
 * ReaderState and renders ImportMenu already expanded into an ImageComposeScene. Pane advances
 * frames, reads texts from the semantics tree and clicks nodes by their label. importFrom starts a
 * background thread that answers the AWT file dialog, then clicks Import, and the outcome is read
 * from the notice in HandOffJobs.shown.
 */
package com.bradania.desktop.export

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.TextField
import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Mendeley reader pane's Import annotations ([ImportMenu]) with a file that is not an archive, and an archive of one annotation. */
class ArchiveImportTest {
    /**
     * Runs at construction and only when the property is absent, so a data folder set earlier in
     * the same JVM is kept.
     */
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /** Picks [file] in the next file dialog, as a user would: its path typed into the name field, then Enter. */
    private fun pick(file: File) = thread(isDaemon = true) {
        // Collects every AWT TextField under a component, depth first.
        fun fields(c: Component): List<TextField> = listOfNotNull(c as? TextField) + ((c as? Container)?.components.orEmpty().flatMap(::fields))
        // A daemon thread that polls every 50 ms with no deadline. Because it is a daemon, it
        // cannot hold the JVM open if no dialog appears.
        while (true) {
            // The last text field of any showing window, taken as the dialog's file name field.
            val field = Window.getWindows().filter { it.isShowing }.flatMap(::fields).lastOrNull()
            if (field != null) {
                // Gives the newly shown dialog time to settle before its field is filled.
                Thread.sleep(300)
                // The text is set and Enter is dispatched on the AWT event thread, where component
                // changes belong.
                EventQueue.invokeAndWait {
                    field.text = file.path
                    field.dispatchEvent(ActionEvent(field, ActionEvent.ACTION_PERFORMED, field.text))
                }
                Thread.sleep(300)
                // The thread ends only when no FileDialog is showing. Otherwise it loops and types
                // the path again.
                if (Window.getWindows().none { it is FileDialog && it.isShowing }) return@thread
            }
            Thread.sleep(50)
        }
    }

    private class Pane(val scene: ImageComposeScene, val state: ReaderState, val jobs: HandOffJobs, val dir: File) {
        var time = 0L
        /**
         * Each frame moves the scene clock on by 16 ms, in nanoseconds, and sleeps 10 ms so
         * background coroutines can run. The rendered image is closed at once.
         */
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        /**
         * Walks every semantics owner level by level. generateSequence stops at the first empty
         * level.
         */
        fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }
        /**
         * One entry per node, empty for nodes with no text. A node's text parts are joined with
         * spaces.
         */
        fun texts() = nodes().map { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty() }
        /**
         * Renders frames for up to 30 s until done holds, then asserts it with what as the failure
         * message.
         */
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) frame()
            assertTrue(done(), what)
        }
        /**
         * The first node whose joined text equals label exactly and that carries OnClick. first()
         * throws if no such node exists.
         */
        fun click(label: String) = nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } == label && SemanticsActions.OnClick in node.config
        }.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** A local paper, with one highlight saved beside it when [highlights], open in a reader with the pane's import menu. */
    private fun pane(highlights: Boolean, block: Pane.(importFrom: (File) -> Unit) -> Unit) {
        // AWT's own file dialog, which a test can answer.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        AppPrefs.init(DesktopPlatform.context)
        // SupervisorJob stops one failed child from cancelling the reader's other work. The scope
        // is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val dir = Files.createTempDirectory("archive-import").toFile()
        val pdf = File(dir, "paper.pdf")
        javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
        val sidecar = AnnotationSidecarStore(pdf)
        // One page-1 highlight is saved to the sidecar before the reader opens, so an archive
        // written from this paper holds exactly one annotation.
        if (highlights) runBlocking {
            sidecar.save(sidecar.addAnnotation(sidecar.load(), "highlight", listOf(AnnotationPosition(10.0, 10.0, 200.0, 30.0, 1)), "Readers move", "me"))
        }
        // The paper's ids come from the temporary folder's name, so every run has a paper of its
        // own.
        val state = ReaderState(OpenPaper("local:${dir.name}", "Archive paper", pdf, "local-${dir.name}", null, null), scope)
        val jobs = HandOffJobs(scope)
        val scene = ImageComposeScene(1000, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                // The menu as the toolbar's button opens it.
                ImportMenu(state, PaperExport(state), jobs, initiallyExpanded = true)
            }
        }
        try {
            // open() completes before any frame. The annotations document loads afterwards and is
            // awaited by the first until.
            runBlocking { state.open() }
            Pane(scene, state, jobs, dir).apply {
                until("the paper's annotations are open") { state.annotations.doc != null }
                // pick runs before the click because the click opens a modal dialog, and the test
                // thread stays blocked until the thread answers it.
                block { file ->
                    until("the menu offers the import") { Strings.get("export.import") in texts() }
                    pick(file)
                    click(Strings.get("export.import"))
                }
            }
        } finally {
            // The scene is closed before the state and the scope it renders from.
            scene.close()
            state.close()
            scope.cancel()
        }
    }

    @Test
    fun aFileThatIsNotAnArchiveIsAnswered() = pane(highlights = false) { importFrom ->
        importFrom(File(dir, "notes.json").apply { writeText("""{"notes": []}""") })
        // A null shown makes this comparison false, so the wait lasts until a finished notice
        // appears.
        until("the import answers") { jobs.shown?.busy == false }
        // Rejecting the file leaves the bad-file text as an error notice.
        assertEquals(HandOffNotice(Strings.get("export.import.bad"), isError = true), jobs.shown)
    }

    @Test
    fun anArchiveOfOneAnnotationSaysSoInTheSingular() = pane(highlights = true) { importFrom ->
        importFrom(assertNotNull(runBlocking { PaperExport(state).writeArchive(File(dir, "paper-archive.json")) }))
        until("the import dialog opens") { texts().any { it.startsWith("Archive paper:") } }
        // One annotation gives the singular form, and since no ink was saved, the without-ink text
        // follows.
        assertEquals("Archive paper: 1 annotation, " + Strings.get("export.import.withoutInk"), texts().first { it.startsWith("Archive paper:") })
        click(Strings.get("export.confirm"))
        until("the import is done") { jobs.shown?.busy == false }
        // Confirming ends in a finished notice that also uses the singular.
        assertEquals("Imported 1 annotation.", jobs.shown?.text)
    }
}

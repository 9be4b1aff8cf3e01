/*
 * Exercises the reader's ImportMenu end to end with a real AWT file dialog answered from a
 * background thread. A ReaderState opens a sample PDF. Each import rebuilds the menu by bumping
 * its key, starts pick, and clicks the Import item through its semantics action, so that pick
 * types the path into the dialog. A plain JSON file is expected to leave an error notice in
 * HandOffJobs. An archive written by PaperExport from the ink-free paper is expected to open the
 * import dialog with the without-ink summary. The scene, the reader state and the scope are closed
 * in finally.
 */
package com.bradania.desktop.export

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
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
import com.bradania.stubs.StandIns
import com.bradania.zotero.ui.AppPrefs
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

/** The reader pane's Import annotations ([ImportMenu]) with a file that is not an archive, and with an archive. */
class ArchiveImportTest {
    /** Picks [file] in the next file dialog, as a user would: its path typed into the name field, then Enter. */
    private fun pick(file: File) = thread(isDaemon = true) {
        // Walks the AWT component tree depth-first and keeps every TextField, so the name field is
        // found at any depth of nesting.
        fun fields(c: Component): List<TextField> = listOfNotNull(c as? TextField) + ((c as? Container)?.components.orEmpty().flatMap(::fields))
        while (true) {
            // pick starts before the click, so this loop polls until a showing window holds a
            // field; the last one found is taken as the name field.
            val field = Window.getWindows().filter { it.isShowing }.flatMap(::fields).lastOrNull()
            if (field != null) {
                // Typed once the dialog has settled; again until the dialog has taken it and closed.
                Thread.sleep(300)
                // The text is set and the action sent on the event dispatch thread, where AWT
                // expects component changes, and invokeAndWait holds this thread until both are
                // done.
                EventQueue.invokeAndWait {
                    field.text = file.path
                    field.dispatchEvent(ActionEvent(field, ActionEvent.ACTION_PERFORMED, field.text))
                }
                Thread.sleep(300)
                // The thread ends only once no FileDialog is showing; otherwise it waits 50 ms and
                // types the path again.
                if (Window.getWindows().none { it is FileDialog && it.isShowing }) return@thread
            }
            Thread.sleep(50)
        }
    }

    /** The merged semantics nodes of the scene, outermost first. */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { owner ->
        generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }

    /**
     * Nodes without a Text property give an empty string, so the comparisons below never meet
     * null.
     */
    private fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    @Test
    fun aFileThatIsNotAnArchiveIsAnsweredAndAnInklessArchiveHasNoHandwriting() {
        // AWT's own file dialog, which a test can answer.
        System.setProperty("sun.awt.disableGtkFileDialogs", "true")
        // The reader's look-ups point at the stand-ins before its first reader is made.
        StandIns.shared().applyProperties()
        AppPrefs.init(DesktopPlatform.context)
        // SupervisorJob keeps one failed child from cancelling the reader's other work; the whole
        // scope is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val dir = Files.createTempDirectory("archive-import").toFile()
        val pdf = File(dir, "paper.pdf")
        javaClass.getResourceAsStream("/sample/bert-v1.pdf")!!.use { pdf.writeBytes(it.readBytes()) }
        val state = ReaderState(OpenPaper("local:archive", "Archive paper", pdf, "local-archive", null, null), scope)
        val jobs = HandOffJobs(scope)
        // Raising this value changes the key around ImportMenu, which drops its old state so the
        // menu is built again, expanded.
        var expanded by mutableIntStateOf(0)
        val scene = ImageComposeScene(1000, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                // Each pick opens the menu afresh, as the toolbar's button does.
                key(expanded) { ImportMenu(state, PaperExport(state), jobs, initiallyExpanded = true) }
            }
        }
        var time = 0L
        // until renders a frame every 10 ms, advancing the frame clock by 16 ms each time, until
        // done holds or 30 seconds pass, then asserts done with what as the message.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                scene.render(time).close(); time += 16_000_000L; Thread.sleep(10)
            }
            assertTrue(done(), what)
        }
        fun importFrom(file: File) {
            expanded++
            repeat(2) { scene.render(time).close(); time += 16_000_000L }
            until("the menu offers the import") {
                scene.nodes().any { it.text() == Strings.get("export.import") && SemanticsActions.OnClick in it.config }
            }
            pick(file)
            // The click goes through the item's OnClick semantics action, with pick already
            // waiting for the dialog the click opens.
            scene.nodes().first { it.text() == Strings.get("export.import") && SemanticsActions.OnClick in it.config }
                .config[SemanticsActions.OnClick].action?.invoke()
        }
        try {
            // open runs to completion before the menu is used, and the next wait makes sure the
            // annotations have loaded.
            runBlocking { state.open() }
            until("the paper's annotations are open") { state.annotations.doc != null }

            // A file that is not an archive says so.
            importFrom(File(dir, "notes.json").apply { writeText("""{"notes": []}""") })
            // busy == false is also false while shown is null, so this waits for a notice whose
            // work has finished.
            until("the import answers") { jobs.shown?.busy == false }
            assertEquals(HandOffNotice(Strings.get("export.import.bad"), isError = true), jobs.shown)

            // The paper's own archive, made without a stroke of ink, asks to import without handwriting.
            val archive = assertNotNull(runBlocking { PaperExport(state).writeArchive(File(dir, "paper-archive.json")) })
            importFrom(archive)
            until("the import dialog opens") { scene.nodes().any { it.text() == Strings.get("export.import.title") } }
            val summary = scene.nodes().map { it.text() }.first { it.startsWith("Archive paper:") }
            // The message adds the ink document as text, so a failure shows what ink the archive
            // carried.
            assertTrue(summary.endsWith(Strings.get("export.import.withoutInk")), "$summary; ink: ${state.ink.doc?.let { String(it) }}")
        } finally {
            scene.close()
            state.close()
            scope.cancel()
        }
    }
}

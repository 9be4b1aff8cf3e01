package com.bradania.zotero.reader

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.library.SamplePaper
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ReaderPane
import com.bradania.desktop.reader.ReaderState
import com.bradania.desktop.reader.ui
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.stubs.StandIns
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The structure look-up (RCSB search and entries, PubChem names) against the stand-in README starts. */
class StructureLookupTest {
    @Test
    fun aPapersDepositedEntriesAndACompoundAreFound(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        // The entry is tied to the DOI 10.1000/paper.7, which is the key that deposited searches
        // by.
        stubs.structures.addEntry("1QX9", "A stand-in protein", "X-RAY DIFFRACTION", "10.1000/paper.7")
        stubs.structures.addCompound("caffeine", 2519)
        val lookup = StructureLookup(Files.createTempDirectory("structures").toFile())
        assertEquals(listOf("1QX9"), lookup.deposited("10.1000/paper.7"))
        // Asked for in lowercase, the entry comes back under its uppercase id, so ids match
        // regardless of case.
        assertEquals(StructureEntry("1QX9", "A stand-in protein", "X-RAY DIFFRACTION"), lookup.entry("1qx9"))
        // Names match regardless of case too: Caffeine finds the record added as caffeine, with id
        // 2519.
        assertEquals(2519L, lookup.compound("Caffeine"))
        assertNull(lookup.entry("9ZZZ"))
    }

    /** The merged semantics nodes of the scene, outermost first. */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = ui { semanticsOwners.flatMap { owner ->
        generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    } }

    /**
     * Joins a node's text pieces with spaces; a node without Text gives an empty string, so it
     * never equals the notice.
     */
    private fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    /** Looking up a selection that names no structure says so in the reader, until closed. */
    @Test
    fun aMissIsShownInTheReaderUntilClosed() {
        StandIns.shared().applyProperties()
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        // checkNotNull fails the test at once if the sample paper could not be installed.
        val paper = checkNotNull(runBlocking { SamplePaper.install(context) })
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val state = ReaderState(paper, scope)
        val scene = ui { ImageComposeScene(1000, 700, Density(1f), Dispatchers.Swing) {
            BradaniaTheme(darkTheme = false) { ReaderPane(state, onFocus = {}, Modifier.fillMaxSize()) }
        } }
        var time = 0L
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 60_000
            // Up to 60 s of frames, each moving the scene clock 16 ms and sleeping 10 ms so that
            // background look-ups can finish between renders.
            while (!done() && System.currentTimeMillis() < deadline) {
                ui { scene.render(time).close() }; time += 16_000_000L; Thread.sleep(10)
            }
            assertTrue(done(), what)
        }
        val notice = Strings.get("reader.structures.not_found")
        try {
            state.openStructureForSelection("procedure.", Analytics.Via.CONTEXT_MENU)
            until("the reader shows \"$notice\"") { scene.nodes().any { it.text() == notice } }
            // startsWith, because the node's joined text may hold more than the label, and the
            // OnClick check picks the clickable node rather than a bare label inside it.
            val close = scene.nodes().first { it.text().startsWith(Strings.get("common.close")) && SemanticsActions.OnClick in it.config }
            // The click runs through the semantics action, not through pointer events, so layout
            // position does not matter.
            ui { close.config[SemanticsActions.OnClick].action?.invoke() }
            until("the notice closes") { scene.nodes().none { it.text() == notice } }
        } finally {
            ui { scene.close() }
            // The reader state is closed before its scope is cancelled.
            state.close()
            scope.cancel()
        }
    }
}

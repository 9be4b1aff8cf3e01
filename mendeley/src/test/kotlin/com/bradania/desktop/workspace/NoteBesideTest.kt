package com.bradania.desktop.workspace

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.reader.ReaderPane
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.library.ReadingStateStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test

/**
 * A note beside the paper, behind the paid gate (the billing stand-in answers paid for
 * this test only): a selection sent from the paper goes into the note beside.
 */
class NoteBesideTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    private val stubs = StandIns.shared().also { it.applyProperties() }
    private val folder = Files.createTempDirectory("note-beside").toFile()

    /**
     * Writes a PDF with one page per string into this test's temporary folder as name.pdf.
     */
    private fun pdf(name: String, vararg pages: String) = File(folder, "$name.pdf").apply { writeBytes(TestPdf.text(pages.toList())) }

    /** Signs in, sets the billing stand-in paid and opens [pdf] in the left pane. */
    private fun paid(pdf: File, block: suspend (Workspace, CoroutineScope) -> Unit): Unit = runBlocking {
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        // First sync against the default unpaid answer; the trial answer set inside the try
        // reaches the store only through the second sync.
        BillingStore.sync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val workspace = Workspace(scope)
        try {
            // A trial whose start is now counts as active, so the paid gate stays open for the
            // rest of the block.
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            BillingStore.sync()
            workspace.openLocal(pdf)
            // The left pane appears asynchronously; poll every 20 ms for up to 30 seconds.
            withTimeout(30_000) { while (workspace.left == null) delay(20) }
            block(workspace, scope)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
        }
    }

    @OptIn(InternalComposeUiApi::class) // the key events a window would send
    @Test
    fun aSelectionSentFromThePaperGoesIntoTheNoteBeside() = paid(pdf("bees", "Foragers dance to show the way.")) { workspace, _ ->
        val note = File(folder, "Bees.md").apply { writeText("# Bees\n") }
        workspace.openCompanion(note)
        val paper = workspace.left!!
        // Binds the reading-state store under a test-only key; lastOpenedAt read from it below
        // tells when the reader has finished opening the paper.
        ReadingStateStore.bind(DesktopPlatform.context, "note-beside-test")
        // The left pane as the workspace shows it: the reader under its host.
        val scene = ImageComposeScene(800, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                CompositionLocalProvider(LocalPaneHost provides PaneHost(workspace, Workspace.Side.LEFT)) { ReaderPane(paper, onFocus = {}) }
            }
        }
        // Manual clock in nanoseconds: each frame advances it by 16 ms, roughly 60 frames a
        // second, and the 10 ms sleep gives background work real time between frames.
        var time = 0L
        // render returns an image, which is closed straight away because only the composition's
        // side effects matter.
        fun frame() { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
        try {
            // Frames must keep rendering while waiting, or the composition never advances to the
            // point where the paper is stamped as opened.
            withTimeout(60_000) { while (ReadingStateStore.lastOpenedAt(paper.documentId) == null) { frame(); delay(1) } }
            repeat(5) { frame() }
            // The line stands at the page's top in this scene: a drag across it selects it, and Ctrl+Shift+N sends it.
            scene.sendPointerEvent(PointerEventType.Press, Offset(116f, 172f), button = PointerButton.Primary)
            repeat(10) { frame() }
            // Held primary button moving from x 116 to x 544 at the same y, then released at the
            // end point: a horizontal drag across the line.
            scene.sendPointerEvent(PointerEventType.Move, Offset(544f, 172f), buttons = PointerButtons(isPrimaryPressed = true))
            scene.sendPointerEvent(PointerEventType.Release, Offset(544f, 172f), button = PointerButton.Primary)
            repeat(5) { frame() }
            scene.sendKeyEvent(KeyEvent(Key.N, KeyEventType.KeyDown, isCtrlPressed = true, isShiftPressed = true))
            // The text arrives as a Markdown quote, "> " before the sent line; the file is polled,
            // with frames rendering, until it appears or 30 seconds pass.
            withTimeout(30_000) { while ("> Foragers dance to show the way." !in note.readText()) { frame(); delay(1) } }
        } finally {
            scene.close()
        }
    }
}

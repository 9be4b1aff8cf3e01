/*
 * Checks DesktopLibrary's Unsorted and Trash counts against the lists they stand for. It restores
 * a trashed paper through the main screen's row menu and confirms that a chosen Unsorted view
 * survives a restart and a sync. Each test adds documents and a folder to the StandIns Mendeley
 * service, then signs in with an issued code. It waits on the library's status or on filedIds
 * before asserting, since Unsorted can only be worked out after the collections walk sets
 * filedIds. restoreThroughTheRowMenu renders MainScreen headlessly and clicks with pointer events
 * at a node's bounds.
 */
package com.bradania.desktop.library

import android.content.Context
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.ui.BradaniaTheme
import com.bradania.desktop.ui.LibraryPanelState
import com.bradania.desktop.ui.MainScreen
import com.bradania.desktop.workspace.Workspace
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.stubs.StandIns
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The Unsorted and Trash chips follow the collections walk and a move to the trash; a restored Unsorted
 * view and one that lived through a sync still hold their papers; a paper in the trash comes back.
 */
class LibraryCountsTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /** Each test signs the stand-in account in: signed out after it, the tests after it (here or in another class) start with no account, on the app's data folder. */
    @AfterTest
    fun signOut() {
        AccountStore.activeId?.let { AccountStore.signOut(DesktopPlatform.context, it, deleteData = true) }
        AccountStore.resetForTests()
    }

    @Test
    fun theUnsortedAndTrashChipsCountWhatTheirListsHold(): Unit = runBlocking {
        val stubs = StandIns.shared()
        val filed = stubs.mendeley.addDocument("In a folder")
        val loose = stubs.mendeley.addDocument("In no folder")
        // filed is put in the Reading folder and loose in none, so Unsorted must hold loose.
        stubs.mendeley.addFolder("Reading", listOf(filed))
        val context = Context(Files.createTempDirectory("machine").toFile())
        // Clears any account left in AccountStore before signing in.
        AccountStore.resetForTests()
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope)
            library.start()
            // Waits until the status has left both Idle and Loading, whatever state it reaches.
            withTimeout(30_000) {
                while (library.status == DesktopLibrary.Status.Idle || library.status == DesktopLibrary.Status.Loading) delay(50)
            }
            // The Trash count before anything moves, because the shared service may already hold
            // trashed documents.
            val trashBefore = library.viewCounts().getValue(SmartView.TRASH)

            library.selectView(SmartView.UNSORTED)
            withTimeout(30_000) { while (library.filedIds == null) delay(50) }
            assertTrue(library.visible().any { it.id == loose })
            // The chip's count equals the number of visible rows.
            assertEquals(library.visible().size, library.viewCounts()[SmartView.UNSORTED])

            library.moveToTrash(library.documents.single { it.id == loose })
            withTimeout(30_000) { while (library.trashedDocuments.none { it.id == loose }) delay(50) }
            // The count rises by exactly one once the trashed list holds loose.
            assertEquals(trashBefore + 1, library.viewCounts()[SmartView.TRASH])

            // The trash view's row menu restores it.
            library.selectView(SmartView.TRASH)
            restoreThroughTheRowMenu(library, scope, "In no folder")
            withTimeout(30_000) { while (library.trashedDocuments.any { it.id == loose }) delay(50) }
            assertTrue(library.documents.any { it.id == loose })
            // The count is back to its starting value, and the service's trash no longer lists the
            // paper.
            assertEquals(trashBefore, library.viewCounts()[SmartView.TRASH])
            assertTrue(MendeleyClient(context).trashedDocuments().none { it.id == loose })
        } finally {
            scope.cancel()
        }
    }

    /** Right-clicks the row titled [title] in the main view's library list and picks Restore from trash. */
    private fun restoreThroughTheRowMenu(library: DesktopLibrary, scope: CoroutineScope, title: String) {
        val context = DesktopPlatform.context
        // MainScreen gets a new session and Workspace, no-op callbacks and the given library, so
        // its list shows that library's current view.
        val scene = ImageComposeScene(1200, 800, Density(1f)) {
            BradaniaTheme(darkTheme = false) {
                MainScreen(AppSession(scope, openBrowser = {}), library, Workspace(scope), FocusRequester(), {}, { _, _, _ -> },
                    LocalShelf(context), {}, LibraryPanelState())
            }
        }
        var time = 0L
        // The last node, in level order across every owner, that has label among its text parts.
        // Returns null when there is none.
        fun labelled(label: String) = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Renders 16 ms frames for up to 30 s until the label appears, then presses and releases
        // the given button at the centre of its window bounds.
        fun click(label: String, button: PointerButton) {
            val deadline = System.currentTimeMillis() + 30_000
            while (labelled(label) == null && System.currentTimeMillis() < deadline) { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
            val at = assertNotNull(labelled(label), "$label shows").boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, at, button = button)
            scene.sendPointerEvent(PointerEventType.Release, at, button = button)
        }
        try {
            // A right-click on the row opens its menu, and the Restore entry is then clicked with
            // the primary button.
            click(title, PointerButton.Secondary)
            click(Strings.get("library.restoreFromTrash"), PointerButton.Primary)
            // One more frame is rendered after the click, before the scene closes.
            scene.render(time).close()
        } finally {
            scene.close()
        }
    }

    @Test
    fun anUnsortedViewHoldsItsPapersAfterARestartAndASync(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val filed = stubs.mendeley.addDocument("Filed away")
        val loose = stubs.mendeley.addDocument("Left loose")
        stubs.mendeley.addFolder("Kept", listOf(filed))
        val context = Context(Files.createTempDirectory("machine").toFile())
        AccountStore.resetForTests()
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Checks that loose shows, that filed does not, and that the chip's count matches the
        // list.
        fun DesktopLibrary.holdsTheLoosePaper() {
            assertTrue(visible().any { it.id == loose } && visible().none { it.id == filed })
            assertEquals(visible().size, viewCounts()[SmartView.UNSORTED])
        }
        try {
            val before = DesktopLibrary(context, scope)
            before.start()
            withTimeout(30_000) { while (before.status !is DesktopLibrary.Status.Synced) delay(50) }
            // The choice of Unsorted made here is what the restarted library below must bring
            // back.
            before.selectView(SmartView.UNSORTED)

            // The next start shows the Unsorted view again without its chip being picked.
            val library = DesktopLibrary(context, scope)
            library.start()
            // filedIds has to arrive before the restored Unsorted view can be checked.
            withTimeout(30_000) { while (library.filedIds == null) delay(50) }
            assertEquals(SmartView.UNSORTED, library.view)
            library.holdsTheLoosePaper()

            // A sync (paid for this test only) reads the collections again for the open view.
            stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
            BillingStore.sync()
            library.refresh()
            withTimeout(30_000) { while (library.status !is DesktopLibrary.Status.Synced) delay(50) }
            // filedIds is awaited again after Synced, before the view is checked.
            withTimeout(30_000) { while (library.filedIds == null) delay(50) }
            library.holdsTheLoosePaper()
        } finally {
            // Restores the unpaid answer and syncs it, so later tests see an unpaid account.
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
        }
    }
}

package com.bradania.mendeley.sync

import android.content.Context
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.paperadd.ScoutAddDialogs
import com.bradania.desktop.auth.LoopbackSignIn
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.library.MendeleyAddBackend
import com.bradania.desktop.reader.MendeleyPaperBackend
import com.bradania.desktop.session.AppSession
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.AnnotationDocModel
import com.bradania.mendeley.annotations.AnnotationPosition
import com.bradania.mendeley.annotations.AnnotationSidecarStore
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.paperadd.ScoutAdd
import com.bradania.mendeley.paperadd.ScoutAddInbox
import com.bradania.mendeley.pdf.PdfiumEngine
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.MendeleyStandIn
import com.bradania.stubs.StandIns
import android.graphics.RectF
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Against the Mendeley stand-in: sign-in in the browser, library sync, PDF download and
 * add from disk, and a highlight that travels from one machine's data folder to another's.
 */
class MendeleySyncTest {
    companion object {
        /**
         * Runs when the class is initialised, before any test, so the app's code finds a data
         * folder. An existing bradania.dataDir setting is kept; otherwise a new temporary
         * directory is used.
         */
        init {
            if (System.getProperty("bradania.dataDir") == null) {
                System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
            }
        }

        val stubs: StandIns = StandIns.shared()
    }

    /** Each test signs the stand-in account in: signed out after it, the tests after it (here or in another class) start with no account, on the app's data folder. */
    @AfterTest
    fun signOut() {
        // Only an active account is signed out, together with its data, so the next test finds
        // none of this test's files. resetForTests runs in either case.
        AccountStore.activeId?.let { AccountStore.signOut(DesktopPlatform.context, it, deleteData = true) }
        AccountStore.resetForTests()
    }

    /**
     * Each call gives a Context over a new temporary folder, which the tests treat as a separate
     * machine's data folder.
     */
    private fun machine() = Context(Files.createTempDirectory("machine").toFile())

    /** Signs [context] in as a fresh machine does: its own account store, a code redeemed. */
    private suspend fun signedIn(context: Context): MendeleyClient {
        // Resets first so the new client does not pick up the account that an earlier machine
        // signed in with in this JVM.
        AccountStore.resetForTests()
        return MendeleyClient(context).also { it.exchangeCode(stubs.mendeley.issueCode()) }
    }

    /** The browser: opens the authorize page and follows its redirect to the app's loopback port. */
    private fun browser(url: String) {
        // The authorize URL already carries a query, so the user is appended with &.
        val page = URI("$url&user=reader").toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 can be checked and its Location opened by hand,
        // as a browser would. That request reaches the app's loopback listener, which must answer
        // 200.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val callback = URI(page.getHeaderField("Location")).toURL().openConnection() as HttpURLConnection
        assertEquals(200, callback.responseCode)
    }

    @Test
    fun aNewUserSignsInThroughTheBrowser(): Unit = runBlocking {
        // What the program's start sets up before the welcome screen offers the sign-in.
        val context = DesktopPlatform.context
        AppPrefs.init(context)
        // resetForTests runs before init, so init starts from a reset store.
        AccountStore.resetForTests()
        AccountStore.init(context)
        BillingStore.init(context)
        // Another test in this JVM may have signed in on the same data folder: start signed out.
        AccountStore.activeId?.let { AccountStore.signOut(context, it, deleteData = true) }
        assertEquals(null, AccountStore.activeId)
        // With SupervisorJob, one failed child does not cancel the session's other coroutines.
        // Cancelling the scope in finally stops whatever is still running.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val session = AppSession(
                scope,
                authorize = { onUrl -> LoopbackSignIn().authorize(onUrl, openBrowser = ::browser) },
                openBrowser = {},
            )
            // Both callbacks complete this one deferred: null on success, the failure reason
            // otherwise. The first call wins, because CompletableDeferred ignores later
            // completions.
            val ended = CompletableDeferred<Analytics.FailureReason?>()
            session.signIn(Analytics.SignInOrigin.ONBOARDING, onSignedIn = { ended.complete(null) }, onEnded = { ended.complete(it) })
            // A non-null reason fails the assertion, with session.problemDetail as the message.
            assertEquals(null, withTimeout(30_000) { ended.await() }, session.problemDetail)
            assertTrue(session.isSignedIn())
            assertEquals(MendeleyStandIn.PROFILE_ID, AccountStore.activeId)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun libraryListsTheServersDocumentsAndFolders(): Unit = runBlocking {
        val first = stubs.mendeley.addDocument("Attention Is All You Need")
        val second = stubs.mendeley.addDocument("Deep Residual Learning")
        // The folder holds only first; this is what the folder check at the end relies on.
        val folder = stubs.mendeley.addFolder("Transformers", listOf(first))
        val context = machine()
        signedIn(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope)
            library.start()
            withTimeout(30_000) {
                // Polls every 50 ms until the status leaves Idle and Loading. If the final status
                // is not Synced, it is printed in the failure message.
                while (library.status == DesktopLibrary.Status.Idle || library.status == DesktopLibrary.Status.Loading) delay(50)
            }
            assertTrue(library.status is DesktopLibrary.Status.Synced, "${library.status}")
            assertTrue(library.documents.map { it.id }.containsAll(listOf(first, second)))
            assertTrue(library.folders.any { it.id == folder && it.name == "Transformers" })
            // The synced catalog is kept in the app's store for the next start.
            val saved = library.store.load(library.scopeKey)!!
            assertTrue(saved.documents.map { it.title }.containsAll(listOf("Attention Is All You Need", "Deep Residual Learning")))
            assertTrue(saved.folders.any { it.id == folder })

            library.selectFolder(folder)
            // The members must equal exactly {first}: second exists on the server but is not in
            // the folder.
            withTimeout(30_000) { while (library.folderMembers != setOf(first)) delay(50) }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun aPdfDownloadsAndOpensAndAPdfFromDiskReachesTheServer(): Unit = runBlocking {
        val id = stubs.mendeley.addDocument("Stand-in paper", TestPdf.text(listOf("Downloaded words")))
        val context = machine()
        val client = signedIn(context)

        val fetched = PdfDownloads.fetch(client, context, id, "Stand-in paper")
        val doc = PdfiumEngine.open(fetched.file)
        try {
            // TestPdf.text makes one page per line, so one line gives one page.
            assertEquals(1, doc.pageCount())
            assertTrue("Downloaded words" in doc.pageRawText(0))
        } finally {
            // Closing in finally releases the document even when an assertion fails.
            doc.close()
        }

        val local = TestPdf.text(listOf("From my disk"))
        val backend = MendeleyAddBackend(context, client.profileId)
        // The empty lambda fills the callback that create takes; nothing is checked through it.
        val created = backend.create("from-disk.pdf", local) {}
        assertTrue(created.document.id in stubs.mendeley.documentIds())
        // single() requires exactly one file on the server for the new document, and it must match
        // the local bytes exactly.
        assertTrue(stubs.mendeley.fileBytes(created.document.id).single().contentEquals(local))
        // The uploaded file becomes this machine's copy, so opening it needs no download.
        assertTrue(backend.keepLocalCopy(created.document, local))
        // The fetch must return the kept bytes, which shows that the uploaded file serves as the
        // local copy.
        assertTrue(PdfDownloads.fetch(client, context, created.document.id, "from-disk").file.readBytes().contentEquals(local))
    }

    @Test
    fun aHighlightReachesTheServerAndASecondMachine(): Unit = runBlocking {
        val id = stubs.mendeley.addDocument("Shared paper", TestPdf.text(listOf("Words worth marking")))

        // Machine A highlights in the reader's annotation document and syncs.
        val machineA = machine()
        val clientA = signedIn(machineA)
        val paperA = open(clientA, machineA, id)
        val notesA = AnnotationDocModel(AnnotationSidecarStore(paperA.file)).apply { load() }
        // The position box runs from y 700 to 712. The RectF's 80 and 92 are 792 minus 712 and
        // 700, the same box measured from the top of the 792-point page.
        notesA.add(
            "highlight", listOf(AnnotationPosition(72.0, 700.0, 200.0, 712.0, 1)), "Words worth marking",
            0, listOf(RectF(72f, 80f, 200f, 92f)), Triple(255, 230, 0),
        )
        val pushed = MendeleyPaperBackend(paperA, clientA).syncAnnotations(notesA.doc!!)
        // Adopting the synced doc is what brings the pending push count checked below to 0.
        notesA.adopt(pushed.doc)
        assertEquals(1, pushed.report.created)
        assertEquals(0, notesA.pendingPushCount)
        assertEquals("Words worth marking", stubs.mendeley.annotationsOf(id).single().optString("text"))

        // Machine B, with its own data folder, pulls it.
        val machineB = machine()
        val clientB = signedIn(machineB)
        val paperB = open(clientB, machineB, id)
        // B's file must lie outside A's data folder, so what B reads is its own download.
        assertFalse(paperB.file.startsWith(machineA.dataDir))
        val notesB = AnnotationDocModel(AnnotationSidecarStore(paperB.file)).apply { load() }
        // B has no highlights before syncing, so the one found afterwards can only have come from
        // the server.
        assertEquals(emptyList(), notesB.highlights)
        val pulled = MendeleyPaperBackend(paperB, clientB).syncAnnotations(notesB.doc!!)
        notesB.adopt(pulled.doc)
        assertEquals(1, pulled.report.pulled)
        val highlight = notesB.highlights.single()
        assertEquals("highlight", highlight.kind)
        assertEquals("Words worth marking", highlight.text)
        assertEquals(0, highlight.pageIndex)
        // It stays in B's data folder.
        assertEquals(1, AnnotationDocModel(AnnotationSidecarStore(paperB.file)).apply { load() }.highlights.size)
    }

    @Test
    fun aPaperAddedByLinkIsFoundByDoiOrArxivIdThroughTheStandInsAndAdded(): Unit = runBlocking {
        // What the stand-ins hold (identifiers that stand nowhere else): a catalogue document, a
        // Crossref work and an arXiv entry.
        stubs.mendeley.addCatalogDocument(JSONObject().put("title", "A Catalogued Paper").put("type", "journal")
            .put("identifiers", JSONObject().put("doi", "10.99999/stand-in.catalogued")))
        stubs.lookups.addWork(JSONObject().put("DOI", "10.99999/Stand-in.Crossref").put("type", "journal-article")
            .put("title", JSONArray().put("A Crossref Work"))
            .put("author", JSONArray().put(JSONObject().put("given", "Ada").put("family", "Lovelace")))
            .put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(2021)))))
        stubs.lookups.addArxiv(JSONObject().put("id", "9912.12345").put("title", "An arXiv\n  Preprint")
            .put("authors", JSONArray().put("Alan Turing")).put("published", "1999-12-01T00:00:00Z"))
        // Signs in on the app's own context, which the library and the dialogs here are built on.
        signedIn(DesktopPlatform.context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val library = DesktopLibrary(DesktopPlatform.context, scope)
        // The app's add-link dialogs, as App.kt places them.
        val scene = ImageComposeScene(1000, 700, Density(1f)) { ScoutAddDialogs(library, ready = true) {} }
        // The frame clock in nanoseconds, advanced 16 ms for each rendered frame.
        var time = 0L
        // Walks the semantics tree level by level. Each step takes all the children of the
        // previous level, and ifEmpty { null } ends the walk below the deepest level. The last
        // node whose text equals label is returned.
        fun labelled(label: String) = scene.semanticsOwners.flatMap { owner ->
            generateSequence(listOf(owner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        fun shown(label: String): SemanticsNode {
            val deadline = System.currentTimeMillis() + 30_000
            // Renders frames until the label appears or 30 s of wall time pass. Each rendered
            // image is closed at once, and the 10 ms sleep gives background work time to change
            // the UI.
            while (labelled(label) == null && System.currentTimeMillis() < deadline) { scene.render(time).close(); time += 16_000_000L; Thread.sleep(10) }
            // Fails with the message "<label> shows" if the label never appeared; otherwise
            // returns the node.
            return assertNotNull(labelled(label), "$label shows")
        }
        fun click(label: String) {
            // Presses and releases at the centre of the node's window bounds. The frame rendered
            // afterwards lets the click take effect.
            val at = shown(label).boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, at, button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
            scene.render(time).close()
        }
        try {
            for ((link, title) in listOf(
                "bradania-mendeley://add?doi=10.99999%2Fstand-in.catalogued" to "A Catalogued Paper",
                "bradania-mendeley://add?doi=https://doi.org/10.99999/stand-in.crossref" to "A Crossref Work",
                "bradania-mendeley://add?arxiv=arXiv:9912.12345v2" to "An arXiv Preprint",
            )) {
                assertTrue(ScoutAddInbox.receive(link))
                shown(title)
                click(Strings.get("scoutadd.action.add"))
                // Waits until the library lists the title, then checks that the server holds a
                // document with that id and title.
                val doc = withTimeout(30_000) { while (library.documents.none { it.title == title }) delay(20); library.documents.first { it.title == title } }
                assertEquals(title, stubs.mendeley.document(doc.id)!!.getString("title"))
            }
            assertTrue(ScoutAddInbox.receive("bradania-mendeley://add?doi=10.99999/nowhere"))
            shown(Strings.get(ScoutAdd.Failure.NOT_FOUND.messageKey))
            click(Strings.get("scoutadd.close"))
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    /** The paper as the reader opens it: downloaded into this machine's cache. */
    private suspend fun open(client: MendeleyClient, context: Context, documentId: String): OpenPaper {
        val fetched = PdfDownloads.fetch(client, context, documentId, "paper")
        // Uses "paper" as the title both for the download and in the OpenPaper.
        return OpenPaper(documentId, "paper", fetched.file, fetched.fileId, fetched.filehash, fetched.groupId)
    }
}

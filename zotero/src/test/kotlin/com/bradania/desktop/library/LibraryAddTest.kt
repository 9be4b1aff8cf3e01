/*
 * Tests DesktopLibrary and LibraryAdd against the Zotero service from StandIns, each test on a
 * fresh Context folder whose preferences are sealed by a sealer that returns them as they are.
 * After signing in with the service's API key, the tests add a PDF behind the paid gate, mark a
 * paper read, trash a paper twice, follow the view counts, and file and unfile a paper. Several
 * build a second DesktopLibrary on the same folder to see what was saved. Actions that launch
 * coroutines are awaited through launchedBy, which picks out the jobs an action added to the
 * scope.
 */
package com.bradania.desktop.library

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.stubs.StandIns
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.sync.ZoteroSyncTest
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroOAuth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A PDF added from disk on a fresh data folder, as the add dialog runs it, behind the paid gate. */
class LibraryAddTest {
    /**
     * seal and open return their input unchanged, so preferences are written as plain text.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun aPdfAddedOnAFreshDataFolderIsListedAtOnceWithOneCreatorPerName(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = Context(Files.createTempDirectory("zotero-add").toFile(), plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        val (credentials, _) = ZoteroOAuth.signInWithKey(stubs.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        BillingStore.init(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Only this test's own answer opens the gate: a trial started now.
            stubs.billing.answerWith(stubs.billing.unpaid(credentials.userId).put("trial", JSONObject().put("startedAt", Instant.now().toString())))
            BillingStore.sync()
            // Fails at once if the trial answer did not unlock the entitlements, before any
            // library work starts.
            assertTrue(BillingStore.entitlements.isUnlocked)
            val library = DesktopLibrary(context, scope)
            library.start()
            // firstLoad is awaited so the add below works on a loaded document list.
            withTimeout(60_000) { library.firstLoad.await() }

            val opened = CompletableDeferred<ZoteroClient.RemoteDocument>()
            // The callback hands the newly registered document to opened, which the test awaits
            // below.
            val add = LibraryAdd.forAccount(context, scope, library, credentials.userId) { opened.complete(it) }
            val pdf = File(context.filesDir, "mine.pdf").apply { writeBytes(ZoteroSyncTest().onePagePdf("Mine")) }
            add.add(listOf(pdf))
            withTimeout(60_000) {
                // Polls until Confirming and fails at once, showing the state, if the add turns
                // Failed, instead of waiting out the full minute.
                while (add.state !is LibraryAdd.State.Confirming) {
                    assertFalse(add.state is LibraryAdd.State.Failed, "${add.state}")
                    delay(50)
                }
            }
            // Both names go in as one comma-separated string.
            add.register("My own paper", "Alice Smith, Bob Jones", "2024")
            val doc = withTimeout(60_000) { opened.await() }

            assertTrue(library.documents.any { it.id == doc.id && it.title == "My own paper" }, "listed without a restart")
            val creators = stubs.zotero.item(doc.id)!!.getJSONArray("creators")
            // The one string becomes two creators, one per name, so the last names read as a list
            // of two rather than one entry.
            assertEquals(listOf("Smith", "Jones"), (0 until creators.length()).map { creators.getJSONObject(it).getString("lastName") })
            // The added PDF is also kept in the local file cache under the new document's file id.
            assertTrue(ZoteroClient(context, credentials.userId).cachedFilePath(doc.fileId!!).isFile)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            scope.cancel()
        }
    }

    @Test
    fun aPaperMarkedReadIsStillReadAfterARestart(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = Context(Files.createTempDirectory("zotero-read").toFile(), plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        val (credentials, _) = ZoteroOAuth.signInWithKey(stubs.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        BillingStore.init(context)
        // An earlier test's app may have bound the reading store to its own data folder under the same stand-in account.
        ReadingStateStore.bind(context, "")
        // The item is created on the service before the library starts, so the first load lists
        // it; single fails if more than one key comes back.
        val key = ZoteroClient(context, credentials.userId)
            .createItems(listOf(JSONObject().put("itemType", "journalArticle").put("title", "Read once")), null).single()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope).apply { start() }
            withTimeout(60_000) { library.firstLoad.await() }
            library.setRead(library.documents.single { it.id == key }, true)
            // The next start reads the row states from what was saved.
            val restarted = DesktopLibrary(context, scope).apply { start() }
            withTimeout(60_000) { restarted.firstLoad.await() }
            // The restored row state can arrive after firstLoad, so it is polled for up to 10
            // seconds.
            withTimeout(10_000) { while (!restarted.rowState(key).markedRead) delay(50) }
        } finally {
            scope.cancel()
        }
    }

    /** A paper trashed again from the Trash view, whose row menu offers it, stays in the trash and its list once. */
    @Test
    fun aPaperTrashedAgainFromTheTrashIsListedOnce(): Unit = runBlocking {
        val (context, userId) = signedIn("zotero-trash")
        val key = ZoteroClient(context, userId)
            .createItems(listOf(JSONObject().put("itemType", "journalArticle").put("title", "Trashed twice")), null).single()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope).apply { start() }
            withTimeout(60_000) { library.firstLoad.await() }
            // moveToTrash launches its work in the scope, so joinAll on the jobs it added waits
            // for the move to finish.
            scope.launchedBy { library.moveToTrash(library.documents.single { it.id == key }) }.joinAll()
            library.selectView(SmartView.TRASH)
            // The second trash acts on the row from the Trash view's visible list.
            scope.launchedBy { library.moveToTrash(library.visible().single { it.id == key }) }.joinAll()
            assertEquals(1, library.visible().count { it.id == key })
        } finally {
            scope.cancel()
        }
    }

    /** The Trash and Unsorted counts follow a move to the trash and an add to a collection at once. */
    @Test
    fun theTrashAndUnsortedCountsFollowTheTrashAndTheFiledPapers(): Unit = runBlocking {
        val (context, userId) = signedIn("zotero-counts")
        val client = ZoteroClient(context, userId)
        val folder = client.createFolder("Counted", null, null)
        val (filed, loose) = client.createItems(listOf(
            JSONObject().put("itemType", "journalArticle").put("title", "Filed").put("collections", JSONArray().put(folder.id)),
            JSONObject().put("itemType", "journalArticle").put("title", "Loose"),
        ), null)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope).apply { start() }
            withTimeout(60_000) { library.firstLoad.await() }
            val before = library.viewCounts()
            // The chips read the counts on every frame while the move runs.
            val trashing = scope.launchedBy { library.moveToTrash(library.documents.single { it.id == filed }) }
            // The counts are read in a tight loop while the move runs, as a frame would, and
            // afterwards Trash must have risen by exactly one.
            while (trashing.any { it.isActive }) library.viewCounts()
            assertEquals(before.getValue(SmartView.TRASH) + 1, library.viewCounts()[SmartView.TRASH])
            scope.launchedBy { library.addToCollection(library.documents.single { it.id == loose }, folder) }.joinAll()
            // Filing Loose takes it out of Unsorted, so that count drops by one.
            assertEquals(before.getValue(SmartView.UNSORTED) - 1, library.viewCounts()[SmartView.UNSORTED])
        } finally {
            scope.cancel()
        }
    }

    /** A paper added to a collection, then taken out of it, stays so after a restart, whose unpaid start shows the saved library. */
    @Test
    fun aCollectionChangeIsKeptAfterARestart(): Unit = runBlocking {
        val (context, userId) = signedIn("zotero-filed")
        val client = ZoteroClient(context, userId)
        val folder = client.createFolder("Kept", null, null)
        val key = client.createItems(listOf(JSONObject().put("itemType", "journalArticle").put("title", "Filed")), null).single()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Every call builds a new DesktopLibrary on the same context and waits for its first load,
        // so each check reads what the previous one saved.
        suspend fun restarted() = DesktopLibrary(context, scope).apply { start(); withTimeout(60_000) { firstLoad.await() } }
        try {
            val library = restarted()
            scope.launchedBy { library.addToCollection(library.documents.single { it.id == key }, folder) }.joinAll()
            val filed = restarted()
            assertEquals(1, filed.folderCount(folder.id))
            // The folder is selected before removeFromCollection, which receives only the
            // document.
            filed.selectFolder(folder.id)
            scope.launchedBy { filed.removeFromCollection(filed.documents.single { it.id == key }) }.joinAll()
            assertEquals(0, restarted().folderCount(folder.id))
        } finally {
            scope.cancel()
        }
    }

    /**
     * Signs in on a fresh folder and leaves billing synced to whatever the service answers,
     * without a paid answer of its own.
     */
    private suspend fun signedIn(prefix: String): Pair<Context, String> {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = Context(Files.createTempDirectory(prefix).toFile(), plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        val (credentials, _) = ZoteroOAuth.signInWithKey(stubs.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        BillingStore.init(context)
        return context to credentials.userId
    }

    /** The work [action] launched in this scope, as a row menu's click leaves it running. */
    private fun CoroutineScope.launchedBy(action: () -> Unit): List<Job> {
        // The children present before action are taken as a snapshot so only jobs it launched are
        // returned; jobs that finish before action returns are no longer children, and joinAll on
        // an empty list returns at once.
        val before = coroutineContext.job.children.toSet()
        action()
        return coroutineContext.job.children.filterNot { it in before }.toList()
    }
}

/*
 * Adds PDFs to the Mendeley library from disk for an unpaid account, and checks a read mark across
 * a restart. Both tests sign in to the StandIns Mendeley service with an issued code, on a Context
 * whose PreferenceSealer stores values as written. signOut runs after each test and removes the
 * account and its data, because AccountStore is process-wide. The first test takes three papers
 * through Confirming and register, then waits on the Paywall for the fourth. The second marks a
 * paper read and builds a second DesktopLibrary on the same context.
 */
package com.bradania.desktop.library

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.billing.Entitlements
import com.bradania.mendeley.billing.FreePapers
import com.bradania.mendeley.billing.Paywall
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.stubs.StandIns
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * PDFs added to Mendeley from disk, unpaid: the first three come in free and are listed and
 * kept, the fourth meets the paywall.
 */
class LibraryAddTest {
    init {
        if (System.getProperty("bradania.dataDir") == null) {
            System.setProperty("bradania.dataDir", Files.createTempDirectory("bradania-data").toString())
        }
    }

    /**
     * Both directions return their input, so preferences are stored unsealed.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    /** Each test signs the stand-in account in: signed out after it, the tests after it (here or in another class) start with no account, on the app's data folder. */
    @AfterTest
    fun signOut() {
        // deleteData = true also drops the account's local data.
        AccountStore.activeId?.let { AccountStore.signOut(DesktopPlatform.context, it, deleteData = true) }
        AccountStore.resetForTests()
    }

    @Test
    fun theFirstThreePdfsComeInFreeAndTheFourthMeetsThePaywall(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val dir = Files.createTempDirectory("mendeley-add").toFile()
        // Family files go under this test's own folder.
        System.setProperty("bradania.familyDir", dir.resolve("family").path)
        val context = Context(dir, plain, emptySet())
        AppPrefs.init(context)
        AccountStore.init(context)
        // Signing in happens before BillingStore.init and sync, so the entitlements read next
        // belong to this account.
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        BillingStore.sync()
        FreePapers.init(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // An unpaid account starts with a trial still on offer.
            assertEquals(Entitlements.State.TrialAvailable, BillingStore.entitlements.state)
            val library = DesktopLibrary(context, scope)
            // An unlimited channel, so trySend in the opened callback never drops a document.
            val opened = Channel<MendeleyClient.RemoteDocument>(Channel.UNLIMITED)
            val add = LibraryAdd.forAccount(context, scope, library, AccountStore.activeId!!) { opened.trySend(it) }
            // The service's count before the add, so the check below does not depend on documents
            // other tests left there.
            val before = MendeleyClient(context).documents().size
            // Four PDFs, each carrying its own line of text so their contents differ.
            val pdfs = (1..4).map { n -> File(dir, "paper$n.pdf").apply { writeBytes(TestPdf.text(listOf("Paper number $n"))) } }

            // Four PDFs dropped at once: each is read, then the allowance decides for its content.
            assertTrue(add.add(pdfs))
            // For each of the first three papers: wait up to 30 s for Confirming, failing at once
            // on Failed or on a paywall. Then register it and take its id from the opened channel.
            val added = (1..3).map { n ->
                withTimeout(30_000) {
                    while (add.state !is LibraryAdd.State.Confirming) {
                        assertFalse(add.state is LibraryAdd.State.Failed, "${add.state}")
                        assertNull(Paywall.context, "paper $n met the paywall")
                        delay(50)
                    }
                }
                // Registering with a title and two empty strings confirms the paper, which opens
                // it and sends it to the channel.
                add.register("Paper $n", "", "")
                withTimeout(30_000) { opened.receive() }.id
            }
            // All three are in the library's list without a refresh.
            assertTrue(added.all { id -> library.documents.any { it.id == id } }, "listed without a sync")

            // The fourth is past the free ones: the paywall shows and nothing is created for it.
            withTimeout(30_000) { while (Paywall.context == null) delay(50) }
            assertEquals(Analytics.PaywallGate.ADD_PDF, Paywall.gate)
            // With the paywall up, the add drops back to Idle.
            assertEquals(LibraryAdd.State.Idle, add.state)
            // before + 3: the fourth paper created nothing on the service.
            assertEquals(before + 3, MendeleyClient(context).documents().size)

            // The next start finds no unconfirmed document: the confirmed ones stay.
            LibraryAdd.forAccount(context, scope, library, AccountStore.activeId!!) {}.apply { start(); cleanup?.join() }
            assertTrue(added.all { stubs.mendeley.document(it) != null })
        } finally {
            // Paywall and FreePapers are process-wide, so they are reset for the tests that
            // follow.
            Paywall.dismiss()
            FreePapers.reset()
            scope.cancel()
        }
    }

    /** A paper marked read from its row menu is still read after a restart, whose unpaid start shows the saved catalogue. */
    @Test
    fun aPaperMarkedReadIsStillReadAfterARestart(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        // The document exists on the service before sign-in, so the first sync brings it.
        val id = stubs.mendeley.addDocument("Read once")
        val context = Context(Files.createTempDirectory("mendeley-read").toFile(), plain, emptySet())
        AccountStore.init(context)
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val library = DesktopLibrary(context, scope).apply { start() }
            withTimeout(30_000) { while (library.status !is DesktopLibrary.Status.Synced) delay(50) }
            // A snapshot of the scope's running children, so the work launched by setRead can be
            // told apart and joined.
            val running = scope.coroutineContext.job.children.toSet()
            library.setRead(library.documents.single { it.id == id }, true)
            // Joins only the jobs that started after the snapshot, which lets the read mark finish
            // before the restart.
            scope.coroutineContext.job.children.filterNot { it in running }.toList().joinAll()
            // A second library on the same context acts as the restart. It waits for loaded rather
            // than Synced, so the read flag is expected to come from what was saved.
            val restarted = DesktopLibrary(context, scope).apply { start() }
            withTimeout(30_000) { while (!restarted.loaded) delay(50) }
            assertTrue(restarted.documents.single { it.id == id }.read)
        } finally {
            scope.cancel()
        }
    }
}

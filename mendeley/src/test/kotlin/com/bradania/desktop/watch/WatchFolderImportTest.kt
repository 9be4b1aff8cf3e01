package com.bradania.desktop.watch

import android.content.Context
import com.bradania.mendeley.billing.BillingStore
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.sync.WatchFolderMode
import com.bradania.stubs.StandIns
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Importing from the watched folder, behind the paid gate (the billing stand-in answers paid for this test only):
 * a PDF already added is not added again by a later pass.
 */
class WatchFolderImportTest {
    @Test
    fun aPaperAddedOnceIsNotUploadedAgainOnTheNextPass(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        val context = Context(Files.createTempDirectory("machine").toFile())
        AccountStore.resetForTests()
        MendeleyClient(context).exchangeCode(stubs.mendeley.issueCode())
        BillingStore.init(context)
        // The unpaid answer for the active account, extended with an owned pro entry; BillingStore
        // only sees it after the sync that follows.
        stubs.billing.answerWith(stubs.billing.unpaid(AccountStore.activeId!!).put("pro", JSONObject().put("owned", true)))
        BillingStore.sync()
        val folder = Files.createTempDirectory("watched")
        Files.write(folder.resolve("paper.pdf"), TestPdf.text(listOf("A paper")))
        val uploads = mutableListOf<String>()
        val uploader = object : WatchFolderUploader {
            override suspend fun createFromPdf(filename: String, pdf: ByteArray): MendeleyClient.RemoteDocument {
                uploads += filename
                return MendeleyClient.RemoteDocument(
                    id = "doc-${uploads.size}", title = "A paper", year = null, authors = "",
                    source = null, read = false, starred = false, created = null, lastModified = null,
                    tags = emptyList(), authored = false, doi = null, arxiv = null,
                )
            }
        }
        // The engine reads its uploader and mode through lambdas, here fixed to the recording
        // uploader and IMPORT_ONLY.
        val engine = WatchFolderEngine(
            context,
            WatchFolderFiles(settleMillis = 0),
            uploader = { uploader },
            mode = { WatchFolderMode.IMPORT_ONLY },
        )
        // The folder is handed to the engine's store as a tree URI built from the path.
        engine.store.treeUri = WatchFolderFiles.toUri(folder)

        try {
            engine.run()
            engine.run()

            // Exactly one entry: the first run uploaded paper.pdf and the second found it already
            // added.
            assertEquals(listOf("paper.pdf"), uploads)
        } finally {
            stubs.billing.answerUnpaid()
            BillingStore.sync()
            AccountStore.signOut(context, AccountStore.activeId!!, deleteData = true)
            AccountStore.resetForTests()
        }
    }
}

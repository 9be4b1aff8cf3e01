package com.bradania.desktop.watch

import android.content.Context
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.pdf.TestPdf
import com.bradania.mendeley.sync.WatchFolderMode
import com.bradania.stubs.StandIns
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** Importing from the watched folder: a PDF already added is not added again by a later pass. */
class WatchFolderImportTest {
    init {
        StandIns.shared().applyProperties()
    }

    @Test
    fun aPaperAddedOnceIsNotUploadedAgainOnTheNextPass(): Unit = runBlocking {
        val context = Context(Files.createTempDirectory("machine").toFile())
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
        val engine = WatchFolderEngine(
            context,
            WatchFolderFiles(settleMillis = 0),
            uploader = { uploader },
            isUnlocked = { true },
            mode = { WatchFolderMode.IMPORT_ONLY },
        )
        engine.store.treeUri = WatchFolderFiles.toUri(folder)

        engine.run()
        engine.run()

        assertEquals(listOf("paper.pdf"), uploads)
    }
}

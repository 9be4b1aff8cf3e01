package com.bradania.zotero.webdav

import android.content.Context
import com.bradania.desktop.ui.WebDavForm
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Settings › Sync › My WebDAV server against a real WebDAV server (rclone, started by `.ci/webdav`). */
class WebDavServerTest {
    @Test
    fun theServerCheckPassesAndAPdfGoesUpAndComesDown(): Unit = runBlocking {
        val dir = Files.createTempDirectory("webdav").toFile()
        if (System.getProperty("bradania.dataDir") == null) System.setProperty("bradania.dataDir", File(dir, "data").path)
        val port = ServerSocket(0).use { it.localPort }
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, ".ci/webdav") }.first { it.isFile }
        val server = ProcessBuilder(script.path, File(dir, "served").path, "$port", "reader", "secret")
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        try {
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            val context = Context(dir)
            AccountStore.init(context)
            // The settings page's form, over plain http: the check passes with no warning of a missing test file.
            val form = WebDavForm(context, "5550001", this)
            form.chooseMode(FileSyncMode.WEBDAV)
            form.editScheme(ServerUrl.Scheme.HTTP)
            form.editUrl("127.0.0.1:$port")
            form.editUsername("reader")
            form.editPassword("secret")
            form.verify()
            while (form.status is WebDavForm.Status.Checking) delay(50)
            assertEquals(WebDavForm.Status.Passed(warning = false), form.status)

            val account = WebDavAccounts.forAccount(context, "5550001")!!
            val pdf = File(dir, "paper.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".toByteArray()) }
            val sent = account.upload("ABCD2345", pdf, "paper.pdf", 1_700_000_000_000)
            assertTrue(sent.sent)
            val back = File(dir, "back.pdf")
            assertIs<ZoteroWebDavFiles.Download.Stored>(account.download("ABCD2345", "paper.pdf", sent.md5, back))
            assertContentEquals(pdf.readBytes(), back.readBytes())
        } finally {
            server.destroy()
        }
    }
}

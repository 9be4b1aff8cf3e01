package com.bradania.zotero.webdav

import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.mendeley.webdav.WebDavClient
import com.bradania.mendeley.webdav.WebDavCredentials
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
        val port = ServerSocket(0).use { it.localPort }
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, ".ci/webdav") }.first { it.isFile }
        val server = ProcessBuilder(script.path, File(dir, "served").path, "$port", "reader", "secret")
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        try {
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            val url = (ServerUrl.parse(ServerUrl.Scheme.HTTP, "127.0.0.1:$port") as ServerUrl.Parse.Ok).server
            val client = WebDavClient(url, WebDavCredentials("reader", "secret"))
            assertEquals(ServerCheck.Outcome.OK, ServerCheck(client).run().outcome)

            val files = ZoteroWebDavFiles(client, File(dir, "work"))
            val pdf = File(dir, "paper.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".toByteArray()) }
            val sent = assertIs<ZoteroWebDavFiles.Upload.Stored>(files.upload("ABCD2345", pdf, "paper.pdf", 1_700_000_000_000))
            assertTrue(sent.sent)
            val back = File(dir, "back.pdf")
            assertIs<ZoteroWebDavFiles.Download.Stored>(files.download("ABCD2345", "paper.pdf", sent.md5, back))
            assertContentEquals(pdf.readBytes(), back.readBytes())
        } finally {
            server.destroy()
        }
    }
}

/*
 * Runs an end-to-end round trip through the desktop WebDAV settings against a real server process
 * on a free local port. The settings form is filled in as a user would fill it, and its test must
 * pass. The session built from the saved settings then uploads a small PDF, lists the server
 * through its browser and downloads the file, which must match byte for byte. The server process
 * is destroyed in finally whatever the outcome.
 */
package com.bradania.desktop.webdav

import android.content.Context
import com.bradania.desktop.ui.WebDavForm
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.webdav.ServerUrl
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertIs

/** Settings › Sync › My WebDAV server against a real WebDAV server (rclone, started by `.ci/webdav`). */
class WebDavServerTest {
    @Test
    fun theServerCheckPassesAndAPdfGoesUpAndComesDown(): Unit = runBlocking {
        val dir = Files.createTempDirectory("webdav").toFile()
        // Set only when absent, so a data directory already chosen for the whole run is kept.
        if (System.getProperty("bradania.dataDir") == null) System.setProperty("bradania.dataDir", File(dir, "data").path)
        // Port 0 makes the system pick a free port; the socket is closed at once so the server can
        // bind the same port.
        val port = ServerSocket(0).use { it.localPort }
        // Walks up from the working directory through each parent until a .ci/webdav file is
        // found, so the test runs from any subdirectory; first throws if none exists.
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, ".ci/webdav") }.first { it.isFile }
        val server = ProcessBuilder(script.path, File(dir, "served").path, "$port", "reader", "secret")
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        try {
            // Waits for the server to accept connections: up to 100 tries, sleeping 100 ms after
            // each failed connect, so about ten seconds at most; it does not fail here if the
            // server never comes up.
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            val context = Context(dir)
            AccountStore.init(context)
            val form = WebDavForm(DesktopWebDav.settings(context))
            form.editScheme(ServerUrl.Scheme.HTTP)
            form.editUrl("127.0.0.1:$port")
            form.editUsername("reader")
            form.editPassword("secret")
            form.test()
            assertIs<WebDavForm.Status.Passed>(form.status)

            val session = DesktopWebDav.session(context)!!
            val pdf = File(dir, "paper.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".toByteArray()) }
            session.client.putFile(session.server.base.resolve("paper.pdf")!!, pdf, "application/pdf")
            session.browser.open()
            // single throws unless exactly one listed item is named paper.pdf.
            val back = session.fetcher.download(session.browser.items.single { it.name == "paper.pdf" })
            assertContentEquals(pdf.readBytes(), back.readBytes())
        } finally {
            server.destroy()
        }
    }
}

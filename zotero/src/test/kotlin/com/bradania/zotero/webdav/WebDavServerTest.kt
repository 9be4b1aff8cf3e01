/*
 * Runs the WebDAV settings check and file transfers against a real server process that is started
 * for each test. served creates a temporary folder, starts the .ci/webdav script on a free port,
 * waits for the server to accept connections, runs the test body and then stops the server. Each
 * test calls AccountStore.init before building a WebDavForm. Each test also runs checked before
 * WebDavAccounts.forAccount, and expects forAccount to find the account the form has just set up.
 * checked fills the form in the order a user would and then waits for its asynchronous check to
 * finish.
 */
package com.bradania.zotero.webdav

import android.content.Context
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.ui.WebDavForm
import com.bradania.desktop.ui.WebDavWords
import com.bradania.mendeley.webdav.ServerUrl
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Settings › Sync › My WebDAV server against a real WebDAV server (rclone, started by `.ci/webdav`). */
class WebDavServerTest {
    /** Runs [block] with a folder and the port of a WebDAV server serving it to reader/secret. */
    private fun served(block: suspend CoroutineScope.(File, Int) -> Unit): Unit = runBlocking {
        val dir = Files.createTempDirectory("webdav").toFile()
        // The property is set only when absent, so the first test's data folder stays the data
        // folder for every later test in the same JVM.
        if (System.getProperty("bradania.dataDir") == null) System.setProperty("bradania.dataDir", File(dir, "data").path)
        // Binding port 0 lets the system pick a free port, and closing the socket leaves that port
        // free for the server to bind.
        val port = ServerSocket(0).use { it.localPort }
        // Walks up from the working directory through its parents and takes the first .ci/webdav
        // it finds, so the test runs from either the module or the repository root; first throws
        // if no ancestor has the script.
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, ".ci/webdav") }.first { it.isFile }
        val server = ProcessBuilder(script.path, File(dir, "served").path, "$port", "reader", "secret")
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        try {
            // Makes up to 100 tries 100 ms apart, about 10 seconds in all; after a connection
            // succeeds, the remaining tries return at once without sleeping, and block runs even
            // if no try succeeded.
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100) }
            block(dir, port)
        } finally {
            server.destroy()
        }
    }

    /** Fills the settings page's form for the server at [url] over plain http and runs its check. */
    private suspend fun checked(form: WebDavForm, url: String, password: String): WebDavForm.Status {
        form.chooseMode(FileSyncMode.WEBDAV)
        form.editScheme(ServerUrl.Scheme.HTTP)
        form.editUrl(url)
        form.editUsername("reader")
        form.editPassword(password)
        form.verify()
        // verify runs the check in the scope handed to the form, so this loop polls every 50 ms,
        // with no time limit, until the status leaves Checking.
        while (form.status is WebDavForm.Status.Checking) delay(50)
        return form.status
    }

    @Test
    fun theServerCheckPassesAndAPdfGoesUpAndComesDown() = served { dir, port ->
        val context = Context(dir)
        AccountStore.init(context)
        // The settings page's form, over plain http: the check passes with no warning of a missing test file.
        val form = WebDavForm(context, "5550001", this)
        assertEquals(WebDavForm.Status.Passed(warning = false), checked(form, "127.0.0.1:$port", "secret"))

        val account = WebDavAccounts.forAccount(context, "5550001")!!
        val pdf = File(dir, "paper.pdf").apply { writeBytes("%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".toByteArray()) }
        val sent = account.upload("ABCD2345", pdf, "paper.pdf", 1_700_000_000_000)
        assertTrue(sent.sent)
        val back = File(dir, "back.pdf")
        assertIs<ZoteroWebDavFiles.Download.Stored>(account.download("ABCD2345", "paper.pdf", sent.md5, back))
        assertContentEquals(pdf.readBytes(), back.readBytes())
    }

    @Test
    fun aWrongPasswordAndAnUnreachableServerAreToldApart() = served { dir, port ->
        val context = Context(dir)
        AccountStore.init(context)
        // What the client refuses with reaches the check's own outcomes and the settings page's words.
        val form = WebDavForm(context, "5550002", this)
        val refused = assertIs<WebDavForm.Status.Failed>(checked(form, "127.0.0.1:$port", "wrong"))
        assertEquals(ServerCheck.Outcome.AUTH, refused.result?.outcome)
        assertEquals(Strings.get("webdav.error.auth"), WebDavWords.of(refused.result!!, form.settings.server))
        // A transfer meets the same refusal as the kind its callers read.
        val account = WebDavAccounts.forAccount(context, "5550002")!!
        assertFailsWith<WebDavError.Auth> { account.download("ABCD2345", "paper.pdf", null, File(dir, "back.pdf")) }
        // A port that was bound and then released has nothing listening on it, which the check
        // must report as unreachable rather than as refused credentials.
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = assertIs<WebDavForm.Status.Failed>(checked(form, "127.0.0.1:$closed", "secret"))
        assertEquals(ServerCheck.Outcome.UNREACHABLE, unreachable.result?.outcome)
    }
}

package com.bradania.zotero.sync

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.library.ZoteroPdfAdd
import com.bradania.mendeley.ink.InkPoint
import com.bradania.stubs.StandIns
import com.bradania.stubs.ZoteroStandIn
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.DesktopEntitlementClient
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.ZoteroInkItemSync
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reader.ReadingPositionSync
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroOAuth
import com.bradania.zotero.zotero.ZoteroSyncContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The Zotero flavour's sync jobs against the stand-in Zotero server: the library, a highlight,
 * an ink stroke, PDFs both ways and a reading position that meets a 412, each through the
 * classes the app itself uses for that job.
 */
class ZoteroSyncTest {
    /** The library's start made the billing client on this test's own stand-in, now stopped: the next tests' gates ask the shared one. */
    @AfterTest
    fun billing() {
        StandIns.shared().applyProperties()
        BillingStore.client = DesktopEntitlementClient()
    }

    /**
     * Seal and open return their input unchanged, so each temporary profile keeps its preferences
     * as plain text.
     */
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    /** A new profile signed in with the stand-in's key, as the key sign-in page does it. */
    private suspend fun signIn(server: StandIns): Pair<Context, ZoteroClient> {
        // Each sign-in gets its own temporary directory, so two calls never share a profile.
        val context = Context(Files.createTempDirectory("zotero-sync").toFile(), plain, emptySet())
        AccountStore.init(context)
        // The key sign-in returns a pair; only the credentials are kept and stored as the account.
        val (credentials, _) = ZoteroOAuth.signInWithKey(server.zotero.apiKey, ZoteroOAuth::keyInfo)
        AccountStore.upsert(credentials)
        // The client is bound to the signed-in user's id, so its requests go to that user's
        // library.
        return context to ZoteroClient(context, credentials.userId)
    }

    /** One request straight to the stand-in's Zotero API, as another Zotero client would send it. */
    private fun send(server: StandIns, method: String, path: String, body: String, vararg headers: Pair<String, String>): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("${server.base}/zotero/users/${ZoteroStandIn.USER_ID}/$path"))
            .header("Zotero-API-Key", server.zotero.apiKey)
            .header("Content-Type", "application/json")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .method(method, HttpRequest.BodyPublishers.ofString(body))
            .build()
        // A new HttpClient for each call. The raw response is returned so that callers can check
        // the status code as well as the body.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    }

    /** Writes objects to the stand-in's library; returns their keys. */
    private fun seed(server: StandIns, what: String, vararg objects: JSONObject): List<String> {
        // Sends every object in one JSON array. The answer's success object is keyed by each
        // object's index as a string.
        val answer = JSONObject(send(server, "POST", what, JSONArray(objects.toList()).toString()).body())
        val success = answer.getJSONObject("success")
        // Fails when any object was not written, and prints the whole answer to show which one.
        assertEquals(objects.size, success.length(), "seeding $what: $answer")
        // Keys come back in the order the objects were given, which lets callers destructure them
        // by position.
        return objects.indices.map { success.getString(it.toString()) }
    }

    /**
     * A journal article placed in the given collection keys; with none, its collections list is
     * empty.
     */
    private fun article(title: String, vararg collections: String) = JSONObject()
        .put("itemType", "journalArticle").put("title", title).put("collections", JSONArray(collections.toList()))

    /**
     * An imported-file PDF attachment under parent, so that file storage and download apply to it.
     */
    private fun pdfAttachment(parent: String) = JSONObject()
        .put("itemType", "attachment").put("parentItem", parent).put("linkMode", "imported_file")
        .put("title", "Full Text PDF").put("contentType", "application/pdf").put("filename", "paper.pdf")

    /** A one-page PDF that reads [line]. */
    internal fun onePagePdf(line: String): ByteArray {
        // One 24-point Helvetica line at x 72, y 700. line must not hold unescaped parentheses or
        // backslashes, or the string literal breaks.
        val content = "BT /F1 24 Tf 72 700 Td ($line) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents 5 0 R >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        )
        // StringBuilder lengths count characters. The output is encoded as ISO-8859-1, one byte
        // per character, so these counts serve as the byte offsets the xref table needs.
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    @Test
    fun aLibraryOfTwoItemsACollectionAndAnAnnotationComesDownAndReadsBack(): Unit = runBlocking {
        StandIns.start(0).use { server ->
            server.applyProperties()
            // The collection is seeded first because the first article names its key in
            // collections.
            val (folder) = seed(server, "collections", JSONObject().put("name", "Reading"))
            val (paper, other) = seed(server, "items", article("Attention Is All You Need", folder), article("Deep Residual Learning"))
            // The attachment needs the paper's key as its parent, so it is written only after the
            // articles.
            val (pdf) = seed(server, "items", pdfAttachment(paper))
            // Stores real PDF bytes for the attachment, so the sync has a file to go with it.
            server.zotero.storeFile(pdf, onePagePdf("Attention"), "paper.pdf")
            seed(
                server, "items",
                JSONObject().put("itemType", "annotation").put("parentItem", pdf).put("annotationType", "highlight")
                    .put("annotationText", "attention is all").put("annotationComment", "key claim")
                    .put("annotationColor", "#ffd400").put("annotationPageLabel", "1")
                    .put("annotationSortIndex", "00000|000010|00082")
                    .put("annotationPosition", JSONObject().put("pageIndex", 0).put("rects", JSONArray().put(JSONArray(listOf(72, 690, 240, 714)))).toString()),
            )

            val (context, client) = signIn(server)
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val library = DesktopLibrary(context, scope)
                library.start()
                // firstLoad is awaited with a 60 s limit so that a stalled sync fails the test
                // instead of hanging it.
                withTimeout(60_000) { library.firstLoad.await() }
                assertTrue(library.status is DesktopLibrary.Status.Synced, "library status ${library.status}")
                // Only the two articles count as documents; the attachment and the annotation are
                // children, not entries of their own.
                assertEquals(setOf(paper, other), library.documents.map { it.id }.toSet())
                assertEquals(listOf("Reading"), library.folders.map { it.name })
                // Only the first article was put in the folder, so the count is 1.
                assertEquals(1, library.folderCount(folder), "members of the folder")

                // What the next start shows before any network: the saved catalog.
                val saved = assertNotNull(LibraryCatalogStore(context, ZoteroStandIn.USER_ID).load(""))
                assertEquals(setOf("Attention Is All You Need", "Deep Residual Learning"), saved.documents.map { it.title }.toSet())
                // The paper's fileId is the key of its PDF attachment, and the folder's members
                // are just the first article.
                assertEquals(pdf, saved.documents.single { it.id == paper }.fileId)
                assertEquals(setOf(paper), saved.memberships[folder])
            } finally {
                // Cancelling stops the library's background jobs before the annotation sync below
                // runs on its own.
                scope.cancel()
            }

            // The paper's annotations come down into a fresh local document.
            val outcome = AnnotationSyncEngine(client, pdf, null).sync(BradaniaCore.annotationsEmpty(pdf))
            assertEquals(1, outcome.report.pulled, outcome.report.debugLine)
            val rows = JSONObject(String(outcome.doc)).getJSONArray("annotations")
            assertEquals("attention is all", rows.getJSONObject(0).getString("text"))
        }
    }

    @Test
    fun aHighlightMadeHereReachesTheServer(): Unit = runBlocking {
        StandIns.start(0).use { server ->
            server.applyProperties()
            val (paper) = seed(server, "items", article("Attention Is All You Need"))
            val (pdf) = seed(server, "items", pdfAttachment(paper))
            val (_, client) = signIn(server)

            val highlight = JSONObject().put("kind", "highlight").put("text", "scaled dot-product attention")
                .put("color", JSONObject().put("r", 255).put("g", 212).put("b", 0))
                .put("positions", JSONArray().put(JSONObject().put("page", 1)
                    .put("top_left", JSONObject().put("x", 72).put("y", 714))
                    .put("bottom_right", JSONObject().put("x", 300).put("y", 690))))
            val doc = BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty(pdf), highlight.toString().toByteArray())
            val outcome = AnnotationSyncEngine(client, pdf, null).sync(doc)
            // The highlight has no server key yet, so the pass creates exactly one remote item.
            assertEquals(1, outcome.report.created, outcome.report.debugLine)

            // single fails on zero items or on more than one, so this also proves the highlight
            // was not written twice.
            val remote = client.childItems(pdf, "annotation", null).single()
            assertEquals("highlight", remote.data.getString("annotationType"))
            assertEquals("scaled dot-product attention", remote.data.getString("annotationText"))
            // The local row now carries the server's key, so the next pass does not create it again.
            assertEquals(0, AnnotationSyncEngine(client, pdf, null).sync(outcome.doc).report.created)
        }
    }

    @Test
    fun anInkStrokeDrawnHereReachesTheServer(): Unit = runBlocking {
        StandIns.start(0).use { server ->
            server.applyProperties()
            val (paper) = seed(server, "items", article("Attention Is All You Need"))
            val (pdf) = seed(server, "items", pdfAttachment(paper))
            val (context, client) = signIn(server)

            val store = InkSidecarStore(File(context.filesDir, "paper.pdf"))
            val points = listOf(InkPoint(100.0, 500.0, 0.0, 0.5), InkPoint(150.0, 520.0, 0.01, 0.5), InkPoint(200.0, 510.0, 0.02, 0.5))
            // Adds one stroke of the three points to an empty ink document for the attachment.
            val doc = store.addStroke(BradaniaCore.inkEmpty(pdf), 0, paper, points, "#ff0000ff", 2.0)
            val outcome = ZoteroInkItemSync(client, pdf, null).sync(doc)
            // The stroke has no server key yet, so the first pass creates one remote item.
            assertEquals(1, outcome.report.created, outcome.report.debugLine)

            val remote = client.childItems(pdf, "annotation", null).single()
            assertEquals("ink", remote.data.getString("annotationType"))
            val paths = JSONObject(remote.data.getString("annotationPosition")).getJSONArray("paths")
            assertEquals(1, paths.length())
            // Three points give six numbers, 3 × 2, so the path holds each point's x and y and
            // nothing more.
            assertEquals(6, paths.getJSONArray(0).length())
            // Passing the document returned by the first sync, which records the created item,
            // leaves nothing to create.
            assertEquals(0, ZoteroInkItemSync(client, pdf, null).sync(outcome.doc).report.created)
        }
    }

    @Test
    fun anItemsPdfDownloadsAndOpensAndAPdfAddedFromDiskIsStoredOnTheServer(): Unit = runBlocking {
        StandIns.start(0).use { server ->
            server.applyProperties()
            val (paper) = seed(server, "items", article("Attention Is All You Need"))
            val (pdf) = seed(server, "items", pdfAttachment(paper))
            val bytes = onePagePdf("Attention")
            server.zotero.storeFile(pdf, bytes, "paper.pdf")
            val (context, client) = signIn(server)

            // The paper is picked from the client's own listing, so the download starts from the
            // same document object the app would use.
            val doc = client.documents(null).documents.single { it.id == paper }
            val fetched = PdfDownloads.fetch(client, context, doc)
            // The downloaded file must match the stored bytes exactly.
            assertContentEquals(bytes, fetched.file.readBytes())
            // It must also open as a PDF with its one page.
            assertEquals(1, PdfiumEngine.open(fetched.file).pageCount())

            val added = onePagePdf("Added from disk")
            // Adds a new item with a PDF made from bytes read from disk; the result must name the
            // attachment created to hold the file.
            val created = ZoteroPdfAdd.add(client, context, "added-from-disk.pdf", added, Analytics.AddVia.ADD_BUTTON, "active")
            val fileId = assertNotNull(created.fileId)
            // The server holds exactly the bytes that were added.
            assertContentEquals(added, server.zotero.fileBytes(fileId))
            // The server's attachment points back at the new item as its parent.
            assertEquals(created.id, server.zotero.item(fileId)?.getString("parentItem"))
        }
    }

    @Test
    fun aReadingPositionWrittenMeanwhileOnAnotherDeviceIsAdoptedOnA412(): Unit = runBlocking {
        StandIns.start(0).use { server ->
            server.applyProperties()
            val (paper) = seed(server, "items", article("Attention Is All You Need"))
            val (pdf) = seed(server, "items", pdfAttachment(paper))
            val (context, client) = signIn(server)
            val positions = ReadingPositionSync(context, client)
            val paperContext = ZoteroSyncContext(client, paper, pdf, "")
            // With no conflict, push returns the page it wrote, 3.
            assertEquals(3, positions.push(paperContext, 3))

            // Another device moves on to page 7, writing against the version this one also knows.
            val key = ZoteroClient.lastPageIndexSettingKey(null, pdf)
            // Reads the setting's current version, the same one this device last saw, so the other
            // write is conditioned on it.
            val version = client.settings().getValue(key).version
            // If-Unmodified-Since-Version makes the write conditional. The 204 means it was
            // accepted and the setting's version moved past the one this device holds.
            val other = send(server, "PUT", "settings/$key", JSONObject().put("value", 7).toString(), "If-Unmodified-Since-Version" to "$version")
            assertEquals(204, other.statusCode())

            // This device's next write meets a 412 and takes the newer page instead of overwriting it.
            assertEquals(7, positions.push(paperContext, 5))
            // The server still holds 7, so the refused write left the other device's page in
            // place.
            assertEquals(7, client.settings().getValue(key).value)
            // The position stored locally now matches the page that was adopted.
            assertEquals(7, positions.lastSeenPage(paperContext))
        }
    }
}

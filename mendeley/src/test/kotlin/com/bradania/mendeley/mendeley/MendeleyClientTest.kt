package com.bradania.mendeley.mendeley

import android.content.Context
import android.content.PreferenceSealer
import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Sync with the Mendeley API through MendeleyClient, against the stand-in that README starts. */
class MendeleyClientTest {
    private val plain = object : PreferenceSealer {
        override fun seal(plain: String) = plain
        override fun open(sealed: String) = sealed
    }

    @Test
    fun aSignedInClientSyncsDocumentsFoldersFilesAndAnnotations() = runBlocking {
        StandIns.start(0).use { server ->
            val dir = Files.createTempDirectory("mendeley").toFile()
            val client = MendeleyClient(
                Context(dir, plain, emptySet()), null, "${server.base}/mendeley",
                tokenUrl = "${server.base}/api/mendeley/token",
            )
            client.exchangeCode(server.mendeley.issueCode())
            assertTrue(client.isSignedIn)

            val pdf = "%PDF-1.4 test".toByteArray()
            val created = client.createDocumentFromPdf("paper.pdf", pdf)
            val id = created.document.id
            assertEquals(listOf(id), client.documents().map { it.id })

            val folder = client.createFolder("Reading")
            client.addDocumentToFolder(folder.id, id)
            assertEquals(setOf(id), client.folderDocumentIds(folder.id))

            val file = client.files(id).single()
            val copy = File(dir, "copy.pdf")
            client.downloadFile(file.id, copy)
            assertTrue(copy.readBytes().contentEquals(pdf))

            val body = JSONObject().put("document_id", id).put("type", "highlight").put("text", "marked")
                .put("positions", JSONArray().put(JSONObject().put("page", 1)
                    .put("top_left", JSONObject().put("x", 10).put("y", 20))
                    .put("bottom_right", JSONObject().put("x", 30).put("y", 40))))
            val annotationId = JSONObject(client.createAnnotation(body.toString().toByteArray())).getString("id")
            assertEquals(annotationId, JSONArray(client.fetchAnnotationsJson(id)).getJSONObject(0).getString("id"))

            // An access token that has run out is refreshed and the call goes through.
            server.mendeley.expireAccessTokens()
            client.deleteAnnotation(annotationId)
            assertEquals(0, JSONArray(client.fetchAnnotationsJson(id)).length())
        }
    }
}

package com.bradania.mendeley.mendeley

import android.content.Context
import androidx.core.net.toUri
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin HTTP client for the Mendeley Web API.
 */
class MendeleyClient private constructor(private val appContext: Context) {
    private val apiBase: String = MendeleyConfig.apiBase

    internal val http: OkHttpClient = OkHttpClient()

    private val annotationAccept = MendeleyJson.ANNOTATIONS_ACCEPT

    /** Annotation ids deleted since [sinceIso], optionally scoped to a group. */
    suspend fun annotationIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        val collected = mutableSetOf<String>()
        val urlBuilder = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
        if (groupId != null) {
            urlBuilder.appendQueryParameter("group_id", groupId)
        }
        // The filter is appended after the optional group_id, and paging follows the returned
        // links from this first URL.
        val url = urlBuilder.appendQueryParameter("deleted_since", sinceIso).build().toString()
        eachPage(url, annotationAccept) { page -> collectAnnotationIds(collected, page) }
        return collected
    }

    suspend fun createAnnotation(body: ByteArray): String {
        val resp = request(
            "POST",
            "$apiBase/annotations",
            accept = annotationAccept,
            contentType = annotationAccept,
            bodyBytes = body,
        )
        // use closes the response even when reading the body throws; the raw JSON text is returned
        // for the caller to parse.
        resp.use { return it.body.string() }
    }

    suspend fun updateAnnotation(id: String, body: ByteArray): String {
        val resp = request(
            "PATCH",
            "$apiBase/annotations/$id",
            accept = annotationAccept,
            contentType = annotationAccept,
            bodyBytes = body,
        )
        resp.use { return it.body.string() }
    }

    /** Delete an annotation. A 404 is treated as already deleted. */
    suspend fun deleteAnnotation(id: String) {
        try {
            val resp = request(
                "DELETE",
                "$apiBase/annotations/$id",
                accept = annotationAccept,
                contentType = null,
                bodyBytes = null,
            )
            // The response body is not needed, but closing it releases the connection back to the
            // pool.
            resp.close()
        } catch (e: MendeleyApiException) {
            // A 404 means the annotation is already gone, so repeating a delete succeeds; every
            // other API error still propagates.
            if (e.code == 404) return
            throw e
        }
    }

    /**
     * Download a file's bytes into [destination], resolving the API's redirect and
     * fetching its target without the Authorization header.
     */
    suspend fun downloadFile(fileId: String, destination: File) = withContext(Dispatchers.IO) {
        // Resolve the redirect URL without following it.
        val url = "$apiBase/files/$fileId"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${validAccessToken()}")
            .header("User-Agent", "Bradania-Android/0.1")
            .build()
        // This client is built without following redirects, so the 3xx itself arrives here; any
        // other status, including a 200, is rejected because the file bytes are expected only at
        // the Location target.
        val location = noRedirectHttp.newCall(req).execute().use { resp ->
            if (resp.code !in 300..399) {
                throw MendeleyApiException(resp.code, "expected redirect")
            }
            resp.header("Location") ?: throw MendeleyApiException(resp.code, "no Location")
        }
        // Fetch the redirect target without the Authorization header, writing to a temp file.
        val s3Req = Request.Builder().url(location).header("User-Agent", "Bradania-Android/0.1").build()
        // The plain client is used for the target so the bearer token is never sent to the storage
        // host; a non-2xx there raises a storage error rather than an API error.
        http.newCall(s3Req).execute().use { s3 ->
            if (!s3.isSuccessful) throw MendeleyStorageException(s3.code)
            destination.parentFile?.mkdirs()
            // Download to a temp file and move it into place only once it is complete.
            val body = s3.body
            // The temp file sits beside the destination so the final commit can replace it in one
            // step and a reader never sees a partial PDF.
            val tmp = AtomicFiles.tempFor(destination)
            try {
                FileOutputStream(tmp).use { out -> body.byteStream().copyTo(out) }
                // A zero-byte body counts as a failed download, so an empty file is never
                // committed over an existing copy.
                check(tmp.length() > 0L) { "empty download" }
            } catch (e: Throwable) {
                tmp.delete()
                throw e
            }
            if (!AtomicFiles.commit(tmp, destination, false)) {
                throw IOException("download not put in place")
            }
        }
    }

    val cachedFilesDir: File get() = AccountStore.filesDir(appContext, profileId)
    /**
     * Cached files are keyed only by file id under the profile's directory, so two profiles never
     * share a cached PDF.
     */
    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    private fun collectDocumentIds(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(page.getJSONObject(i).getString("id"))
        }
    }

    private fun collectDocuments(collected: MutableList<RemoteDocument>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(parseDocument(page.getJSONObject(i)))
        }
    }

    private fun collectGroups(collected: MutableList<RemoteGroup>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val g = page.getJSONObject(i)
            collected.add(
                RemoteGroup(
                    id = g.getString("id"),
                    name = g.optString("name").ifEmpty { "(group)" },
                ),
            )
        }
    }

    private fun collectFolders(collected: MutableList<RemoteFolder>, page: JSONArray) {
        for (i in 0 until page.length()) {
            val f = page.getJSONObject(i)
            collected.add(
                RemoteFolder(
                    id = f.getString("id"),
                    name = f.optString("name").ifEmpty { "(untitled)" },
                    parentId = f.optString("parent_id").ifEmpty { null },
                ),
            )
        }
    }

    private fun collectFolderDocumentIds(collected: MutableSet<String>, page: JSONArray) {
        for (i in 0 until page.length()) {
            collected.add(page.getJSONObject(i).getString("id"))
        }
    }

    private fun collectAnnotationsJson(all: JSONArray, page: JSONArray) {
        for (i in 0 until page.length()) {
            all.put(page.get(i))
        }
    }

    private fun collectLibraryAnnotations(collected: MutableList<JSONObject>, page: JSONArray) {
        for (i in 0 until page.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole page.
            page.optJSONObject(i)?.let { collected.add(it) }
        }
    }

}

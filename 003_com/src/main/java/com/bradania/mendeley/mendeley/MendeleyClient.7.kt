package com.bradania.mendeley.mendeley

import android.content.Context
import androidx.core.net.toUri
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MendeleyClient(
    private val appContext: Context,
    private val apiBase: String
) {
    /**
     * Shared client; noRedirectHttp is derived from it and shares its connection pool.
     */
    internal val http: OkHttpClient = OkHttpClient()

    // Used for the first leg of a file download, which has to stop at the redirect.
    private val noRedirectHttp: OkHttpClient = http.newBuilder().followRedirects(false).build()

    private val annotationAccept: String = MendeleyConfig.ANNOTATION_ACCEPT

    /** All annotation JSONs, paginated (GET /annotations).
     * [modifiedSinceIso] limits the result to annotations modified since then; [groupId] scopes it to one group. */
    suspend fun libraryAnnotations(
        modifiedSinceIso: String? = null,
        groupId: String? = null
    ): List<JSONObject> {
        // Results from every page are gathered in memory before returning; an empty server result
        // yields an empty list.
        val collected = mutableListOf<JSONObject>()
        val url = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
            .apply {
                // Optional server-side group scope.
                if (groupId != null) appendQueryParameter("group_id", groupId)
                // With both parameters null, the query covers every annotation visible to the
                // user.
                if (modifiedSinceIso != null) appendQueryParameter("modified_since", modifiedSinceIso)
            }
            .build().toString()
        eachPage(url, annotationAccept) { page ->
            for (i in 0 until page.length()) collected.add(page.getJSONObject(i))
        }
        return collected
    }

    /** Annotation IDs deleted on the server since [sinceIso]. Pass `groupId` to scope
     * the query to one group. */
    suspend fun annotationIdsDeletedSince(sinceIso: String, groupId: String? = null): Set<String> {
        // A set, so an ID repeated across pages is kept once.
        val collected = mutableSetOf<String>()
        val url = "$apiBase/annotations".toUri().buildUpon()
            .appendQueryParameter("limit", "20")
            .apply {
                if (groupId != null) appendQueryParameter("group_id", groupId)
                appendQueryParameter("deleted_since", sinceIso)
            }
            .build().toString()
        eachPage(url, annotationAccept) { page ->
            for (i in 0 until page.length()) collected.add(page.getJSONObject(i).getString("id"))
        }
        return collected
    }

    /** POST /annotations. Returns the response body JSON string. */
    suspend fun createAnnotation(body: ByteArray): String =
        request("POST", "$apiBase/annotations", annotationAccept, annotationAccept, body).use { it.body.string() }

    /** PATCH /annotations/{id}. Returns the response body JSON string. */
    suspend fun updateAnnotation(id: String, body: ByteArray): String =
        request(
            method = "PATCH",
            url = "$apiBase/annotations/$id",
            accept = annotationAccept,
            contentType = annotationAccept,
            body = body
        ).use { it.body.string() }

    /** DELETE /annotations/{id}. Idempotent — silently ignores 404 (already gone). */
    suspend fun deleteAnnotation(id: String) {
        try {
            // The response is closed unread; only the status matters, and errors arrive as
            // MendeleyApiException.
            request("DELETE", "$apiBase/annotations/$id", annotationAccept, null, null).use { /* drop */ }
        } catch (e: MendeleyApiException) {
            // 404 means the annotation is already gone; treat as success.
            if (e.code != 404) throw e
        }
    }

    /** Directory holding this profile's cached files. */
    val cachedFilesDir: File get() = AccountStore.filesDir(appContext, profileId)

    /**
     * The cache name is the file ID plus ".pdf", so cached files map one-to-one to file IDs within
     * this profile.
     */
    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    /**
     * GET /files/{id} answers with a redirect to the file's CDN URL.
     *
     * Download flow:
     * 1. Request `/files/{id}` with the auth header and stop at the redirect (don't follow).
     * 2. Request the `Location` URL without the auth header.
     * 3. Write the bytes to a `.part` file next to [destination], then move it into place.
     */
    suspend fun downloadFile(fileId: String, destination: File): Boolean = withContext(Dispatchers.IO) {
        val firstReq = Request.Builder()
            .url("$apiBase/files/$fileId")
            .header("Authorization", "Bearer ${validAccessToken()}")
            .header("User-Agent", "Bradania-Android/0.1")
            .build()
        // The auth-bearing request must not follow redirects, so the bearer token is only sent to
        // the API host; any non-3xx answer, including 200, is an error here.
        val cdnUrl = noRedirectHttp.newCall(firstReq).execute().use { resp ->
            if (resp.code !in 300..399) throw MendeleyApiException(resp.code, "expected redirect")
            val location = resp.header("Location") ?: throw MendeleyApiException(resp.code, "no Location")
            location
        }

        // The CDN request carries no Authorization header, so the token never leaves the API host.
        val cdnReq = Request.Builder().url(cdnUrl).header("User-Agent", "Bradania-Android/0.1").build()
        http.newCall(cdnReq).execute().use { resp ->
            if (!resp.isSuccessful) throw MendeleyApiException(resp.code, "cdn download failed")
            destination.parentFile?.mkdirs()
            // Bytes land in a sibling ".part" file so a failed or partial download never leaves a
            // truncated file at destination.
            val tmp = File(destination.parentFile, "${destination.name}.part")
            tmp.outputStream().use { out -> resp.body.byteStream().copyTo(out) }
            // A zero-length body counts as a failed download and the existing destination is left
            // untouched.
            if (tmp.length() <= 0L) throw IllegalStateException("empty download")
            // Only a non-empty, fully written temp file is moved over destination.
            AtomicFiles.replace(tmp, destination)
        }
    }

    /**
     * GET /groups — the groups of the user, all pages.
     */
    suspend fun groups(): List<RemoteGroup> {
        val out = mutableListOf<RemoteGroup>()
        // Groups use a page size of 100, while annotation queries use 20.
        eachPage("$apiBase/groups?limit=100", MendeleyConfig.ANNOTATION_ACCEPT) { page ->
            for (i in 0 until page.length()) {
                val g = page.getJSONObject(i)
                // A missing or empty group name falls back to "(group)" so callers always get a
                // displayable label; a missing id throws.
                out.add(RemoteGroup(g.getString("id"), g.optString("name").ifEmpty { "(group)" }))
            }
        }
        return out
    }
}

package com.bradania.zotero.reader

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The OkHttp client behind the structure lookup, built on first use.
 *
 * Short timeouts bound a hang. callTimeout also covers a slow-drip socket
 * that keeps readTimeout happy. retryOnConnectionFailure(false) stops a
 * failed connection from being replayed automatically.
 */
internal val structureClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS).retryOnConnectionFailure(false).build()
}

/**
 * The structure fetch over OkHttp: a [StructureRequest] is sent as an
 * `okhttp3` call and answered as a [StructureResponse], so callers stay
 * free of OkHttp types. The blocking `execute()` runs on [Dispatchers.IO].
 */
val okHttpStructureFetch: suspend (StructureRequest) -> StructureResponse = { request ->
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(request.url)
        // header() replaces rather than appends, so each name appears once.
        for ((header, value) in request.headers) builder.header(header, value)
        // Only POST carries a body; any other method, including one spelled in lower case, is sent
        // as a GET with no body.
        if (request.method == "POST") {
            // A POST with a null body still sends an empty JSON-typed body, since OkHttp requires
            // one for POST.
            builder.post((request.body ?: "").toRequestBody("application/json".toMediaType()))
        }
        // use closes the response, releasing its connection; a non-2xx status is returned as data
        // rather than thrown, so callers judge it by status.
        structureClient.newCall(builder.build()).execute().use { response ->
            StructureResponse(response.code, response.body.bytes())
        }
    }
}

package com.bradania.zotero.reader

/**
 * One lookup call's outbound request. A structure-local shape, not an
 * okhttp3 type, so the lookup builds and parses without a network
 * dependency. [body] is sent as JSON when [method] is POST.
 */
class StructureRequest(
    val url: String,
    val method: String = "GET",
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

/*
 * Describes one lookup GET: the target URL plus request headers, none by default.
 */
package com.bradania.mendeley.rename

class PaperLookupRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
)

/*
 * Holds the HTTP status code and raw body bytes that a lookup fetch returned.
 */
package com.bradania.mendeley.rename

class PaperLookupResponse(
    val status: Int,
    val body: ByteArray,
)

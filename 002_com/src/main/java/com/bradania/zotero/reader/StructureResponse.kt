package com.bradania.zotero.reader

/** One reply: the HTTP status plus the body bytes. */
class StructureResponse(
    val status: Int,
    val body: ByteArray,
)

package com.bradania.zotero.zotero

/** A Zotero API failure. [code] is 0 for non-HTTP failures. */
open class ZoteroApiException(
    val code: Int,
    message: String,
) : Exception(message)

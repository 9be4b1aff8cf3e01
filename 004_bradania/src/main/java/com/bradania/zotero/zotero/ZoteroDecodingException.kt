package com.bradania.zotero.zotero

/** A response whose shape could not be decoded at all. */
class ZoteroDecodingException(message: String) : ZoteroApiException(0, message)

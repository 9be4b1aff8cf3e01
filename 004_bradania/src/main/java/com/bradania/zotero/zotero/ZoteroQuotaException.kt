package com.bradania.zotero.zotero

/** HTTP 413: the upload exceeds the account's storage quota. */
class ZoteroQuotaException(message: String) : ZoteroApiException(413, message)

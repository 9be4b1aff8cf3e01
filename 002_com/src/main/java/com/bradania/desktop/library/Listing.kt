package com.bradania.desktop.library

import com.bradania.zotero.zotero.ZoteroClient

/** Document list tagged with the inputs that produced it. */
class Listing(val inputs: ListInputs, val documents: List<ZoteroClient.RemoteDocument>)

package com.bradania.zotero.webdav

import kotlinx.coroutines.delay

/** The real delays. */
internal val zoteroWebDavFilesDelay: suspend (Long) -> Unit = { delay(it) }

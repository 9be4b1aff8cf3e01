package com.bradania.zotero.webdav

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** MD5 of [file]. */
private suspend fun CoroutineScope.uploadHash(file: File): String =
    ZoteroZip.md5(file)

package com.bradania.zotero.webdav

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Zips [file] as [filename] into [zip]. */
private suspend fun CoroutineScope.createUploadZip(file: File, filename: String, zip: File): String =
    ZoteroZip.create(file, filename, zip)

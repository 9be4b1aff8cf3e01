package com.bradania.zotero.webdav

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Pulls the attachment out of its ZIP into the part file. */
private suspend fun CoroutineScope.extractStaged(
    staged: File,
    filename: String,
    part: File,
): ZoteroZip.Extracted = ZoteroZip.extract(staged, filename, part)

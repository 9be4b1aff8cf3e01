package com.bradania.desktop.companion

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Write [snapshot], encoded in [document]'s format, to [copy]; true when the
 * write succeeded.
 */
private fun CoroutineScope.written(copy: File, document: NoteDocument, snapshot: String): Boolean =
	runCatching { NoteDocument.write(copy, document.format.encode(snapshot)) }.isSuccess

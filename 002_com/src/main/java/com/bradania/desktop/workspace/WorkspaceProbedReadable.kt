package com.bradania.desktop.workspace

import android.util.Log
import com.bradania.desktop.platform.readBytesShared
import com.bradania.zotero.companion.DocumentFormat
import com.bradania.desktop.companion.UnreadableDocumentException
import java.io.File
import java.io.IOException

// Whether the file parses as the given format.
internal class WorkspaceProbedReadable(
  private val format: DocumentFormat,
  private val file: File,
) {
  /**
   * Only an unreadable-document error yields false; the file is read fully to probe it.
   */
  fun readable(): Boolean =
    try {
      format.parse(file.readBytesShared())
      true
    } catch (cause: UnreadableDocumentException) {
      // The log records only the parser's message.
      Log.i("BradaniaWorkspace", "not shown: ${cause.message}")
      false
    } catch (_: IOException) {
      // A read error does not mark the file unreadable.
      true
    }
}

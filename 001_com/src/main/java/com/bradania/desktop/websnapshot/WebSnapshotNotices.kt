package com.bradania.desktop.websnapshot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.sync.SyncCatalog
import com.bradania.mendeley.sync.isLocalOnly
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.mendeley.websnapshot.WebSnapshotPdf
import java.io.File

/**
 * Observable "these web marks stay with this computer" signal for the local-only
 * creation path.
 */
object WebSnapshotNotices {
  /**
   * True right after a creation left its marks on this machine only because the target file
   * is local-only. Cleared via [dismiss].
   */
  var marksStayLocal: Boolean by singletonStateOf(false)
    /**
     * Only markMade and dismiss change the flag.
     */
    private set

  /**
   * Called with the just-created PDF. Raises the notice when the file is local-only and
   * [WebSnapshotPdf.takeMarksNotice] allows it; a failed catalog lookup counts as not local-only.
   */
  fun markMade(pdf: File) {
    // The file id is taken to be the PDF name with its ".pdf" suffix removed. A name without that
    // suffix is used as it is.
    val fileId = pdf.name.removeSuffix(".pdf")
    val context = DesktopPlatform.context
    // A failed catalog lookup counts as not local-only, so errors never raise the notice.
    val localOnly =
      runCatching { SyncCatalog(context).isLocalOnly(fileId) }.getOrDefault(false)
    // takeMarksNotice is only consulted when the file is local-only, because && short-circuits.
    if (localOnly && WebSnapshotPdf.takeMarksNotice(context)) marksStayLocal = true
  }

  /**
   * The notice is cleared here without touching takeMarksNotice, so the next local-only creation
   * can raise it again if takeMarksNotice allows.
   */
  fun dismiss() {
    marksStayLocal = false
  }
}

package com.bradania.desktop.export

import com.bradania.desktop.cite.CitedRows
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.library.DesktopLibrary
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a note for every paper that already has highlights and no note yet.
 */
object NotesFolderBackfill {

  /** Everything a backfill run needs for one library. */
  class Library(
    val accountId: String,
    val documents: List<ZoteroClient.RemoteDocument>,
    val groupId: String?,
    /** Downloaded papers that have an annotation sidecar on disk. */
    val annotatedPapers: () -> List<OpenPaper>,
    /** Refreshes the stored Zotero highlights; null when signed out or not unlocked. */
    val readZotero: (suspend () -> Unit)?,
    val zoteroRows: () -> List<ZoteroAnnotationRow>,
    val pdfOf: (fileId: String) -> File,
  )

  suspend fun run(library: Library, askZotero: Boolean = true) {
    /**
     * Documents without a file id are dropped, since both sidecars and Zotero rows are matched by
     * file id; with none left there is nothing to backfill.
     */
    val documentByFile = library.documents.filter { !it.fileId.isNullOrEmpty() }.associateBy { it.fileId!! }
    if (documentByFile.isEmpty()) return

    val fromLocalSidecars = withContext(Dispatchers.IO) { library.annotatedPapers() }
    val localFiles = fromLocalSidecars.mapTo(HashSet()) { it.fileId }
    /**
     * Refreshed before the rows are read, so this run sees highlights just pulled from Zotero.
     */
    library.readZotero?.invoke()
    // Zotero rows for files that already have a sidecar are skipped.
    val fromZotero = withContext(Dispatchers.IO) { library.zoteroRows() }
      .filterNot { it.fileId in localFiles }
      .groupBy { it.fileId }

    for (paper in fromLocalSidecars) {
      val document = documentByFile[paper.fileId] ?: continue
      // Checked per paper, not once, because the folder can be cleared or the account switched
      // while the suspending writes run; the loop stops at the first failure.
      if (!allowed(library)) return
      val target = document.paperFor(library.groupId, paper.file)
      // An existing note is never overwritten, so running the backfill twice writes nothing new.
      if (NotesFolder.knows(target)) continue
      val highlights = withContext(Dispatchers.IO) { readHighlights(paper) }
      NotesFolder.write(target, highlights, askMendeley = askZotero, createOnly = true)
    }

    /**
     * Zotero-only papers come second so a local sidecar always wins for the same file. Sorting by
     * file id gives a stable write order between runs.
     */
    for ((fileId, rows) in fromZotero.toSortedMap()) {
      val document = documentByFile[fileId] ?: continue
      if (!allowed(library)) return
      // Zotero-only papers may have no local copy, so the target points at the path the PDF would
      // have under the account's files folder.
      val target = document.paperFor(library.groupId, library.pdfOf(fileId))
      if (NotesFolder.knows(target)) continue
      // Rows are ordered by page, then by sort index within a page; a missing sort index sorts as
      // empty, before any set one on the same page.
      val highlights = rows.sortedWith(compareBy<ZoteroAnnotationRow> { it.page }.thenBy { it.sortIndex ?: "" })
        .map { it.noteRow() }
      NotesFolder.write(target, highlights, askMendeley = askZotero, createOnly = true)
    }
  }

  /** Writes only while a notes folder is set and this library's account is still the active one. */
  private fun allowed(library: Library): Boolean =
    NotesFolder.folder != null && library.accountId == AccountStore.activeIdOrAnonymous

  /** The paper for a document, pointing at the given PDF. */
  private fun ZoteroClient.RemoteDocument.paperFor(groupId: String?, pdf: File): OpenPaper =
    CitedRows.paper(this, groupId ?: this.groupId).copy(file = pdf, fileId = fileId ?: "", filehash = filehash)

  fun of(library: DesktopLibrary): Library {
    val context = DesktopPlatform.context
    val accountId = library.profileId
    val groupId = library.group?.id
    val libraryKey = ZoteroAnnotationMirror.libraryKey(groupId)
    val annotationStore = ZoteroAnnotationStore.forAccount(context, accountId)
    // Without stored tokens the Zotero side is skipped entirely: no pull and no rows.
    val hasSession = AccountStore.tokens(accountId) != null
    return Library(
      accountId = accountId,
      documents = library.documents,
      groupId = groupId,
      annotatedPapers = { CrossPaperIndex(context, accountId).downloadedPapers().map { it.openPaper }.filter { AnnotationSidecarStore.sidecarFor(it.file).isFile } },
      readZotero = if (hasSession && BillingStore.entitlements.isUnlocked) suspend { readZoteroAnnotations(context, accountId, libraryKey, groupId, annotationStore) } else null,
      zoteroRows = { if (hasSession) annotationStore.rows(libraryKey) else emptyList() },
      pdfOf = { fileId -> File(AccountStore.filesDir(context, accountId), "$fileId.pdf") },
    )
  }
}

package com.bradania.desktop.library

import android.content.Context
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/** Resolve the staged PDF to a metadata snapshot via
 *  [com.bradania.zotero.rename.PaperRenameApp.pdfAddMetadata]. */
internal suspend fun pdfAddMetadataFor(
    context: Context,
    name: String,
    staged: File,
): ZoteroClient.PdfAddMetadata =
    PaperRenameApp.pdfAddMetadata(context, staged, name)

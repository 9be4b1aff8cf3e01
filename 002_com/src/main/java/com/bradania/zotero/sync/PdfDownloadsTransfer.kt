package com.bradania.zotero.sync

import com.bradania.zotero.zotero.ZoteroReadRelay

import java.io.File

/** Has the provider write the wanted file into [target]. */
internal fun transferFile(
    provider: ZoteroReadRelay.Provider,
    want: PdfDownloads.Want,
    target: File,
) {
    // Whatever the provider throws reaches the caller unchanged.
    provider.file(want.fileId, want.groupId, target)
}

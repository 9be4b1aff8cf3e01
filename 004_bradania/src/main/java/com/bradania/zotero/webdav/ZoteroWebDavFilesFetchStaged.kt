package com.bradania.zotero.webdav

import java.io.File

/** Downloads the ZIP of item [itemKey] into [staged], capped at 2 GiB plus 1 MiB. */
private suspend fun ZoteroWebDavFiles.fetchStaged(
    itemKey: String,
    staged: File,
    onProgress: (Long, Long) -> Unit,
): Int = client.getFile(
    zipUrl(itemKey),
    staged,
    2_148_532_224L,
    false,
    onProgress,
)

package com.bradania.desktop.workspace

import com.bradania.mendeley.mendeley.AccountStore
import java.io.File

/** Copy [source] into the account's local files, named by its hash, and open it as a local paper. */
internal suspend fun Workspace.createLocalPaper(source: File, title: String): OpenPaper {
    val filehash = LocalPapers.hashOf(source)
    val dir = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local").apply { mkdirs() }
    // Naming by hash means the same PDF imported twice shares one copy, so an existing copy is
    // kept, not overwritten.
    val copy = File(dir, "$filehash.pdf")
    if (!copy.exists()) source.copyTo(copy)
    LocalPapers.remember(context, filehash, title)
    return OpenPaper(
        documentId = "local:$filehash",
        title = title,
        file = copy,
        fileId = "local-$filehash",
        filehash = null,
        groupId = null,
        openSerial = Workspace.serials.incrementAndGet(),
    )
}

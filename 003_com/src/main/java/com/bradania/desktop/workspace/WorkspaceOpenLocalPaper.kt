package com.bradania.desktop.workspace

import com.bradania.mendeley.mendeley.AccountStore

import java.io.File
import java.security.MessageDigest

/** Hashes [source], copies it into the active account's local folder and builds the [OpenPaper]
 *  for it. [title] is what the paper is shown under. */
internal fun Workspace.makeLocalPaper(source: File, title: String): OpenPaper {
    // A stable id derived from the content so re-importing the same file maps to the same paper
    // instead of piling up duplicates.
    val digest = MessageDigest.getInstance("SHA-256")
    source.inputStream().use { input ->
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    // 32 digest bytes become 64 hex characters, and only the first 24 are kept as the id.
    val id = digest.digest().joinToString("") { "%02x".format(it) }.take(24)

    val dir = File(AccountStore.filesDir(context, AccountStore.activeIdOrAnonymous), "local")
    dir.mkdirs()
    val file = File(dir, "$id.pdf")
    // Files are named by content hash, so an existing file already holds these bytes and is not
    // copied again.
    if (!file.exists()) source.copyTo(file, overwrite = false)
    LocalPapers.remember(context, id, title)

    return OpenPaper(
        documentId = "local:$id",
        title = title,
        file = file,
        fileId = "local-$id",
        filehash = null,
        groupId = null,
        openSerial = Workspace.serials.incrementAndGet(),
    )
}

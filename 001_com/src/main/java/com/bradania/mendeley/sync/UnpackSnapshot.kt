package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.websnapshot.WebSnapshotFiles
import com.bradania.mendeley.websnapshot.WebSnapshotPdf

import java.io.File

// Unpack a downloaded snapshot into the staging folder; a failure is reported
// and then rethrown.
internal suspend fun unpackSnapshot(
    downloaded: File,
    file: MendeleyClient.RemoteFile,
    staging: File,
): WebSnapshotFiles.Unpacked = try {
    // Unpacked content goes into a "files" subfolder of staging.
    WebSnapshotFiles.unpack(downloaded, file.fileName, staging.resolve("files"))
} catch (e: WebSnapshotPdf.Failed) {
    // The failure is reported before rethrowing, so callers still see the original exception and
    // can stop the sync.
    WebSnapshotPdf.unpackFailed(file.id, e)
    throw e
}

package com.bradania.mendeley.sync

import android.content.Context

import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.websnapshot.WebSnapshotFiles

import java.io.File

// The staging folder for a file, under the app's cache directory.
private suspend fun stagingFolderFor(context: Context, file: MendeleyClient.RemoteFile): File =
    WebSnapshotFiles.stagingFolder(context.cacheDir, file.id)

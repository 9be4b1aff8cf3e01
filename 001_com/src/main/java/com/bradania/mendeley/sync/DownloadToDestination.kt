package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyClient

import java.io.File

// Download a remote file into the given destination.
internal suspend fun downloadToDestination(
    client: MendeleyClient,
    fileId: String,
    destination: File,
) = client.downloadFile(fileId, destination)

package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyClient

import java.io.File

// Where a given file is cached by the client.
internal fun cachedFilePathOf(client: MendeleyClient, id: String): File =
    client.cachedFilePath(id)

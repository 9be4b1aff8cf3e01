package com.bradania.mendeley.sync

import com.bradania.mendeley.mendeley.MendeleyClient

// The file listing for a document.
internal suspend fun fetchFiles(client: MendeleyClient, documentId: String) =
  client.files(documentId)

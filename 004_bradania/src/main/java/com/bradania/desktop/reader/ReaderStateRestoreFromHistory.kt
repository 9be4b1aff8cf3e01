package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

/** Restores the history entry [entryId]. */
internal suspend fun AnnotationDocModel.restoreFromHistory(entryId: String) =
    restoreFromHistory(entryId)

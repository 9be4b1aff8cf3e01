/*
 * Restores the annotation model from the history entry with the given id.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.annotations.AnnotationDocModel

private suspend fun AnnotationDocModel.restoreFromHistoryEntry(entryId: String) = restoreFromHistory(entryId)

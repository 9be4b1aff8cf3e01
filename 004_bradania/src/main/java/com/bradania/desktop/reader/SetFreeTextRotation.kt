package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.reader.FreeTextRotation

/**
 * Set a free-text note's rotation to [degrees], normalized, leaving its
 * bounding rectangle unchanged.
 */
internal suspend fun AnnotationDocModel.setFreeTextRotation(id: String, degrees: Double) =
    updateGeometry(id, positions = null, rotation = FreeTextRotation.normalizeDegrees(degrees))

package com.bradania.desktop.reader

import com.bradania.zotero.annotations.AnnotationDocModel

/** Removes the margin stamps listed in [pageBoxByKey] from this document model. */
internal suspend fun AnnotationDocModel.takeOutChangedStamps(
    pageBoxByKey: Map<Int, List<String>>,
) {
    // Passes true so the stamps listed for each page are taken out as changed stamps, not left in
    // place.
    takeOutMarginStamps(pageBoxByKey, true)
}

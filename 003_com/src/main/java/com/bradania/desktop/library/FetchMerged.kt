/*
 * Applies a fetched catalog result to the current documents and trash ids, shares repeated values,
 * and returns a catalog index prepared for the sort.
 */
package com.bradania.desktop.library

import com.bradania.mendeley.library.CatalogDocumentsFetch
import com.bradania.mendeley.mendeley.MendeleyClient

internal fun DesktopLibrary.fetchMerged(
    fetched: CatalogDocumentsFetch,
    current: List<MendeleyClient.RemoteDocument>,
    trashIds: Set<String>,
    sort: DesktopLibrary.Sort,
): CatalogIndex = CatalogIndex(
    shareRepeatedValues(fetched.applied(current, trashIds)),
).prepare(sort)

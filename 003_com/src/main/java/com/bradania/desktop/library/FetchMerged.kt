package com.bradania.desktop.library

import com.bradania.mendeley.library.CatalogDocumentsFetch
import com.bradania.mendeley.mendeley.MendeleyClient

private fun DesktopLibrary.fetchMerged(
    fetched: CatalogDocumentsFetch,
    current: List<MendeleyClient.RemoteDocument>,
    trashIds: Set<String>,
    sort: DesktopLibrary.Sort,
): CatalogIndex = CatalogIndex(
    fetched.applied(current, trashIds).shareRepeatedValues(),
).prepare(sort)

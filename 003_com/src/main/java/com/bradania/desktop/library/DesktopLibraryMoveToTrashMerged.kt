package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

/**
 * The catalog snapshot after a trash move: [doc] is merged into [current] as
 * a trashed delta, repeated values are shared, and the index is prepared for
 * [sort].
 */
internal fun moveToTrashMerged(
    current: List<MendeleyClient.RemoteDocument>,
    doc: MendeleyClient.RemoteDocument,
    sort: DesktopLibrary.Sort,
): CatalogIndex = CatalogIndex(
    shareRepeatedValues(
        DesktopLibrary.mergeDelta(current, emptyList(), removed = setOf(doc.id)),
    ),
).prepare(sort)

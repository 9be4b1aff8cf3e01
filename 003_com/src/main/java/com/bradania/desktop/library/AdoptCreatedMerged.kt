package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

internal fun adoptCreatedMerged(
    current: List<MendeleyClient.RemoteDocument>,
    created: List<MendeleyClient.RemoteDocument>,
    sort: DesktopLibrary.Sort,
) = CatalogIndex(
    DesktopLibrary.mergeDelta(current, created, emptySet()).shareRepeatedValues()
).prepare(sort)

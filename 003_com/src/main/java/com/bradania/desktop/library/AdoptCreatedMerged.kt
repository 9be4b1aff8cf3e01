/*
 * Merges newly created documents into the current ones via mergeDelta, with an empty third set,
 * and returns a catalog index prepared for the sort.
 */
package com.bradania.desktop.library

import com.bradania.mendeley.mendeley.MendeleyClient

internal fun adoptCreatedMerged(
    current: List<MendeleyClient.RemoteDocument>,
    created: List<MendeleyClient.RemoteDocument>,
    sort: DesktopLibrary.Sort,
) = CatalogIndex(
    shareRepeatedValues(DesktopLibrary.mergeDelta(current, created, emptySet()))
).prepare(sort)

package com.bradania.desktop.library

import com.bradania.zotero.library.CatalogChanges

/** The group catalog changes since [version]. */
internal suspend fun fetchCatalogChanges(
    library: DesktopLibrary,
    version: Int,
    groupId: String,
): CatalogChanges = library.client.catalogChanges(version, groupId)

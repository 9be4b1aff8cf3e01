package com.bradania.zotero.zotero

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A Zotero API key that grants no library access, reported as status 403.
 */
@StabilityInferred(parameters = 0)
class ZoteroKeyWithoutLibraryException(message: String) : ZoteroApiException(403, message)

package com.bradania.desktop.ui

import com.bradania.zotero.zotero.ZoteroClient

// Default selector: every document maps to null.
val libraryPanelNullKeySelector: (ZoteroClient.RemoteDocument) -> Nothing? = { null }

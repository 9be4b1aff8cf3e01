package com.bradania.desktop.ui

// Default content type: none for every item.
internal val LibraryPanelDefaultContentType: (Any?) -> Any? = { null }

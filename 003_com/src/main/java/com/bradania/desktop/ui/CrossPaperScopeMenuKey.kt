package com.bradania.desktop.ui

/**
 * Content type for the cross-paper scope menu's list items: every item gets the same
 * (null) type.
 */
private val CrossPaperScopeMenuKey = { _: Any? -> null }

package com.bradania.desktop.ui

/** One item in a context menu: a [label], an optional danger tint, an optional command, and a handler. */
data class ContextMenuEntry(
    val label: String,
    val danger: Boolean = false,
    val command: String? = null,
    val onClick: () -> Unit,
)

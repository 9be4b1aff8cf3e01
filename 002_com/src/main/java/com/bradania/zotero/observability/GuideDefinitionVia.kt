package com.bradania.zotero.observability

/** Where a definition was opened from. */
enum class GuideDefinitionVia(val wire: String) { MENU("menu"), STRIP("strip") }

package com.bradania.zotero.observability

/** Which path carried the reader into the guide. */
enum class GuideVia(val wire: String) { OFFER("offer"), MENU("menu"), FIND("find") }

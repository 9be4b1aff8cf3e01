package com.bradania.zotero.observability

/**
 * Which paper a guide event refers to: the sample (`sample`) or the reader's own (`own`).
 * A paper id is never carried.
 */
enum class GuidePaper(val wire: String) { SAMPLE("sample"), OWN("own") }

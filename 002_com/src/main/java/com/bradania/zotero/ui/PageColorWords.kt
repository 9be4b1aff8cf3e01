package com.bradania.zotero.ui

/** The words one colour picker says. */
class PageColorWords(
    val title: String,
    val footer: String,
    val readable: String,
    val ok: String,
    val cancel: String,
    val name: (PageColor.Kind) -> String,
)

package com.bradania.zotero.pdf

/** Version stamp of the rules that shape page text. */
const val PAGE_TEXT_RULE_VERSION = 3

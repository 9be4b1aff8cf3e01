package com.bradania.zotero.observability

/** Which control translated a quote. */
enum class GuideQuote(val wire: String) { CARD("card"), ABBREVIATION("abbreviation") }

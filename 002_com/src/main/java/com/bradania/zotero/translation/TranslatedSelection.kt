package com.bradania.zotero.translation

import com.bradania.zotero.observability.Analytics

/** A translated selection card's text, with the engine that wrote it. */
data class TranslatedSelection(val text: String, val engine: Analytics.TranslationEngine)

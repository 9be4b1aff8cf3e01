package com.bradania.zotero.translation

/**
 * Why a translation from the source language is held back.
 *
 * - [SAME_LANGUAGE] — source and target are the same language.
 * - [PACK_MISSING] — the language pack is not available.
 * - [UNSUPPORTED] — the translation is not supported.
 */
enum class SourceHold { SAME_LANGUAGE, PACK_MISSING, UNSUPPORTED }

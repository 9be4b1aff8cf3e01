package com.bradania.desktop.ui

import com.bradania.zotero.zotero.ZoteroAnnotationRow

/**
 * Zotero annotation rows. [reading] distinguishes a fetch in flight from a known-empty result;
 * both have no rows.
 */
class ZoteroAnnotations(val rows: List<ZoteroAnnotationRow>, val reading: Boolean)

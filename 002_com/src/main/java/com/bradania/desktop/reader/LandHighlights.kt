/*
 * Wraps GlyphAddressing.land in a suspending extension and returns whatever list land gives back
 * for the stored highlight rows.
 */
package com.bradania.desktop.reader

import com.bradania.zotero.annotations.GlyphAddressing
import com.bradania.zotero.annotations.StoredHighlight

internal suspend fun GlyphAddressing.landHighlights(rows: List<StoredHighlight>): List<StoredHighlight> = land(rows)

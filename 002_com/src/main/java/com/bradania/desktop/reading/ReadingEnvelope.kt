/*
 * Parses a reading-envelope JSON string into its item list and AST text, either straight from the
 * root object or through readEnvelope, which also yields per-block source forms.
 */
package com.bradania.desktop.reading

import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.reading.SourceBlock
import com.bradania.zotero.reading.parseReadingItems
import com.bradania.zotero.reading.readEnvelope
import org.json.JSONObject

/**
 * Az olvasási boríték JSON-jának feldolgozása tételekre és AST-re.
 */
object ReadingEnvelope {

    fun parse(json: String): Pair<List<ReadingItem>, String> {
        val root = JSONObject(json)
        // optString gives an empty string, not null, when "ast" is absent.
        return parseReadingItems(root, null) to root.optString("ast")
    }

    /** Tételek, AST és a blokkonkénti forrásalakok. */
    fun parseWithSources(json: String): Triple<List<ReadingItem>, String, Map<String, SourceBlock>> {
        val book = readEnvelope(json)
        return Triple(book.items, book.astJson, book.sources)
    }
}

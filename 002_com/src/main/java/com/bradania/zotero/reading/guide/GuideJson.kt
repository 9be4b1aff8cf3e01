/*
 * Reads and writes the few JSON value shapes that the guide records use, over org.json. Dates go
 * out through Instant.toString and come back through Instant.parse, with OffsetDateTime as a
 * fallback for text that carries an offset. text turns any value org.json can hold back into JSON
 * source text.
 */
package com.bradania.zotero.reading.guide

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime

/** Small JSON helpers shared by the guide and habit records: dates, strings and raw value text. */
object GuideJson {

    /** An instant as ISO-8601 text in UTC. */
    fun date(instant: Instant): String = instant.toString()

    /** The ISO-8601 date under [key], or null when it is absent, null or unreadable. */
    fun date(json: JSONObject, key: String): Instant? {
        // string already maps absence and JSON null to null, so parsing runs only on real text.
        // Text that neither parser accepts also gives null rather than throwing.
        val text = string(json, key) ?: return null
        return runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
    }

    /** The string under [key], or null when it is absent, a JSON null or not a string. */
    fun string(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.opt(key) as? String

    /** [text] as a quoted JSON string. */
    fun quote(text: String): String = JSONObject.quote(text)

    /** Any JSON value as its JSON text, so it can be stored and parsed back unchanged. */
    fun text(value: Any?): String = when (value) {
        // JSONObject.NULL is org.json's null sentinel and is written as the bare literal rather
        // than quoted.
        null, JSONObject.NULL -> "null"
        is JSONObject, is JSONArray -> value.toString()
        is String -> quote(value)
        is Boolean -> value.toString()
        is Number -> JSONObject.numberToString(value)
        else -> quote(value.toString())
    }
}

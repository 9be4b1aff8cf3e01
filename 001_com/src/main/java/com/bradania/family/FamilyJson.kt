/*
 * Gives null-tolerant readers and writers over org.json for the family formats. Optional values
 * come back as Kotlin null, list readers give an empty list for a missing array, and putOpt leaves
 * nulls out.
 */
package com.bradania.family

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// Small readers shared by the family's file formats. Times go out as ISO-8601 text.

internal fun JSONObject.optText(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

/**
 * A present but non-numeric value still reads as 0 through optInt. Only an absent or JSON-null key
 * gives null.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Text that Instant.parse rejects yields null; [instant] below throws instead.
 */
internal fun JSONObject.optInstant(key: String): Instant? =
    optText(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

internal fun JSONObject.instant(key: String): Instant =
    Instant.parse(getString(key))

internal fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

internal fun JSONObject.ints(key: String): List<Int> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()

/**
 * Elements that are not objects are dropped, and so are objects for which [read] returns null.
 */
internal fun <T> JSONObject.objects(key: String, read: (JSONObject) -> T?): List<T> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(read) } } ?: emptyList()

internal fun <T> List<T>.toJsonArray(write: (T) -> Any?): JSONArray = JSONArray().also { a -> forEach { a.put(write(it)) } }

/** Puts [value] under [key] unless it is null, so absent fields stay absent in the file. */
internal fun JSONObject.putOpt(key: String, value: Any?): JSONObject =
    if (value == null) this else put(key, value)

package com.bradania.desktop.reader

import org.json.JSONObject

/**
 * The non-empty annotation ids in `after` that `before` lacks. Empty when `after` is null or
 * the very same array as `before`; a side that can't be parsed counts as having no ids.
 */
internal fun createdRows(before: ByteArray?, after: ByteArray?): List<String> {
  // Same array instance means no change, so the parse is skipped.
  if (after == null || after === before) return emptyList()
  val known = annotationIds(before).toHashSet()
  // Entries without an id parse as empty strings and are dropped. Example: before ids a,b and
  // after ids a,b,c gives c.
  return annotationIds(after).filter { it.isNotEmpty() && it !in known }
}

private fun annotationIds(bytes: ByteArray?): List<String> {
  if (bytes == null) return emptyList()
  // Malformed JSON or a non-object entry yields no ids rather than an error.
  return runCatching {
    val annotations = JSONObject(String(bytes, Charsets.UTF_8))
      .optJSONArray("annotations") ?: return@runCatching emptyList()
    (0 until annotations.length()).map { annotations.getJSONObject(it).optString("id") }
  }.getOrDefault(emptyList())
}

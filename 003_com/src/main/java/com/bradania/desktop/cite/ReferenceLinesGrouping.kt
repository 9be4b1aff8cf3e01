/*
 * Groups index and JSON pairs by each object's "text" value with surrounding whitespace trimmed,
 * so Kotlin grouping operations such as eachCount can count identical lines.
 */
package com.bradania.desktop.cite

import kotlin.collections.Grouping
import org.json.JSONObject

internal class ReferenceLinesGrouping(
  private val source: Iterable<Pair<Int, JSONObject>>,
) : Grouping<Pair<Int, JSONObject>, String> {
  override fun sourceIterator(): Iterator<Pair<Int, JSONObject>> = source.iterator()

  override fun keyOf(element: Pair<Int, JSONObject>): String = element.second.optString("text").trim()
}

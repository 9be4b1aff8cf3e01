/*
 * Turns nested maps, lists, strings, booleans and integers into compact JSON with object keys
 * sorted at every level, so output does not depend on map iteration order. write creates one
 * builder and appendValue recurses through it, passing string escaping to JsonText.
 */
package com.bradania.mendeley.translation

import com.bradania.zotero.reading.JsonText

/**
 * JSON 직렬화 + 키를 재귀적으로 정렬합니다.
 * 값 타입은 Map/List/String/Int/Long/Boolean/null 만 다루며, Map 의 null 값 항목은 건너뜁니다.
 */
object SortedJson {

    fun write(value: Any?): String = StringBuilder().apply { appendValue(value) }.toString()

    private fun StringBuilder.appendValue(value: Any?) {
        when (value) {
            null -> append("null")
            is String -> appendJsonString(value)
            is Boolean -> append(value)
            is Int, is Long -> append(value)
            is Map<*, *> -> {
                append('{')
                var first = true
                // Keys must be Strings or the cast throws; sorting turns {"b":1,"a":2} into
                // {"a":2,"b":1}.
                value.keys.map { it as String }.sorted().forEach { key ->
                    val item = value[key] ?: return@forEach
                    // first clears only after an entry is written, so {"a":null,"b":1} yields
                    // {"b":1} with no stray comma.
                    if (!first) append(',')
                    first = false
                    appendJsonString(key)
                    append(':')
                    appendValue(item)
                }
                append('}')
            }
            is List<*> -> {
                append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) append(',')
                    appendValue(item)
                }
                append(']')
            }
            else -> error("no JSON for ${value::class.java.simpleName}")
        }
    }

    private fun StringBuilder.appendJsonString(value: String) =
        JsonText.appendString(this, value, false)
}

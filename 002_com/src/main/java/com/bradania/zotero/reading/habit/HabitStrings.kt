package com.bradania.zotero.reading.habit

/**
 * Resolves [HabitText] keys to display text.
 */
fun interface HabitStrings {
    /**
     * A single-method interface, so a lambda can be passed wherever one is needed.
     */
    fun text(key: HabitText, vararg args: Any): String
}

/*
 * Refines a previous library ordering: when it reports a tie, libraries are compared by group id,
 * with a null id treated as an empty string.
 */
package com.bradania.mendeley.themes

import java.util.Comparator

private class OutcomeSpecialThenBy<T> constructor(private val previous: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else {
            compareValues((a as ThemeMendeleyOrganize.Library).groupId ?: "", (b as ThemeMendeleyOrganize.Library).groupId ?: "")
        }
    }
}

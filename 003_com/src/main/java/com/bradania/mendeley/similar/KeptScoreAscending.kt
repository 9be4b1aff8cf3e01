/*
 * Orders kept suggestions by score, lowest first, via compareValues.
 */
package com.bradania.mendeley.similar

internal class KeptScoreAscending : Comparator<ThemeSuggestions.Kept> {
    override fun compare(a: ThemeSuggestions.Kept, b: ThemeSuggestions.Kept): Int = compareValues(a.score, b.score)
}

/*
 * Mirrors the ascending kept comparator by passing b before a to compareValues.
 */
package com.bradania.mendeley.similar

/** Orders kept suggestions strongest first. */
internal class KeptScoreDescending : Comparator<ThemeSuggestions.Kept> {
    override fun compare(a: ThemeSuggestions.Kept, b: ThemeSuggestions.Kept): Int = compareValues(b.score, a.score)
}

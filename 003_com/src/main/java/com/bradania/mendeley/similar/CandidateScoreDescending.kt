/*
 * Orders candidates highest score first; swapping b and a reverses compareValues.
 */
package com.bradania.mendeley.similar

internal class CandidateScoreDescending : Comparator<ThemeSuggestions.Candidate> {
    override fun compare(a: ThemeSuggestions.Candidate, b: ThemeSuggestions.Candidate): Int = compareValues(b.score, a.score)
}

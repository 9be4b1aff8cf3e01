/*
 * Derives a family name from an author's display string: "Family, Given" returns the part before
 * the comma; otherwise the name is split on whitespace, trailing suffixes are dropped, and
 * lowercase-matched particles before the last word are joined to it. familyNames applies this to a
 * list, leaving out names that yield null.
 */
package com.bradania.mendeley.rename

object PaperAuthorName {
    private val PARTICLES = setOf(
        "van", "von", "der", "den", "de", "del", "della", "di", "da", "dos", "du",
        "la", "le", "los", "ten", "ter", "bin", "ibn", "al", "el", "af",
    )
    private val SUFFIXES = setOf(
        "jr", "jr.", "sr", "sr.", "ii", "iii", "iv", "phd", "ph.d.", "md", "m.d.",
    )

    fun familyName(display: String): String? {
        val trimmed = display.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        // "Family, Given" form: everything before the comma is the family name.
        val commaIndex = trimmed.indexOf(',')
        if (commaIndex >= 0) {
            return trimmed.substring(0, commaIndex).nullIfBlank()
        }
        val tokens = trimmed
            .split(Regex("\\s+"))
            .filter(String::isNotEmpty)
            .toMutableList()
        if (tokens.size <= 1) {
            return trimmed
        }
        // At least one token is always kept, so "Smith Jr." yields "Smith".
        while (tokens.size > 1 && tokens.last().lowercase() in SUFFIXES) {
            tokens.removeAt(tokens.lastIndex)
        }
        var lastSurname = tokens.lastIndex
        if (lastSurname < 0) {
            return trimmed
        }
        // A name made only of particles plus one last word, such as "van Gogh", is returned whole.
        if (tokens.dropLast(1).all { it.lowercase() in PARTICLES }) {
            return tokens.joinToString(" ")
        }
        // Pull preceding particles into the family name, keeping the first word as the given name.
        while (lastSurname > 1 && tokens[lastSurname - 1].lowercase() in PARTICLES) {
            lastSurname--
        }
        // For example, with "Ludwig van Beethoven" lastSurname moves from 2 to 1, giving "van
        // Beethoven".
        return tokens.subList(lastSurname, tokens.size).joinToString(" ").nullIfBlank()
    }

    fun familyNames(displays: List<String>): List<String> =
        displays.mapNotNull(::familyName)
}

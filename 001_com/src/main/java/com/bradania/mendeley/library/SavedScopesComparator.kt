package com.bradania.mendeley.library

/**
 * Orders two saved-view scope keys: the empty key before every named scope.
 */
private class SavedScopesComparator : Comparator<String> {
    /**
     * false sorts before true, so "" comes first and any two non-empty keys compare equal (0).
     */
    override fun compare(a: String, b: String): Int = ((a.isNotEmpty()) compareTo (b.isNotEmpty()))
}

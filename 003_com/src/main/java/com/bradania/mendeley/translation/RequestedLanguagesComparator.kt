/*
 * Sorts strings longest first by the length of MendeleyTranslationTransport.alnum of each; equal
 * lengths compare equal.
 */
package com.bradania.mendeley.translation

internal class RequestedLanguagesComparator : Comparator<String> {
        override fun compare(
            a: String,
            b: String,
        ): Int = MendeleyTranslationTransport.alnum(b).length.compareTo(MendeleyTranslationTransport.alnum(a).length)
    }

/*
 * Orders libraries so Personal comes before every other library, because compareValues sorts false
 * below true.
 */
package com.bradania.mendeley.themes

import java.util.Comparator

private class OutcomeSpecialCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            a as ThemeMendeleyOrganize.Library != ThemeMendeleyOrganize.Library.Personal,
            b as ThemeMendeleyOrganize.Library != ThemeMendeleyOrganize.Library.Personal
        )
}

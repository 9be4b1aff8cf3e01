/*
 * Checks that title skips an author list written as initials and surnames and returns only the
 * title sentence, without the venue or year.
 */
package com.bradania.mendeley.reading

import kotlin.test.Test
import kotlin.test.assertEquals

/** The title read from a reference entry's text. */
class ReferenceEntryTitleTest {

    @Test
    fun anInitialsFirstAuthorListEndsAfterTheLastSurname() {
        assertEquals(
            "A study of deep networks",
            ReferenceEntry.title("J. Smith, K. Jones. A study of deep networks. Nature 12, 2019."),
        )
    }
}

/*
 * Checks that render fills {{title}} and {{year}} from PaperMetadata and keeps literal parentheses
 * around a year that is set, whether the year comes before or after the title.
 */
package com.bradania.mendeley.rename

import kotlin.test.Test
import kotlin.test.assertEquals

/** Rendering a filename pattern whose brackets wrap a present value. */
class PaperFilenameTemplateTest {
    private val paper = PaperMetadata(authors = listOf("Smith"), year = 2020, title = "Deep nets")

    @Test
    fun parenthesesAroundAPresentValueAreKept() {
        assertEquals("Deep nets (2020)", PaperFilenameTemplate("{{title}} ({{year}})").render(paper))
        assertEquals("(2020) Deep nets", PaperFilenameTemplate("({{year}}) {{title}}").render(paper))
    }
}

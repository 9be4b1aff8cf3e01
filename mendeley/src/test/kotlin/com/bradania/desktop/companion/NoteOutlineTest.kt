/*
 * Checks that moving section x down by one puts it after its sibling y, while it stays under
 * heading A and before # B.
 */
package com.bradania.desktop.companion

import kotlin.test.Test
import kotlin.test.assertEquals

class NoteOutlineTest {

    @Test
    fun stepDownPastLastSiblingBeforeTopHeading() {
        val outline = NoteOutline.parse("# A\n\n## x\n\n## y\n\n# B\n")
        val x = outline.sections.first { it.title == "x" }
        assertEquals("# A\n\n## y\n\n## x\n\n# B\n", outline.stepSection(x.id, 1))
    }
}

/*
 * Checks that mendCMap leaves a bfrange written with an array of targets as written, returning the
 * same text paired with 0.
 */
package com.bradania.mendeley.websnapshot

import kotlin.test.Test
import kotlin.test.assertEquals

/** Rewriting the mappings of a ToUnicode CMap. */
class PdfTextRepairTest {

    @Test
    fun anArrayFormRangeIsKeptAsWritten() {
        val cmap = "1 beginbfrange\n<0001> <0003> [<2F08> <2F09> <2F0A>]\nendbfrange\n"
        assertEquals(cmap to 0, PdfTextRepair.mendCMap(cmap))
    }
}

package com.bradania.zotero.reader

import com.bradania.stubs.StandIns
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The structure look-up (RCSB search and entries, PubChem names) against the stand-in README starts. */
class StructureLookupTest {
    @Test
    fun aPapersDepositedEntriesAndACompoundAreFound(): Unit = runBlocking {
        val stubs = StandIns.shared().also { it.applyProperties() }
        stubs.structures.addEntry("1QX9", "A stand-in protein", "X-RAY DIFFRACTION", "10.1000/paper.7")
        stubs.structures.addCompound("caffeine", 2519)
        val lookup = StructureLookup(Files.createTempDirectory("structures").toFile())
        assertEquals(listOf("1QX9"), lookup.deposited("10.1000/paper.7"))
        assertEquals(StructureEntry("1QX9", "A stand-in protein", "X-RAY DIFFRACTION"), lookup.entry("1qx9"))
        assertEquals(2519L, lookup.compound("Caffeine"))
        assertNull(lookup.entry("9ZZZ"))
    }
}

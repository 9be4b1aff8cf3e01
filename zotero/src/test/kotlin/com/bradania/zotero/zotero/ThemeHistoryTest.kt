/*
 * Checks that ThemeHistory.save prunes only the versions of its own theme. An in-memory Folder
 * holds KEEP dated versions of "Notes extra". Saving a version of "Notes" must add exactly one
 * file and leave all of those versions alone, even though their names begin with "Notes".
 */
package com.bradania.zotero.zotero

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Saving a theme's history version keeps the newest versions of that theme only. */
class ThemeHistoryTest {
    private class Folder(val files: MutableSet<String>) : ThemeHistory.Folder {
        override fun names(): List<String> = files.toList()
        /**
         * create and delete report success the way Set.add and Set.remove do, so a name that is
         * already present makes create return false.
         */
        override fun create(name: String, bytes: ByteArray): Boolean = files.add(name)
        override fun delete(name: String): Boolean = files.remove(name)
    }

    @Test
    fun savingOneThemeLeavesTheVersionsOfALongerNamedThemeAlone() {
        val longer = (1..ThemeHistory.KEEP).map { "Notes extra 2026-01-%02d 120000.md".format(it) }
        val folder = Folder(longer.toMutableSet())

        val saved = ThemeHistory.save("text", "Notes", folder, nowMillis = 1_780_000_000_000L)

        assertNotNull(saved)
        assertTrue(saved in folder.files)
        assertTrue(folder.files.containsAll(longer))
        assertEquals(ThemeHistory.KEEP + 1, folder.files.size)
    }
}

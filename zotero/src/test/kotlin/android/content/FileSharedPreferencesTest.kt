/*
 * Checks that a commit() wins over an apply() queued earlier for the same file: the busy file's
 * sealer blocks inside seal(), the settings edits are made meanwhile, and once released the
 * written settings.json must hold the committed value.
 */
package android.content

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

/** What reaches a preferences file when apply() and commit() follow each other. */
class FileSharedPreferencesTest {

    @Test
    fun aCommitIsNotOverwrittenByAnEarlierApply() {
        val dir = Files.createTempDirectory("prefs").toFile()
        // writing opens once the busy write is inside seal(); release lets that write return.
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Another file's write holds the shared writer thread, so the apply below is still queued
        // when the commit writes.
        val busy = FileSharedPreferences.open(dir, "busy", object : PreferenceSealer {
            override fun seal(plain: String): String {
                writing.countDown()
                // Bounded, so a lost release cannot block the writer forever.
                release.await(10, TimeUnit.SECONDS)
                return plain
            }
            override fun open(sealed: String): String? = sealed
        })
        val prefs = FileSharedPreferences.open(dir, "settings", null)
        try {
            busy.edit().putString("k", "v").apply()
            assertTrue(writing.await(10, TimeUnit.SECONDS))
            prefs.edit().putString("theme", "light").apply()
            prefs.edit().putString("theme", "dark").commit()
        } finally {
            // Done in finally so the writer is freed even when an assertion above throws.
            release.countDown()
        }
        FileSharedPreferences.flush()
        assertEquals("dark", JSONObject(File(dir, "settings.json").readText()).getString("theme"))
    }
}

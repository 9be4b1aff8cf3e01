package android.content

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContextPreferencesTest {
    private val sealer = object : PreferenceSealer {
        override fun seal(plain: String) = "sealed\n" + plain.reversed()
        override fun open(sealed: String) = if (sealed.startsWith("sealed\n")) sealed.removePrefix("sealed\n").reversed() else null
    }

    @Test
    fun preferencesPersistThroughTheirFileAndOnlyNamedOnesAreSealed() {
        val dir = Files.createTempDirectory("ctx").toFile()
        val context = Context(dir, sealer, setOf("billing"))
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
            .putString("theme", "dark").putInt("zoom", 3).putStringSet("tags", setOf("a", "b")).apply()
        context.getSharedPreferences("billing", 0).edit().putBoolean("paid", false).commit()
        FileSharedPreferences.flush()

        val ui = File(dir, "shared_prefs/ui.json").readText()
        assertTrue("dark" in ui)
        assertTrue(File(dir, "shared_prefs/billing.json").readText().startsWith("sealed\n"))

        val again = context.getSharedPreferences("ui", 0)
        assertEquals(3, again.getInt("zoom", 0))
        assertEquals(setOf("a", "b"), again.getStringSet("tags", null))
        again.edit().remove("theme").commit()
        assertNull(again.getString("theme", null))
        assertTrue(context.deleteSharedPreferences("billing"))
        assertFalse(context.getSharedPreferences("billing", 0).contains("paid"))
    }
}

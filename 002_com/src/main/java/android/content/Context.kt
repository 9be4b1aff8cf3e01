/*
 * Roots all app storage in plain directories under dataDir. Each directory getter builds its path
 * and creates it on every access. Preferences are read from FileSharedPreferences under
 * shared_prefs, and databases live under databases. Only preference names listed in
 * sealedPreferences get the sealer.
 */
package android.content

import java.io.File

/**
 * Context — file-backed; roots all app storage under [dataDir] and seals the
 * preferences named in [sealedPreferences] with [sealer].
 */
open class Context(val dataDir: File, private val sealer: PreferenceSealer? = null,
                   private val sealedPreferences: Set<String> = emptySet()) {
    open val applicationContext: Context get() = this
    open val filesDir: File get() = File(dataDir, "files").also { it.mkdirs() }
    open val cacheDir: File get() = File(dataDir, "cache").also { it.mkdirs() }
    open val noBackupFilesDir: File get() = File(dataDir, "no_backup").also { it.mkdirs() }

    /**
     * mode is ignored. The sealer is passed only when name is in sealedPreferences; otherwise null
     * goes through.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        FileSharedPreferences.open(File(dataDir, "shared_prefs"), name,
            sealer.takeIf { name in sealedPreferences })

    fun deleteSharedPreferences(name: String): Boolean =
        FileSharedPreferences.delete(File(dataDir, "shared_prefs"), name)

    fun getDatabasePath(name: String): File =
        File(File(dataDir, "databases").also { it.mkdirs() }, name)

    fun deleteDatabase(name: String): Boolean {
        val db = getDatabasePath(name)
        // Removes the SQLite side files first and ignores their results, so the return value
        // reflects only the main file.
        listOf("-journal", "-wal", "-shm").forEach { File(db.path + it).delete() }
        return db.delete()
    }

    @Suppress("unused") companion object {
        const val MODE_PRIVATE = 0
    }
}

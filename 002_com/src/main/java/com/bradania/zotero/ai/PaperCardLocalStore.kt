package com.bradania.zotero.ai

import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.net.URLEncoder
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device store for AI paper cards: one sidecar JSON per paper, keyed by its
 * item key.
 *
 * The app scopes one store per cache directory, so every view backed by the same
 * directory sees the same revision. The revision is a `MutableIntState` read
 * directly by the Compose views: writing it recomposes all of them.
 */
class PaperCardLocalStore private constructor(
    private val directory: File,
) {
    private val revisionState = singletonIntStateOf(0)

    // revision is Compose snapshot state. In a normal composition reading it
    // subscribes the caller, so writing it (on keep) re-runs every dependent scope.
    var revision: Int
        get() = revisionState.intValue
        private set(value) {
            revisionState.intValue = value
        }

    /** An on-device card read off disk, or null when there is none or it is unreadable. */
    fun card(key: String): PaperCardSidecar.SidecarCard? {
        val file = file(key)
        if (!file.isFile) return null
        // A read failure or an unparsable file yields null rather than throwing.
        return file.runCatching { readBytes() }.getOrNull()?.let(PaperCardSidecar::readCard)
    }

    /** Whether an on-device card exists — an existence check, not a read, so tiles that
     * only need to know *that* one exists never parse one. */
    fun has(key: String): Boolean = file(key).isFile

    fun hasAny(): Boolean = directory.listFiles { file -> file.name.endsWith(".json") }.orEmpty().isNotEmpty()

    /**
     * Saves a card json on the IO dispatcher unless a newer card is already stored,
     * then bumps the revision so the views refresh. Returns false when the json is
     * not a readable card.
     */
    suspend fun keep(key: String, cardJson: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // An unreadable json is rejected before any lock or disk write, so a bad payload never
        // replaces a stored card.
        val incoming = PaperCardSidecar.readCard(cardJson) ?: return@withContext false
        // The read-compare-write runs under the store's lock so two concurrent keeps for one key
        // cannot both pass the age check and race their writes.
        synchronized(this@PaperCardLocalStore) {
            val existing = card(key)
            // A card with the same or an older timestamp still overwrites; only a strictly newer
            // stored card wins, and that case still reports true.
            if (existing != null && existing.madeAtEpochSeconds > incoming.madeAtEpochSeconds) {
                return@withContext true
            }
            directory.mkdirs()
            val target = file(key)
            if (!AtomicFiles.write(target, cardJson)) error("paper card rename failed")
        }
        // The revision bump sits outside the lock and is skipped when a newer card is kept, so
        // views refresh only after a real write.
        revision += 1
        true
    }

    /**
     * The key is URL-encoded so slashes or other path characters in it stay inside one file name.
     */
    private fun file(key: String) = File(directory, "${URLEncoder.encode(key, "UTF-8")}.json")

    companion object {
        private val stores = HashMap<String, PaperCardLocalStore>()

        /**
         * One store per cache directory, keyed by its canonical path, or its
         * absolute path when that can't be resolved.
         */
        fun at(directory: File): PaperCardLocalStore = synchronized(stores) {
            // Canonical paths make two spellings of one directory share a store and its revision.
            val key = runCatching { directory.canonicalPath }.getOrDefault(directory.absolutePath)
            stores.getOrPut(key) { PaperCardLocalStore(directory) }
        }
    }
}

package com.bradania.mendeley.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cards that already exist on this device, kept as one JSON file per document.
 */
class PaperCardLocalStore private constructor(private val directory: File) {

    /** Advances on every keep, so anything showing the table can follow it. */
    var revision by mutableIntStateOf(0)
        private set

    /** The kept card, or null when there is none or it cannot be read. */
    fun card(documentId: String): PaperCardSidecar.SidecarCard? {
        val file = file(documentId)
        if (!file.isFile) return null
        return runCatching { file.readBytes() }.getOrNull()?.let { PaperCardSidecar.readCard(it) }
    }

    fun has(documentId: String): Boolean = file(documentId).isFile

    /**
     * Whether any card has been written here yet.
     */
    fun hasAny(): Boolean {
        val entries = directory.listFiles { file -> file.name.endsWith(".json") }
        return entries != null && entries.isNotEmpty()
    }

    /**
     * Records [cardJson] as this device's card for [documentId], unless a newer one is kept
     * already. Returns false when [cardJson] cannot be decoded, true otherwise, including when
     * the newer card on disk is left in place.
     */
    suspend fun keep(documentId: String, cardJson: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val incoming = PaperCardSidecar.readCard(cardJson) ?: return@withContext false
        // Locking the shared store instance makes the read, compare and write one step, so two
        // callers cannot both pass the age check.
        synchronized(this@PaperCardLocalStore) {
            val current = card(documentId)
            // An older or equally old card on disk is overwritten; only a strictly newer one is
            // kept, and that still counts as success.
            if (current != null && current.madeAtEpochSeconds > incoming.madeAtEpochSeconds) return@withContext true

            directory.mkdirs()
            val target = file(documentId)
            // The card is written to a side file first and then swapped in, so a reader never sees
            // a half-written card.
            val temporary = File(directory, target.name + ".tmp")
            temporary.writeBytes(cardJson)
            if (!AtomicFiles.replace(temporary, target)) error("paper card rename failed")
        }
        // Bumped outside the lock, and only after a real write.
        revision++
        true
    }

    /**
     * Encoding the ID keeps slashes and other path characters out of the file name.
     */
    private fun file(documentId: String): File =
        File(directory, "${URLEncoder.encode(documentId, "UTF-8")}.json")

    companion object {
        // One store per directory for the whole process, so every caller shares the same
        // revision counter.
        private val stores = HashMap<String, PaperCardLocalStore>()

        fun at(directory: File): PaperCardLocalStore = synchronized(stores) {
            // Different spellings of one directory map to one store; the absolute path is used
            // when the canonical path cannot be resolved.
            val key = runCatching { directory.canonicalPath }.getOrElse { directory.absolutePath }
            stores.getOrPut(key) { PaperCardLocalStore(directory) }
        }
    }
}

package com.bradania.mendeley.ai

import androidx.compose.runtime.MutableIntState
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local paper cards, kept in a given directory.
 *
 * One file per document, under the encoded document id. Newest-wins by the card's own clock, so an
 * incoming card can never clobber a newer one already kept here.
 */
class PaperCardLocalStore private constructor(private val directory: File) {

    private val revisionState: MutableIntState = singletonIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) { revisionState.intValue = value }

    /** This document's card, or null when there is none here or it can't be read. */
    fun card(documentId: String): PaperCardSidecar.SidecarCard? {
        val file = file(documentId)
        if (!file.isFile) return null
        return PaperCardSidecar.readCard(runCatching { file.readBytes() }.getOrNull() ?: return null)
    }

    /** Is there a card of this document's here? Answers without parsing a byte. */
    fun has(documentId: String): Boolean = file(documentId).isFile

    /** Whether any card has been kept here at all. */
    fun hasAny(): Boolean =
        directory.listFiles { f -> f.name.endsWith(".json") }.orEmpty().isNotEmpty()

    /** Keep [cardJson] for [documentId] when it is at least as new as what is here. Returns false
     *  when [cardJson] isn't a readable card, true otherwise. */
    suspend fun keep(documentId: String, cardJson: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            val incoming = PaperCardSidecar.readCard(cardJson) ?: return@withContext false
            // The check-and-write runs under one lock on this store, so two keeps for the same id
            // can't both pass the clock check and the older one land last.
            synchronized(this@PaperCardLocalStore) {
                card(documentId)?.let { existing ->
                    if (existing.madeAtEpochSeconds > incoming.madeAtEpochSeconds) {
                        // An incoming card with the same clock still overwrites; only a strictly
                        // newer kept card wins. It returns true because the card was readable,
                        // even though nothing is written.
                        return@withContext true
                    }
                }
                directory.mkdirs()
                val target = file(documentId)
                check(AtomicFiles.write(target, cardJson)) { "paper card rename failed" }
            }
            // Bumped outside the lock, after a write only; readers of revision see it change and
            // can reload.
            revision++
            true
        }

    private fun file(documentId: String): File {
        // Encoding turns slashes and other path characters into percent escapes, so "a/b" becomes
        // "a%2Fb.json" and stays inside the directory.
        val name = URLEncoder.encode(documentId, "UTF-8")
        return File(directory, "$name.json")
    }

    companion object {
        private val stores = HashMap<String, PaperCardLocalStore>()

        /** The store for [directory], shared per canonical path. */
        fun at(directory: File): PaperCardLocalStore {
            synchronized(stores) {
                // Different spellings of one directory share a store and so one lock; the absolute
                // path is the fallback when canonicalising throws.
                val key = runCatching { directory.canonicalPath }.getOrElse { directory.absolutePath }
                return stores.getOrPut(key) { PaperCardLocalStore(directory) }
            }
        }
    }
}

package com.bradania.desktop.cite

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// On-demand bibliography records: a paper's record is fetched the first time
// it is asked for and kept, in memory and on disk per account.
//
// cached() is synchronous so Compose state can ask for it, and every disk
// write goes through AtomicFiles. The revision counter is snapshot state, so
// compositions reading it notice when a record lands.
internal object PaperBibliography {

    private val memory = ConcurrentHashMap<String, JSONObject>()
    private val missing = JSONObject()
    var revision: Int by singletonIntStateOf(0)
        private set

    // Fields stripped from a record before it is kept.
    private val dropped = listOf("abstract", "notes", "tags", "keywords")

    private fun file(paper: OpenPaper): File? = runCatching {
        // With no active account there is nowhere to keep the record, so nothing is read or
        // written.
        val account = AccountStore.activeId ?: return@runCatching null
        File(
            File(AccountStore.filesDir(DesktopPlatform.context, account), "bib"),
            paper.documentId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json",
        )
    }.getOrNull()

    // Records are per account, like the store they are fetched from, so two
    // accounts opening a paper that shares a key cannot see each other's copy.
    private fun memoryKey(paper: OpenPaper): String = "${AccountStore.activeId}/${paper.documentId}"

    // Synchronous so Compose state can ask for it: a cache miss is "not yet",
    // never an error. Null for local papers, companions, and missing or
    // unreadable records.
    fun cached(paper: OpenPaper): JSONObject? {
        if (paper.isLocal || paper.isCompanion) return null
        val key = memoryKey(paper)
        // A cached miss is stored as the shared sentinel and compared by identity, so a paper with
        // no record is not re-read from disk on every call; only adopt or forgetMemory replaces
        // it.
        memory[key]?.let { return if (it === missing) null else it }
        val parsed = file(paper)
            ?.takeIf { it.isFile }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
        memory[key] = parsed ?: missing
        return parsed
    }

    // Fetches the record (from Zotero unless a fetch is given), strips the
    // dropped fields and keeps it. False when the record could not be had.
    suspend fun refresh(
        paper: OpenPaper,
        fetch: (suspend (OpenPaper) -> JSONObject)? = null,
    ): Boolean {
        if (paper.isLocal || paper.isCompanion) return false
        if (fetch == null && AccountStore.activeId == null) return false
        return try {
            val doc = (fetch ?: ::fromZotero).invoke(paper)
            dropped.forEach { doc.remove(it) }
            adopt(paper, doc)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "bibliography unavailable: ${e::class.simpleName}")
            false
        }
    }

    private suspend fun fromZotero(paper: OpenPaper): JSONObject {
        val client = ZoteroClient(DesktopPlatform.context, AccountStore.activeId)
        return ZoteroBibliography.record(client.fetchItem(paper.documentId, paper.groupId).data)
    }

    // Bounds the wait for a record that is not cached yet.
    suspend fun ensure(
        paper: OpenPaper,
        timeoutMillis: Long = 4_000L,
        fetch: (suspend (OpenPaper) -> JSONObject)? = null,
    ): Boolean {
        if (cached(paper) != null) return true
        // A fetch that times out yields null, and a failed one false; both count as not available.
        return withTimeoutOrNull(timeoutMillis) { refresh(paper, fetch) } == true
    }

    internal suspend fun adopt(paper: OpenPaper, doc: JSONObject) {
        memory[memoryKey(paper)] = doc
        // Bumped after the memory write, so a composition that re-reads on the new revision finds
        // the record already in place.
        revision += 1
        // The record is in memory before the disk write starts; a failed write is only logged and
        // the in-memory copy still serves this session.
        withContext(Dispatchers.IO) {
            runCatching<Unit> {
                val target = file(paper)
                if (target != null) {
                    target.parentFile?.mkdirs()
                    AtomicFiles.writeText(target, doc.toString())
                }
            }.onFailure { Log.w(TAG, "bibliography not kept: ${it::class.simpleName}") }
        }
    }

    internal fun forgetMemory() = memory.clear()

    private const val TAG = "BradaniaBib"
}

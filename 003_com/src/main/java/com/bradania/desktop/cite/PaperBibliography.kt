/*
 * Keeps Mendeley bibliography JSON for each paper, keyed by the active account and document id, in
 * a concurrent memory map backed by one JSON file per paper in the account's bib folder. cached
 * looks in memory first, then on disk, and remembers a miss with a sentinel object. refresh
 * fetches through a client, strips some fields and passes the result to adopt, which stores it in
 * memory, bumps revision and writes the file on the IO dispatcher. ensure returns true at once
 * when something is cached, otherwise it waits for refresh up to a timeout. Local and companion
 * papers never get a bibliography.
 */
package com.bradania.desktop.cite

import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.util.AtomicFiles
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Keeps each paper's Mendeley bibliography, in memory and on disk per account.
 */
object PaperBibliography {
    private const val TAG = "BradaniaBib"

    /**
     * Incremented on each adopt; since it is Compose state, UI that reads it recomposes when a new
     * bibliography arrives.
     */
    var revision by mutableIntStateOf(0)
        private set

    private val memory = ConcurrentHashMap<String, JSONObject>()

    // Marks papers whose bibliography is known to be absent, so the disk is not read again.
    private val missing = JSONObject()

    // Fields removed from a fetched bibliography before it is kept.
    private val dropped = listOf("abstract", "notes", "tags", "keywords")

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, so
     * "a/b:c" maps to "a_b_c.json"; returns null when no account is active or any step throws.
     */
    fun file(paper: OpenPaper): File? = runCatching {
        val account = AccountStore.activeId ?: return null
        val dir = File(AccountStore.filesDir(DesktopPlatform.context, account), "bib")
        File(dir, paper.documentId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
    }.getOrNull()

    /**
     * With no active account the prefix is the text "null".
     */
    private fun memoryKey(paper: OpenPaper) = "${AccountStore.activeId}/${paper.documentId}"

    fun cached(paper: OpenPaper): JSONObject? {
        if (paper.isLocal || paper.isCompanion) return null
        val key = memoryKey(paper)
        val hit = memory[key]
        // The sentinel is compared by identity, so a remembered miss returns null without reading
        // the disk again.
        if (hit != null) return hit.takeIf { it !== missing }
        val parsed = file(paper)?.takeIf { it.isFile }?.let {
            runCatching { JSONObject(it.readText()) }.getOrNull()
        }
        // An unreadable file is also recorded as missing and stays that way until adopt or
        // forgetMemory.
        memory[key] = parsed ?: missing
        return parsed
    }

    suspend fun refresh(paper: OpenPaper, client: MendeleyClient? = null): Boolean {
        if (paper.isLocal || paper.isCompanion) return false
        if (client == null && AccountStore.activeId == null) return false
        return try {
            val api = client ?: MendeleyClient(DesktopPlatform.context, AccountStore.activeId)
            val doc = api.documentBibliography(paper.documentId)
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

    suspend fun ensure(paper: OpenPaper, timeoutMillis: Long = 4_000, client: MendeleyClient? = null): Boolean {
        if (cached(paper) != null) return true
        // A timeout gives null, which is not equal to true, so the result is false.
        return withTimeoutOrNull(timeoutMillis) { refresh(paper, client) } == true
    }

    internal suspend fun adopt(paper: OpenPaper, doc: JSONObject) {
        // Memory and revision are updated before the disk write, so readers see the new data even
        // if writing fails.
        memory[memoryKey(paper)] = doc
        revision++
        withContext(Dispatchers.IO) {
            runCatching {
                val target = file(paper) ?: return@runCatching
                target.parentFile?.mkdirs()
                // The text is written to a sibling .tmp file and then moved onto the target by
                // AtomicFiles.replace; failures are logged, not thrown.
                val tmp = File(target.parentFile, target.name + ".tmp")
                tmp.writeText(doc.toString()); AtomicFiles.replace(tmp, target)
            }.onFailure { Log.w(TAG, "bibliography not kept: ${it::class.simpleName}") }
        }
    }

    /**
     * This also clears the missing markers, so the next cached call reads the disk again.
     */
    internal fun forgetMemory() { memory.clear() }
}

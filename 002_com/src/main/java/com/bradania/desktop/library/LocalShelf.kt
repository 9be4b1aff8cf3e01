/*
 * Holds one profile's papers on disk and their reading state as Compose state, so any UI that
 * reads papers or states recomposes when they change. refresh runs scan on the IO dispatcher. scan
 * binds the shared ReadingStateStore to this profile, lists the local papers from the cross-paper
 * index, and sorts them by last open, then by file modification time. seed installs fixed contents
 * instead and turns refresh off for the life of the object. matching filters the current papers by
 * a normalised title query, and state supplies a downloaded default for papers missing from
 * states.
 */
package com.bradania.desktop.library

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.desktop.crosspaper.CrossPaperIndex
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.zotero.AccountStore
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The profile's own papers on disk, with their reading state. Without an argument the profile is
 * the active account, or the anonymous one when nobody is signed in.
 */
class LocalShelf(private val context: Context, val profileId: String = AccountStore.activeIdOrAnonymous) {
    /**
     * Only this class writes papers and states, through refresh and seed; readers always see the
     * last list assigned.
     */
    var papers by mutableStateOf<List<OpenPaper>>(emptyList()); private set
    var states by mutableStateOf<Map<String, RowState>>(emptyMap()); private set

    /**
     * Set only by seed; once true, refresh never rescans, so seeded contents survive until the
     * object is dropped.
     */
    private var seeded = false

    /**
     * A paper with no entry still counts as downloaded, since everything on this shelf was found
     * on disk.
     */
    fun state(paper: OpenPaper): RowState = states[paper.documentId] ?: RowState(downloaded = true)

    suspend fun refresh() {
        // A seeded shelf keeps what it was given.
        if (seeded) return
        // The scan touches the file system and prefs, so it runs off the caller's thread; the
        // state assignments after it happen back on the caller's context.
        val (list, read) = withContext(Dispatchers.IO) { scan() }
        // Only assign on change, so unchanged content doesn't notify observers.
        if (list != papers) papers = list
        if (read != states) states = read
    }

    internal fun scan(): Pair<List<OpenPaper>, Map<String, RowState>> {
        // Bind the reading store to this profile before reading from it.
        ReadingStateStore.bind(context, profileId)
        // Both the reading store and the index are keyed by profileId, so two shelves for
        // different profiles never mix rows.
        val local = CrossPaperIndex(context, profileId).localPapers().map { it.openPaper }
        // Each paper's state is read from the store after the bind above. If the same documentId
        // appears twice in local, the map keeps the last entry.
        val read = local.associate { paper ->
            paper.documentId to RowState(
                downloaded = true,
                progress = ReadingStateStore.progressFraction(paper.documentId),
                hasProgress = ReadingStateStore.hasProgress(paper.documentId),
                lastOpenedAt = ReadingStateStore.lastOpenedAt(paper.documentId),
            )
        }
        // Most recently opened first, then most recently modified.
        val modified = local.associate { it.file to it.file.lastModified() }
        // A paper never opened sorts as if opened at 0, below every opened one; among those, file
        // modification time breaks ties.
        val sorted = local.sortedWith(
            compareByDescending<OpenPaper> { read[it.documentId]?.lastOpenedAt ?: 0L }
                .thenByDescending { modified.getValue(it.file) },
        )
        // Example: A was opened at 500; B was never opened and has the newer file; C was never
        // opened and has the older file. The order is A, B, C.
        return sorted to read
    }

    /** Replaces the shelf's contents with the given ones; refresh leaves them alone afterwards. */
    internal fun seed(papers: List<OpenPaper>, states: Map<String, RowState> = emptyMap()) {
        seeded = true
        this.papers = papers
        this.states = states
    }

    /**
     * Example: the query "Deep net" gives the terms [deep, net] and matches the title "Deep
     * Networks". The query is split on plain spaces only, so a tab stays inside a term.
     */
    fun matching(query: String): List<OpenPaper> {
        // Every space-separated term has to appear in the title.
        val terms = normalize(query).split(' ').filter { it.isNotBlank() }
        // A blank or all-space query returns the whole shelf rather than nothing.
        if (terms.isEmpty()) return papers
        return papers.filter { paper ->
            val title = normalize(paper.title)
            // Substring match, so "net" also matches "network"; term order in the query doesn't
            // matter.
            terms.all { it in title }
        }
    }

    /**
     * NFKC folds compatibility forms such as full-width letters and ligatures, and the ROOT locale
     * keeps lowercasing free of locale rules such as the Turkish dotted i.
     */
    private fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
}

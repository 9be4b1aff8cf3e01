/*
 * Encodes a SavedWorkspace as one JSON string under a single preferences key and decodes it back.
 * save sends panes and shelf entries through shared paper and view encoders, and load reverses
 * them, checking each paper's file on disk so stale entries fall out. prefs picks the preferences
 * file from the account that is active at call time. save, load and clear therefore act on
 * whichever account is active when they are called.
 */
package com.bradania.desktop.workspace

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the open workspace so it comes back on the next launch: the panes,
 * the shelf, the focused side and the swapped orientation.
 *
 * Best-effort by design: any failure degrades to an empty restore (the user
 * opens papers again), never a crash.
 *
 * Keyed per Mendeley account: each scope reopens exactly the papers it had
 * open, so switching accounts swaps the workspace.
 */
internal object WorkspaceSession {
    private const val TAG = "BradaniaWorkspace"
    /**
     * The whole session sits under this one key, so each save replaces it wholesale and clear
     * removes all of it.
     */
    private const val KEY = "session"
    /**
     * Written into every save and compared exactly on load, so raising it makes every older
     * session load as null.
     */
    private const val VERSION = 1

    /**
     * The file name includes the active account id, or the anonymous one, so each account reads
     * and writes its own session.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(
        AccountStore.prefsName(
            "desktop_workspace", AccountStore.activeIdOrAnonymous,
        ),
        Context.MODE_PRIVATE,
    )

    /**
     * Panes are written in list order, and load returns them in the same order minus any that fail
     * to decode.
     */
    fun save(context: Context, saved: SavedWorkspace) {
        val json = JSONObject()
            .put("version", VERSION)
            .put("focused", saved.focused.name)
            .put(
                "panes",
                JSONArray().apply {
                    saved.panes.forEach { put(encode(it)) }
                },
            )
            .put(
                "shelf",
                JSONArray().apply { saved.shelf.forEach { put(encode(it)) } },
            )
            .put("swapped", saved.swapped)
        // apply writes asynchronously and reports no error, which fits the best-effort contract.
        prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    /** Drops the saved session. */
    fun clear(context: Context) =
        prefs(context).edit().remove(KEY).apply()

    /**
     * Returns null when nothing was saved, the version differs, the JSON fails to parse or nothing
     * survived decoding. A failure is logged with the exception class name only.
     */
    fun load(context: Context): SavedWorkspace? {
        val raw = prefs(context).getString(KEY, null) ?: return null
        // runCatching is inline, so each `return null` inside this lambda returns from load
        // itself.
        return runCatching {
            val json = JSONObject(raw)
            // A version mismatch returns null from load, so a format change discards old sessions
            // instead of misreading them.
            if (json.optInt("version") != VERSION) return null
            // A missing panes array reads as empty, so a session that holds only shelf entries
            // still restores.
            val panes = json.optJSONArray("panes") ?: JSONArray()
            // Files are validated as they decode — anything whose file is
            // gone is simply not restored.
            val restored = (0 until panes.length()).mapNotNull {
                // Unlike the shelf, a pane that throws here fails the whole load through the outer
                // runCatching.
                decodePane(panes.getJSONObject(it))
            }
            val shelfJson = json.optJSONArray("shelf") ?: JSONArray()
            val shelf = (0 until shelfJson.length()).mapNotNull {
                // Each shelf entry decodes in its own runCatching, so one malformed entry is
                // skipped while the rest still restore.
                runCatching { decodeShelfEntry(shelfJson.getJSONObject(it)) }.getOrNull()
            }
            // A session with nothing left to show is treated as no session, so the caller falls
            // back to an empty workspace.
            if (restored.isEmpty() && shelf.isEmpty()) return null
            // A missing focused key gives an empty string from optString, and valueOf throws on
            // it, so the focus falls back to LEFT.
            SavedWorkspace(
                panes = restored,
                focused = runCatching { Workspace.Side.valueOf(json.optString("focused")) }
                    .getOrDefault(Workspace.Side.LEFT),
                shelf = shelf,
                // Missing key keeps the default orientation.
                swapped = json.opt("swapped") == true,
            )
        }.onFailure { Log.w(TAG, "saved workspace unreadable: ${it::class.simpleName}") }
            .getOrNull()
    }

    /**
     * Pane records always carry the view fields. The side is stored by enum name so decodePane can
     * read it back with valueOf.
     */
    private fun encode(pane: SavedPane): JSONObject =
        encodePaper(pane.paper).put("side", pane.side.name).putView(pane.view)

    /**
     * An entry without a view gets no page, zoom, reading or sidebar keys, which is what
     * decodeShelfEntry tests for.
     */
    private fun encode(entry: ShelfEntry): JSONObject =
        encodePaper(entry.paper).apply { entry.view?.let { putView(it) } }

    /**
     * Nullable fields are written as JSONObject.NULL. On decode, isNull and optStringOrNull treat
     * that exactly like a missing key.
     */
    private fun encodePaper(paper: OpenPaper): JSONObject =
        JSONObject()
            .put("documentId", paper.documentId)
            .put("title", paper.title)
            .put("file", paper.file.path)
            .put("fileId", paper.fileId)
            .put("filehash", paper.filehash ?: JSONObject.NULL)
            .put("groupId", paper.groupId ?: JSONObject.NULL)
            .apply {
                paper.metadata?.let { m ->
                    put(
                        "metadata",
                        JSONObject()
                            .put("authors", JSONArray(m.authors))
                            .put("year", m.year ?: JSONObject.NULL)
                            .put("source", m.source ?: JSONObject.NULL)
                            .put("doi", m.doi ?: JSONObject.NULL)
                            .put("arxiv", m.arxiv ?: JSONObject.NULL)
                            .put("families", JSONArray(m.families)),
                    )
                }
            }

    /**
     * A null zoom is written as JSONObject.NULL, and decodeView turns it back into null.
     */
    private fun JSONObject.putView(view: PaperView): JSONObject =
        put("page", view.page)
            .put("zoom", view.zoom?.toDouble() ?: JSONObject.NULL)
            .put("reading", view.reading)
            .put("sidebar", view.sidebar)

    /**
     * The view is decoded first because the paper copies its page into initialPage.
     */
    private fun decodePane(json: JSONObject): SavedPane? {
        val view = decodeView(json)
        // The pane reloads where it was: the paper carries the saved page
        // and view.
        val paper = decodePaper(json)?.copy(initialPage = view.page, view = view) ?: return null
        return SavedPane(
            side = runCatching { Workspace.Side.valueOf(json.optString("side")) }
                .getOrDefault(Workspace.Side.LEFT),
            paper = paper,
            view = view,
        )
    }

    /**
     * Returns null only when decodePaper does. An exception propagates to the per-entry
     * runCatching in load.
     */
    private fun decodeShelfEntry(json: JSONObject): ShelfEntry? {
        val paper = decodePaper(json) ?: return null
        // A shelf entry was saved with view fields only when it had a view, so the presence of
        // "page" marks that one exists.
        return ShelfEntry(paper, if (json.has("page")) decodeView(json) else null)
    }

    /**
     * A negative page clamps to 0. A zoom that is not a number reads as NaN from optDouble, and
     * NaN, infinite or non-positive values all become null.
     */
    private fun decodeView(json: JSONObject): PaperView =
        PaperView(
            page = json.optInt("page", 0).coerceAtLeast(0),
            zoom = if (json.isNull("zoom")) null
                   else json.optDouble("zoom").toFloat()
                      .takeIf { it.isFinite() && it > 0f },
            reading = json.optBoolean("reading"),
            sidebar = json.optBoolean("sidebar"),
        )

    /** Null when the file no longer exists or the document id is missing. */
    private fun decodePaper(json: JSONObject): OpenPaper? {
        // The file check runs first, so a paper whose file was deleted is dropped even when the
        // rest of its record is intact.
        val file = File(json.optString("file")).takeIf { it.isFile } ?: return null
        // An empty document id counts as missing, so the paper is dropped.
        val documentId = json.optString("documentId").takeIf { it.isNotEmpty() } ?: return null
        // title and fileId fall back to the empty string through optString when their keys are
        // absent.
        return OpenPaper(
            documentId = documentId,
            title = json.optString("title"),
            file = file,
            fileId = json.optString("fileId"),
            filehash = json.optStringOrNull("filehash"),
            groupId = json.optStringOrNull("groupId"),
            metadata = json.optJSONObject("metadata")?.let {
                // A year that is present but not numeric reads as 0 through optInt.
                PaperMetadata(
                    authors = it.optJSONArray("authors")?.let { a ->
                        (0 until a.length()).map(a::getString)
                    } ?: emptyList(),
                    year = if (it.isNull("year")) null else it.optInt("year"),
                    source = it.optStringOrNull("source"),
                    doi = it.optStringOrNull("doi"),
                    arxiv = it.optStringOrNull("arxiv"),
                    families = it.optJSONArray("families")?.let { a ->
                        (0 until a.length()).map(a::getString)
                    } ?: emptyList(),
                )
            },
        )
    }

    /**
     * Missing, JSON null and empty string all read as null; for example "filehash": "" comes back
     * as null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }
}

package com.bradania.zotero.filesync

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.linked.LinkedPathResolver
import com.bradania.zotero.zotero.AccountStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-account store of the linked-files state, namespaced per signed-in Zotero account (the
 * [userId]). Everything is prefs-backed:
 *  - the configured linked base and the path rules learned for it;
 *  - the **manual** links: attachments mapped by [link] onto a folder-relative path;
 *  - the **whole-file links**: attachments mapped onto a single file, stored as a [LinkedFileStat]
 *    ref. These are kept apart from [rules] and the manual links.
 */
class LinkedFilesStore(private val prefs: SharedPreferences) {

    /** Convenience constructor that resolves the per-account prefs for this context. */
    constructor(context: Context, userId: String) : this(
        context.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE)
    )

    /** The linked folder; null if none is configured. */
    var base: String?
        get() = prefs.getString(KEY_BASE, null)?.ifEmpty { null }
        set(value) {
            // Compared before the edit opens, while the getter still returns the stored value; an
            // empty string and null both read back as null, so clearing an unset base counts as no
            // change.
            val changed = value != base
            prefs.edit {
                if (value.isNullOrEmpty()) remove(KEY_BASE) else putString(KEY_BASE, value)
                // A different folder invalidates the path rules and manual links learned from it.
                if (changed) {
                    // Whole-file links under KEY_FILES are left in place because they hold refs
                    // rather than base-relative paths.
                    remove(KEY_RULES)
                    remove(KEY_MANUAL)
                }
            }
        }

    /** The learned path rules; entries without a `from` are skipped. */
    val rules: List<LinkedPathResolver.Rule>
        get() {
            val raw = prefs.getString(KEY_RULES, null) ?: return emptyList()
            // Unparseable stored JSON reads as no rules, so the next learn overwrites it with a
            // fresh array.
            val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
            return (0 until array.length()).mapNotNull { idx ->
                val o = array.optJSONObject(idx) ?: return@mapNotNull null
                val from = o.optString("from")
                if (from.isEmpty()) null else LinkedPathResolver.Rule(from, o.optString("to"))
            }
        }

    /** Persist a path rule; duplicates (same [LinkedPathResolver.Rule.from]) are ignored, oldest evicted past [MAX_RULES]. */
    fun learn(rule: LinkedPathResolver.Rule) {
        val current = rules
        // The first rule for a given from wins; learning it again with a different to does not
        // replace it.
        if (current.any { it.from == rule.from }) return
        // Appends then keeps the newest MAX_RULES, e.g. 50 stored plus one new drops the oldest
        // and keeps 50.
        val updated = (current + rule).takeLast(MAX_RULES)
        prefs.edit {
            val arr = JSONArray().also { a ->
                updated.forEach { a.put(JSONObject().put("from", it.from).put("to", it.to)) }
            }
            putString(KEY_RULES, arr.toString())
        }
    }

    /** The folder-relative path the user manually linked for [fileId], or null if not linked. */
    fun manual(fileId: String): String? =
        manualLinks().optString(fileId).takeIf { it.isNotEmpty() }

    /** Associate [path] with [fileId] and persist it. */
    fun link(fileId: String, path: String) {
        // JSONObject.put replaces any existing path for the same fileId, so relinking overwrites.
        val map = manualLinks().put(fileId, path)
        prefs.edit { putString(KEY_MANUAL, map.toString()) }
    }

    /** Remove a manual link; does nothing if [fileId] was never linked. */
    fun unlink(fileId: String) {
        val map = manualLinks()
        if (!map.has(fileId)) return
        map.remove(fileId)
        prefs.edit { putString(KEY_MANUAL, map.toString()) }
    }

    /** Number of manually linked attachments. */
    val manualCount: Int
        get() = manualLinks().length()

    /** The whole-file ref (a [LinkedFileStat] ref) linked to [fileId], or null if not linked. */
    fun fileLink(fileId: String): String? =
        fileLinks().optString(fileId).takeIf { it.isNotEmpty() }

    /** Associate whole-file [ref] with [fileId] and persist it. Overrides any previous link. */
    fun linkFile(fileId: String, ref: String) {
        val map = fileLinks().put(fileId, ref)
        prefs.edit { putString(KEY_FILES, map.toString()) }
    }

    /** Remove a whole-file link, returning the ref it pointed at (null if there was none). */
    fun unlinkFile(fileId: String): String? {
        val map = fileLinks()
        // An entry stored with an empty ref is treated as absent and stays in the map.
        val ref = map.optString(fileId).takeIf { it.isNotEmpty() } ?: return null
        map.remove(fileId)
        prefs.edit { putString(KEY_FILES, map.toString()) }
        return ref
    }

    /** Every whole-file link's ref. */
    fun allFileLinks(): List<String> {
        val map = fileLinks()
        // Empty refs are skipped, so the result can be shorter than fileLinkCount, which counts
        // every key.
        return map.keys().asSequence().mapNotNull { map.optString(it).takeIf { v -> v.isNotEmpty() } }
            .toList()
    }

    /** Number of whole-file links. */
    val fileLinkCount: Int
        get() = fileLinks().length()

    /** Forget everything stored for this account (the configured base, the path rules, and both
     *  kinds of links). */
    fun clear() {
        // Wipes every key in this account's prefs file, not only the four named below.
        prefs.edit { clear() }
    }

    /**
     * Missing or corrupt JSON yields an empty object; the next link or unlink then replaces the
     * stored value with only the new content.
     */
    private fun manualLinks(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_MANUAL, null) ?: "{}") }.getOrDefault(JSONObject())

    private fun fileLinks(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_FILES, null) ?: "{}") }.getOrDefault(JSONObject())

    companion object {
        const val PREFS = "linked_files"
        const val MAX_RULES = 50
        private const val KEY_BASE = "base"
        private const val KEY_RULES = "rules"
        private const val KEY_MANUAL = "manual"
        private const val KEY_FILES = "files"
    }
}

/*
 * Gates and records the single free paper fetch offered before the trial starts. The fetched ids
 * live in private preferences as one JSON array string. Callers read them with fetchedDocumentIds
 * and pass them to allows together with the current entitlement state. After a successful download
 * they call noteFetched, which reads the list, appends the id and writes it back.
 */
package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * The first Zotero paper fetched free while the trial is still available, and the codec of
 * the id sets the free allowances keep in preferences.
 */
object FirstPaperAllowance {
    /** The free pool: one paper. */
    const val PAPERS = 1

    /** The preferences key of the fetched-set. */
    const val KEY = "bradania.purchase.freeFetchedDocumentIDs"

    private const val PREFS = "purchase_allowance"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Whether [documentId] may be fetched free: only while the trial is available, and only a
     * paper already fetched free or one that fits in the pool.
     */
    fun allows(documentId: String, state: Entitlements.State, fetched: List<String>): Boolean =
        state == Entitlements.State.TrialAvailable && (documentId in fetched || fetched.size < PAPERS)

    /** The documents already fetched free. */
    fun fetchedDocumentIds(context: Context): List<String> =
        decode(prefs(context).getString(KEY, null))

    /** Records a free fetch once the download succeeded; a known id is not added again. */
    fun noteFetched(context: Context, documentId: String) {
        val current = fetchedDocumentIds(context)
        // Fetching a paper that was already fetched free leaves the pool unchanged, so allows
        // keeps accepting that id.
        if (documentId in current) return
        prefs(context).edit().putString(KEY, encode(current + documentId)).apply()
    }

    /** The ids as one string: a JSON array. */
    fun encode(ids: List<String>): String = JSONArray(ids).toString()

    /** The ids of [text]; empty when it is missing or does not decode. */
    fun decode(text: String?): List<String> {
        if (text.isNullOrEmpty()) return emptyList()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        // Elements that are not strings are dropped rather than failing the whole list; for
        // example ["a",3] decodes to ["a"].
        return (0 until array.length()).mapNotNull { array.opt(it) as? String }
    }
}

/*
 * Finds margin stamps in note HTML and tracks stamp work. htmlForms gives the text forms to search
 * for, id and digest build ledger keys, store adapts preferences to the ledger, and Running tracks
 * ids in progress.
 */
package com.bradania.mendeley.annotations

import android.content.SharedPreferences

import androidx.core.content.edit

import java.security.MessageDigest

/**
 * The Mendeley flavour's copy of the margin-stamp note helpers: the HTML forms a stamp takes in
 * a note, the ledger store and ids, and the running set. The page scan (paperPages, paperStamps)
 * rests on a document stamp mask that the Mendeley OpenPdfDocument does not offer, so it stays in
 * the Zotero copy.
 */
object MarginStampNotes {
    /**
     * Each stamp gives its trimmed and its HTML-escaped form; forms under 16 characters are
     * dropped and duplicates merged. "Filed & checked here" gives two forms; a stamp without
     * special characters gives one.
     */
    fun htmlForms(stamps: Collection<String>): List<String> =
        (stamps.map(String::trim) + stamps.map { escapeHtml(it.trim()) })
            .filter { it.length >= 16 }
            .distinct()

    fun escapeHtml(text: String): String = buildString {
        for (c in text) {
            append(when (c) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> "&quot;"
                else -> c
            })
        }
    }

    fun store(prefs: SharedPreferences) = object : Store {
        override fun get(key: String) = prefs.getString(key, null)
        override fun set(key: String, value: String?) = prefs.edit { if (value == null) remove(key) else putString(key, value) }
    }

    fun id(vararg parts: String) = parts.joinToString("\u001F")

    /**
     * Deduplicated and sorted before hashing, so the same stamps in any order give the same
     * 64-character hex digest.
     */
    fun digest(stamps: Collection<String>) = MessageDigest.getInstance("SHA-256")
        .digest(stamps.distinct().sorted().joinToString("\u001F").toByteArray())
        .joinToString("") { value -> "%02x".format(value) }

    interface Store {
        fun get(key: String): String?
        fun set(key: String, value: String?)
    }

    /**
     * start returns true only for an id not already running; callers pair it with finish.
     */
    class Running {
        private val ids = hashSetOf<String>()

        /**
         * Returns false when the id is already running.
         */
        fun start(id: String) = synchronized(ids) { ids.add(id) }
        fun finish(id: String) {
            synchronized(ids) { ids.remove(id) }
        }
    }

    const val STAMP_SEARCH_PAGES = 6
}

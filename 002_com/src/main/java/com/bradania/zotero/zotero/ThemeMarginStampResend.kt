/*
 * Tracks a pending resend of a note after its text changed from the last sent content. mark
 * compares the hash of the earlier text with the stored record's hash and, when they match, saves
 * the new text's hash together with the record's version in Marks. resendIfWaiting later checks
 * the record, the editable text and the note's version against that mark before calling send. It
 * clears the mark when any check fails or once send returns. Mark's companion converts a
 * per-account map of marks to and from JSON.
 */
package com.bradania.zotero.zotero

import org.json.JSONObject

class ThemeMarginStampResend(
    private val read: suspend () -> ThemeZoteroSend.Read?,
    private val records: ThemeZoteroSend.Records,
    private val marks: Marks,
    private val writer: ThemeZoteroNoteWriter,
    private val maker: ThemeZoteroSend.Maker,
    private val send: suspend () -> ThemeZoteroSend.Result?,
) {
    data class Mark(
        val contentHash: String,
        val version: Int?,
    ) {
        companion object {
            /**
             * Malformed JSON yields an empty map instead of throwing, and entries that are not
             * objects or lack a non-empty contentHash are skipped.
             */
            fun decodeAll(json: String?): Map<String, Mark> {
                if (json.isNullOrBlank()) return emptyMap()
                val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
                return root.keys().asSequence().mapNotNull { account ->
                    val entry = root.optJSONObject(account) ?: return@mapNotNull null
                    val contentHash = entry.optString("contentHash")
                    if (contentHash.isEmpty()) return@mapNotNull null
                    account to Mark(
                        contentHash = contentHash,
                        version = if (entry.has("version") && !entry.isNull("version")) {
                            entry.optInt("version")
                        } else {
                            null
                        },
                    )
                }.toMap()
            }

            fun encodeAll(marks: Map<String, Mark>): String? {
                // An empty map encodes to null rather than to an empty JSON object.
                if (marks.isEmpty()) return null
                val root = JSONObject()
                marks.toSortedMap().forEach { (account, mark) ->
                    root.put(
                        account,
                        JSONObject()
                            .put("contentHash", mark.contentHash)
                            .putOpt("version", mark.version),
                    )
                }
                return root.toString()
            }
        }
    }

    interface Marks {
        fun get(): Mark?
        fun set(mark: Mark?)
    }

    val waiting: Boolean
        get() = marks.get() != null

    /**
     * Marks a pending resend when the last sent note matches [before]; the stored hash is that of [after].
     */
    suspend fun mark(before: String, after: String): Boolean {
        val record = records.get() ?: return false
        val sent = record.contentHash ?: return false
        val style = maker.style()
        // Both hashes use maker.style(), the same as the check in resendIfWaiting, so the stored
        // hash is comparable there.
        if (maker.contentHash(before, style) != sent) return false
        marks.set(Mark(maker.contentHash(after, style), record.version))
        return true
    }

    /**
     * Resends only while the mark still matches the stored record, the editable text and the note's version;
     * any mismatch drops the mark.
     */
    suspend fun resendIfWaiting(): ThemeZoteroSend.Result? {
        val mark = marks.get() ?: return null
        val record = records.get() ?: return forget()
        if (record.version != mark.version) return forget()
        val editable = read()?.takeIf { it.editable } ?: return forget()
        if (maker.contentHash(editable.text, maker.style()) != mark.contentHash) return forget()
        val note = writer.themeNote(record.key) ?: return forget()
        // A record without a version skips this check; otherwise the note must still have the
        // version recorded at mark time, so a change made elsewhere cancels the resend.
        if (record.version != null && record.version != note.version) return forget()
        val result = send()
        // The mark is cleared whatever send returns, including null, so one mark leads to at most
        // one send.
        marks.set(null)
        return result
    }

    /**
     * Lets each failed check clear the mark and exit in a single expression.
     */
    private fun forget(): ThemeZoteroSend.Result? {
        marks.set(null)
        return null
    }
}

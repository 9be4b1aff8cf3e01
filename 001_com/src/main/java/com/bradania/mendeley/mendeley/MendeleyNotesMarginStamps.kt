package com.bradania.mendeley.mendeley

import android.content.SharedPreferences
import com.bradania.mendeley.annotations.MarginStampCleanup
import com.bradania.mendeley.annotations.MarginStampNotes
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.mendeley.observability.DiagnosticLog
import com.bradania.mendeley.reading.ReadingAstCache
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Takes stamped quotations out of a Mendeley document's notes field: read the notes, drop the
 * quotations that were stamped, and write back only when something was taken out.
 */
object MendeleyNotesMarginStamps {

    const val PREFS = "mendeley_note_stamps"

    /** Ledger value that does not count as a finished check (see [seen]). */
    const val NONE = "none"

    /**
     * Per document, the digest of the stamp set its notes were last checked against, or the HTTP
     * code that kept them from being written.
     */
    class Ledger(private val store: MarginStampNotes.Store) {

        fun checked(account: String, documentId: String): String? =
            store.get(CHECKED + MarginStampNotes.id(account, documentId))

        fun setChecked(digest: String, account: String, documentId: String) {
            store.set(CHECKED + MarginStampNotes.id(account, documentId), digest)
        }

        companion object {
            const val CHECKED = "mendeley.noteMarginStamps.checked."
        }
    }

    /** What one examination of the notes did. */
    enum class Outcome {
        /** Nothing stamped in the notes. */
        CLEAN,
        /** Stamped quotations were taken out and the notes field written back. */
        WRITTEN,
        /** Stamped quotations are present but the notes carry no readable last-modified date. */
        UNDATED,
    }

    /**
     * [field] with every stamped quotation taken out of its highlight blocks, or null when nothing
     * needed removing.
     */
    fun removing(stamps: Collection<String>, field: String, title: String = ""): String? {
        val forms = MarginStampNotes.htmlForms(stamps)
        // With no HTML form of any stamp, or empty notes, there is nothing to match.
        if (forms.isEmpty() || field.isEmpty()) return null
        val blocks = blocks(field, title)
        if (blocks.isEmpty()) return null
        val out = StringBuilder(field)
        var changed = false
        // Descending offsets, or every later cut lands on text that moved.
        for (block in blocks.sortedByDescending { it.first }) {
            val text = out.substring(block.first, block.last + 1)
            val cleaned = MendeleyNotesField.HIGHLIGHT.replace(text) { match ->
                val words = match.groups[1]!!
                // Null means no stamped form occurs in these words, so the highlight is kept as it
                // was.
                val now = MarginStampQuotation.removing(forms, words.value) ?: return@replace match.value
                changed = true
                // Nothing left of the quotation: the whole highlight goes.
                if (now.isEmpty()) return@replace ""
                // Offsets are made relative to the match so the quoted words can be spliced out
                // while the highlight markup around them stays; a match at 100 with words at
                // 110..119 keeps value[0,10) and value[20,end).
                val start = words.range.first - match.range.first
                val end = words.range.last + 1 - match.range.first
                match.value.substring(0, start) + now + match.value.substring(end)
            }
            out.replace(block.first, block.last + 1, cleaned)
        }
        // Null when no highlight changed, even though the blocks were rebuilt, so callers write
        // only on a real removal.
        return out.toString().takeIf { changed }
    }

    /** The marked blocks of [field], or its legacy range when it has no marked block. */
    fun blocks(field: String, title: String = ""): List<IntRange> {
        val elements = MendeleyNotesField.scan(field)
        val marked = MendeleyNotesField.markedBlocks(elements)
        if (marked.isNotEmpty()) return marked
        val legacy = MendeleyNotesField.legacyRange(field, elements, title)
        return if (legacy != null) listOf(legacy) else emptyList()
    }

    /**
     * Cleans [stamps] out of the notes that [read] returns and writes the result with [write],
     * passing the notes' last-modified date along. A 412 answer reads and cleans again; after two
     * of them the result is null.
     */
    suspend fun clean(
        stamps: Collection<String>,
        read: suspend () -> MendeleyNotesField.Current,
        write: suspend (html: String, lastModified: String) -> Unit,
        title: String = "",
    ): Outcome? {
        // Two tries only: each 412 means another writer changed the notes after the read, so the
        // next read picks up their text and cleans that instead of overwriting it.
        repeat(2) {
            val current = read()
            val html = current.notes ?: return Outcome.CLEAN
            val cleaned = removing(stamps, html, title) ?: return Outcome.CLEAN
            // The date is checked before writing because it is sent back as the precondition; an
            // unreadable one would make the write conditional on nothing the server can compare.
            if (MendeleyNotesField.httpDate(current.lastModified) == null) return Outcome.UNDATED
            try {
                write(cleaned, current.lastModified)
                return Outcome.WRITTEN
            } catch (e: MendeleyApiException) {
                if (e.code != 412) throw e
                // Raced another writer: read again, and clean what they wrote.
            }
        }
        return null
    }

    /**
     * Whether [annotations] (an annotations.json body) holds a highlight or an underline. A missing
     * or unreadable body answers false.
     */
    fun hasHighlights(annotations: ByteArray?): Boolean {
        val body = annotations ?: return false
        // Malformed JSON or a body without an "annotations" array counts as no highlights rather
        // than an error.
        val list = runCatching {
            JSONObject(String(body, Charsets.UTF_8)).optJSONArray("annotations")
        }.getOrNull() ?: return false
        for (i in 0 until list.length()) {
            // Entries that are not objects, or lack "kind", give null and are passed over.
            when (list.optJSONObject(i)?.optString("kind")) {
                "highlight", "underline" -> return true
            }
        }
        return false
    }

    fun ledger(prefs: SharedPreferences): Ledger =
        Ledger(MarginStampNotes.store(prefs))

    // Ids of the documents with a pass under way.
    private val running = MarginStampNotes.Running()

    /**
     * One open's pass over a document's notes: downloads the stamp records, cleans them out of the
     * notes and records the result in [ledger]. Documents already in the ledger, local documents and
     * documents without highlights are skipped.
     */
    suspend fun run(
        stamps: suspend () -> List<String>,
        account: String,
        documentId: String,
        title: String,
        hasHighlights: Boolean,
        read: suspend () -> MendeleyNotesField.Current,
        write: suspend (html: String, lastModified: String) -> Unit,
        ledger: Ledger,
    ): Outcome? {
        if (account.isEmpty() || documentId.isEmpty()) return null
        // Ids with the "local:" prefix are not sent to Mendeley's notes endpoint by this pass.
        if (documentId.startsWith("local:")) return null
        // Without a highlight or underline there is no stamped quotation to remove, so the
        // download is skipped.
        if (!hasHighlights) return null
        // A stored digest or HTTP code means done; only a missing entry or NONE lets the pass go
        // ahead.
        if (seen(ledger.checked(account, documentId))) return null
        // One pass per document at a time.
        val id = MarginStampNotes.id(account, documentId)
        // False when another pass already holds this id; that pass records the result, so this one
        // just stops.
        if (!running.start(id)) return null
        try {
            val found = MarginStampQuotation.downloadRecords(stamps())
            // No stamp records: nothing to clean, and the ledger is left untouched so a later open
            // with records still runs.
            if (found.isEmpty()) return null
            val digest = MarginStampNotes.digest(found)
            val outcome = clean(found, read, write, title)
            when (outcome) {
                null -> {
                    DiagnosticLog.record(
                        "mendeley-note",
                        "document notes edited twice while a margin stamp was taken out; tried again later",
                    )
                    return null
                }
                Outcome.UNDATED -> {
                    DiagnosticLog.record(
                        "mendeley-note",
                        "document notes without a readable last_modified; margin stamp left for a later open",
                    )
                    return null
                }
                else -> {}
            }
            // The digest is stored for CLEAN and WRITTEN alike, so a later open with the same
            // stamp set skips the document; null and UNDATED store nothing and are tried again.
            ledger.setChecked(digest, account, documentId)
            if (outcome == Outcome.WRITTEN) {
                DiagnosticLog.record(
                    "mendeley-note",
                    "margin stamp taken out of the document's notes in Mendeley",
                )
            }
            return outcome
        } catch (e: CancellationException) {
            throw e
        } catch (e: MendeleyApiException) {
            // 403 and 404 are lasting answers, so the code itself goes into the ledger; any other
            // status leaves the entry unset and the next open tries again.
            if (e.code == 403 || e.code == 404) {
                // Not writable: remembered, so later opens skip the document.
                ledger.setChecked(e.code.toString(), account, documentId)
                DiagnosticLog.record(
                    "mendeley-note",
                    "document notes not writable (${e.code}); margin stamp left",
                )
            } else {
                DiagnosticLog.record(
                    "mendeley-note",
                    "document notes not cleaned of a margin stamp: HTTP ${e.code}",
                )
            }
            return null
        } catch (e: Exception) {
            DiagnosticLog.record(
                "mendeley-note",
                "document notes not cleaned of a margin stamp: ${e::class.simpleName}",
            )
            return null
        } finally {
            // Released in finally so a failed or cancelled pass never leaves the document marked
            // as running and blocked for good.
            running.finish(id)
        }
    }

    /** Wires [run] to an opened document: its stamp pages, its notes through [client], and [prefs]. */
    suspend fun onOpen(
        account: String,
        client: MendeleyClient,
        documentId: String,
        title: String,
        annotations: () -> ByteArray?,
        pages: MarginStampCleanup.PageStamps,
        prefs: SharedPreferences,
        noted: suspend () -> ReadingAstCache.StampPages? = { null },
    ): Outcome? = run(
        { pages.stamps(annotations(), noted()) },
        account,
        documentId,
        title,
        hasHighlights(annotations()),
        { client.notes(documentId) },
        { html, lastModified -> client.setNotes(documentId, html, lastModified) },
        ledger(prefs),
    )

    /** Whether a ledger entry marks the document as already handled. */
    private fun seen(mark: String?) = mark != null && mark != NONE
}

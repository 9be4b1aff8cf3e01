package com.bradania.zotero.zotero

import android.content.SharedPreferences
import com.bradania.zotero.ai.PaperCardNoteWriter
import com.bradania.zotero.ai.PaperCardZoteroSend
import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroNoteMarginStamps.Shape
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Takes margin stamps out of the notes Bradania writes in Zotero: the theme note, each saved
 * per-paper card note, and the saved group highlights note.
 *
 * Each note is checked once per stamp set; the digest of the set is stored in the [Ledger] once a
 * note has been cleaned or found not writable.
 */
object MarginStampZoteroNotes {
    const val PREFS = "zotero_note_stamps"

    fun ledger(prefs: SharedPreferences): Ledger = Ledger(MarginStampNotes.store(prefs))

    /**
     * Records, for every account whose theme note still carries the content hash of [before], the
     * move from that hash to the hash of [after], so a later clean can realign the record.
     */
    suspend fun rememberInStep(
        before: String,
        after: String,
        records: Map<String, ThemeZoteroNoteRecord>,
        maker: ThemeZoteroSend.Maker,
        ledger: Ledger,
    ) {
        // With no records, the style and hashes are never computed.
        if (records.isEmpty()) return
        val style = maker.style()
        val from = maker.contentHash(before, style)
        val to = maker.contentHash(after, style)
        for ((account, record) in records) {
            // Only accounts whose note still holds the old content get a pending move; an account
            // whose hash has already moved is left alone.
            if (record.contentHash == from) ledger.setInStep(Ledger.InStep(from, to), account, record.key)
        }
    }

    /**
     * Cleans the theme note of the account of the stamps in [found]. Null when there are no
     * stamps, no note, the stamp set was already handled, or the clean did not go through.
     */
    suspend fun themeNote(found: List<String>, account: String, theme: ThemeNote, ledger: Ledger): ZoteroNoteMarginStamps.Outcome? {
        val records = MarginStampQuotation.downloadRecords(found)
        if (records.isEmpty()) return null
        val wanted = theme.records.get() ?: return null
        val digest = MarginStampNotes.digest(records)
        // A stored digest means this stamp set was already handled for the note.
        if (ledger.checked(Shape.THEME, account, wanted.key) == digest) return null
        theme.resend?.takeIf { it.waiting }?.let {
            // Let a pending resend of the note finish before it is read.
            try {
                it.resendIfWaiting()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops; any other resend failure
                // is only logged, and the clean goes on with the note as it is.
                if (e is CancellationException) throw e
                DiagnosticLog.record("zotero-note", "theme note not written again for a margin stamp: ${e::class.simpleName}")
            }
        }
        // The key is read again after the resend, because the resend may have replaced the stored
        // record.
        val key = theme.records.get()?.key ?: return null
        val outcome = clean(
            records, Shape.THEME, account, key, digest, ledger,
            { theme.writer.themeNote(key) },
            { html, from -> theme.writer.updateThemeNote(key, html, from) },
        ) ?: return null
        settle(outcome, key, records, account, theme, ledger)
        return outcome
    }

    /**
     * Carries what a clean changed onto the stored theme record, if the record still belongs to
     * the cleaned note, and realigns its content hash with a pending edit when the note now
     * holds that edit.
     */
    private suspend fun settle(
        outcome: ZoteroNoteMarginStamps.Outcome,
        key: String,
        records: List<String>,
        account: String,
        theme: ThemeNote,
        ledger: Ledger,
    ) {
        val step = ledger.inStep(account, key)
        // The pending move is cleared before any early return, so it is used at most once even
        // when the stored record has since moved to another note.
        ledger.setInStep(null, account, key)
        val current = theme.records.get() ?: return
        if (current.key != key) return
        val cleaned = when (outcome) {
            is ZoteroNoteMarginStamps.Outcome.Cleaned -> outcome.html
            is ZoteroNoteMarginStamps.Outcome.Clean -> outcome.html
            ZoteroNoteMarginStamps.Outcome.Gone -> null
        }
        var record = current
        var changed = false
        if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned) {
            // Only when the stored version is still the one the clean started from.
            val own = record.version == null || record.version == outcome.from
            if (own) {
                record = record.copy(version = outcome.to, sentHtmlHash = ThemeZoteroSync.htmlHash(outcome.html))
                changed = true
            }
        }
        // Realign the content hash when the note now holds the edit that was in step.
        if (step != null && cleaned != null && record.contentHash == step.from && !ZoteroNoteMarginStamps.mayHold(records, cleaned)) {
            val text = theme.read()
            // The current theme text must hash to the expected value; if the theme was edited
            // again in between, the record keeps its old content hash.
            if (text != null && theme.maker.contentHash(text.text, theme.maker.style()) == step.to) {
                record = record.copy(contentHash = step.to)
                changed = true
            }
        }
        if (changed) theme.records.set(record)
    }

    internal suspend fun paperNotes(
        stamps: suspend () -> List<String>,
        account: String,
        fileId: String,
        groupId: String?,
        cards: PaperCardZoteroSend.Records,
        notesKey: String?,
        writer: PaperCardNoteWriter,
        ledger: Ledger,
    ): List<ZoteroNoteMarginStamps.Outcome> {
        // An empty account has no records to look up, so nothing is cleaned.
        if (account.isEmpty()) return emptyList()
        val card = PaperCardZoteroSend.record(fileId, account, cards)
        val savedNotes = notesKey?.takeIf { it.isNotEmpty() }
        if (card == null && savedNotes == null) return emptyList()
        val base = stamps()
        val records = MarginStampQuotation.downloadRecords(base)
        // When no stamp yields a download record there is nothing to take out, and neither note is
        // marked checked.
        if (records.isEmpty()) return emptyList()
        val digest = MarginStampNotes.digest(records)
        val out = ArrayList<ZoteroNoteMarginStamps.Outcome>()
        card?.takeIf { ledger.checked(Shape.CARD, account, it.key) != digest }?.let { record ->
            clean(
                records, Shape.CARD, account, record.key, digest, ledger,
                { writer.content(record.key, groupId) },
                { html, from -> writer.write(groupId, record.key, html, from) },
            )?.also { outcome ->
                if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned) {
                    // The record is read again after the clean, because a send may have replaced
                    // it while the clean ran.
                    PaperCardZoteroSend.record(fileId, account, cards)?.let { stored ->
                        // Only a record still at the version the clean started from takes the new one.
                        val own = stored.key == record.key &&
                            (stored.version == null || stored.version == outcome.from)
                        // The stored record takes the version the write returned, so a later send
                        // does not read the cleaned note as a conflicting edit.
                        if (own) PaperCardZoteroSend.remember(PaperCardZoteroSend.Record(record.key, outcome.to), fileId, account, cards)
                    }
                }
                out.add(outcome)
            }
        }
        savedNotes?.takeIf { ledger.checked(Shape.HIGHLIGHTS, account, it) != digest }?.let { notes ->
            clean(
                records, Shape.HIGHLIGHTS, account, notes, digest, ledger,
                { writer.highlightsContent(groupId, notes) },
                { html, from -> writer.writeHighlights(groupId, notes, html, from) },
            )?.also(out::add)
        }
        return out
    }

    private suspend fun clean(
        stamps: List<String>,
        shape: Shape,
        account: String,
        key: String,
        digest: String,
        ledger: Ledger,
        read: suspend () -> ThemeZoteroNoteState?,
        write: suspend (String, Int) -> Int?,
    ): ZoteroNoteMarginStamps.Outcome? {
        // Only one clean of a note runs at a time in this process; a second one is skipped.
        val name = shape.ledgerKind
        val id = Ledger.id(shape, account, key)
        // Marks the note as being cleaned; it returns false when another clean of the same note is
        // already marked, so the second caller gets null and nothing is written twice.
        if (!running.start(id)) return null
        return try {
            // A null outcome means the note changed under the clean; it is not marked checked,
            // so it is tried again later.
            ZoteroNoteMarginStamps.clean(stamps, read, shape, write).also { outcome ->
                if (outcome == null) {
                    DiagnosticLog.record("zotero-note", "$name note edited twice while a margin stamp was taken out; tried again later")
                } else {
                    // Only a finished clean stores the digest, so a failure other than a forbidden
                    // write leaves the note to be tried on the next call.
                    ledger.setChecked(digest, shape, account, key)
                    if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned) {
                        DiagnosticLog.record("zotero-note", "margin stamp taken out of a $name note in Zotero")
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ZoteroForbiddenException) {
            // The note can't be written; marked checked so it isn't tried again.
            ledger.setChecked(digest, shape, account, key)
            DiagnosticLog.record("zotero-note", "$name note not writable; margin stamp left")
            null
        } catch (e: Exception) {
            DiagnosticLog.record("zotero-note", "$name note not cleaned of a margin stamp: ${e::class.simpleName}")
            null
        } finally {
            // Always clears the mark, even on cancellation or a failed write, so a later stamp set
            // can clean the note again.
            running.finish(id)
        }
    }

    private val running = MarginStampNotes.Running()

    /**
     * Per note: the digest of the stamp set last handled, and for theme notes the pending move of
     * the content hash.
     */
    class Ledger(private val store: MarginStampNotes.Store) {
        companion object {
            internal fun id(shape: Shape, account: String, key: String) =
                MarginStampNotes.id(shape.ledgerKind, account, key)
            const val CHECKED = "zotero.noteMarginStamps.checked."
            const val IN_STEP = "zotero.noteMarginStamps.inStep."
        }

        fun checked(shape: Shape, account: String, key: String): String? = store.get(CHECKED + id(shape, account, key))

        fun setChecked(digest: String, shape: Shape, account: String, key: String) = store.set(CHECKED + id(shape, account, key), digest)

        fun inStep(account: String, key: String): InStep? {
            val raw = store.get(IN_STEP + id(Shape.THEME, account, key)) ?: return null
            // A stored value that is not valid JSON, or that lacks either hash, reads as no
            // pending move instead of throwing.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val from = o.optString("from").takeIf { it.isNotEmpty() } ?: return null
            val to = o.optString("to").takeIf { it.isNotEmpty() } ?: return null
            return InStep(from, to)
        }

        fun setInStep(step: InStep?, account: String, key: String) = store.set(
            IN_STEP + id(Shape.THEME, account, key),
            step?.let { JSONObject().put("from", it.from).put("to", it.to).toString() },
        )

        data class InStep(val from: String, val to: String)
    }

    /**
     * What the theme door needs from a theme write path: the stored records, a read of the
     * current theme, the hash maker, the note writer and an optional pending resend.
     */
    class ThemeNote(
        val records: ThemeZoteroSend.Records,
        val read: suspend () -> ThemeZoteroSend.Read?,
        val maker: ThemeZoteroSend.Maker,
        val writer: ThemeZoteroNoteWriter,
        val resend: ThemeMarginStampResend? = null,
    )

}

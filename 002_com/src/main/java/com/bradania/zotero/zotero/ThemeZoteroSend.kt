package com.bradania.zotero.zotero

import androidx.compose.runtime.internal.StabilityInferred
import com.bradania.zotero.cite.styles.CitationStyle

@StabilityInferred(parameters = 1)
class ThemeZoteroSend(
    private val theme: Theme,
    private val records: Records,
    private val writer: ThemeZoteroNoteWriter,
    private val maker: Maker,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** What was read back from the theme, and whether it may be edited. */
    data class Read(val text: String, val editable: Boolean)

    /** Everything this feature needs from the theme document. */
    interface Theme {
        /** The theme open for this paper, or null. */
        suspend fun read(): Read?

        /**
         * Replaces [base] with [text]. `false` means the write lost a race, which the bring-in
         * reports as BUSY.
         */
        suspend fun replace(base: String, text: String): Boolean

        /** Keeps [text] as of [nowMillis] before it is replaced. */
        suspend fun keep(text: String, nowMillis: Long)
    }

    /** The stored record of this paper's Zotero note. */
    interface Records {
        fun get(): ThemeZoteroNoteRecord?
        fun set(record: ThemeZoteroNoteRecord?)
    }

    /** Rendering, hashing and merging of theme text. */
    interface Maker {
        /** The citation style renders use. */
        fun style(): CitationStyle

        /** A hash of [text] in [style]. */
        suspend fun contentHash(text: String, style: CitationStyle): String

        /** The note HTML for [text]. */
        suspend fun render(text: String, style: CitationStyle): String

        /** Merges [text] with the note's HTML. */
        suspend fun merge(text: String, noteHtml: String): ThemeZoteroSync.Merged
    }

    // A null analytics value means the result is not reported.
    enum class Result(val analytics: String?) {
        /** New in Zotero. */
        CREATED("created"),

        /** The recorded note, rewritten. */
        UPDATED("rewritten"),

        /** A second note, created beside the edited first one. */
        CREATED_BESIDE_EDITED("created_beside_edited"),

        /** Nothing to do. */
        UP_TO_DATE("up_to_date"),

        /** The note's content, imported into the theme. */
        IMPORTED("imported"),

        /** The note and the theme were both edited. */
        BOTH_EDITED("both_edited"),

        /** The note is gone and its record was forgotten. */
        FORGOTTEN("forgotten"),

        /** Nothing to act on, nothing to report. */
        NOTHING(null),

        /** The theme changed while the import was being written. */
        BUSY(null),

        /** The merge would remove most of the theme, so nothing was imported. */
        HELD("held"),

        /** The theme is unchanged, but the note's references differ from this render. */
        REFERENCES_EDITED(null);

        /**
         * Only these two results change what the theme holds, or what the note holds beside it.
         */
        val takesReading: Boolean get() = this == IMPORTED || this == CREATED_BESIDE_EDITED

        companion object {
            /**
             * Each send outcome maps one-to-one onto a result; the when has no else branch.
             */
            fun of(outcome: ThemeZoteroNoteSend.Outcome): Result = when (outcome) {
                ThemeZoteroNoteSend.Outcome.CREATED -> CREATED
                ThemeZoteroNoteSend.Outcome.UPDATED -> UPDATED
                ThemeZoteroNoteSend.Outcome.CREATED_BESIDE_EDITED -> CREATED_BESIDE_EDITED
            }
        }
    }

    /** Runs when a theme is opened: brings in note edits, or reports what was found. */
    suspend fun check(): Result {
        val record = records.get() ?: return Result.NOTHING
        // A theme that is not editable is treated the same as no theme: check never writes into
        // it.
        val read = theme.read()?.takeIf { it.editable } ?: return Result.NOTHING
        val text = read.text
        val hash = maker.contentHash(text, maker.style())
        val note = writer.themeNote(record.key)
        return when (ThemeZoteroSync.onOpen(ThemeZoteroSync.decide(record, hash, note?.version))) {
            ThemeZoteroSync.OnOpen.NOTHING -> Result.NOTHING
            ThemeZoteroSync.OnOpen.SAY_BOTH_EDITED -> Result.BOTH_EDITED
            ThemeZoteroSync.OnOpen.FORGET -> {
                records.set(null)
                Result.FORGOTTEN
            }
            ThemeZoteroSync.OnOpen.BRING_IN -> {
                // A note that is no longer found cannot be brought in, so nothing is reported.
                val fresh = note ?: return Result.NOTHING
                when (val r = bringIn(fresh, record, text, hash)) {
                    // On open, an up-to-date result is turned into NOTHING; send returns
                    // UP_TO_DATE as it is.
                    Result.UP_TO_DATE -> Result.NOTHING // nothing changed: silence, not news
                    else -> r
                }
            }
        }
    }

    /** Sends the theme to its Zotero note. Returns null if no theme is open. */
    suspend fun send(): Result? {
        // Unlike check, send does not require the theme to be editable, and a missing theme gives
        // null rather than NOTHING.
        val read = theme.read() ?: return null
        val text = read.text
        val style = maker.style()
        val contentHash = maker.contentHash(text, style)
        val record = records.get()

        // The ledger is checked before anything is rendered.
        var rewrite = false
        // Stays null when there is no record or the note is not found; it is passed on to the
        // write.
        var current: Int? = null
        if (record != null) {
            val known = writer.themeNote(record.key)
            current = known?.version
            when (ThemeZoteroSync.onSend(ThemeZoteroSync.decide(record, contentHash, known?.version))) {
                ThemeZoteroSync.OnSend.BRING_IN -> {
                    if (known != null) {
                        val imported = bringIn(known, record, text, contentHash)
                        // HELD changed neither the theme nor the record, so the send goes on;
                        // every other outcome ends it here.
                        if (imported != Result.HELD) return imported
                        // HELD left the theme as read, so it is sent as usual.
                    }
                }
                ThemeZoteroSync.OnSend.REWRITE_IF_CHANGED -> rewrite = true
                ThemeZoteroSync.OnSend.WRITE -> Unit
            }
        }

        val note = maker.render(text, style)
        val noteHash = ThemeZoteroSync.htmlHash(note)
        // Only a REWRITE_IF_CHANGED decision may skip the write, and only when the stored HTML
        // hash matches this render; otherwise the note is written.
        if (rewrite && record != null && ThemeZoteroSync.isUpToDate(record, noteHash)) {
            // The note already holds this render; only the stored content hash may need updating.
            if (record.contentHash != contentHash) records.set(record.copy(contentHash = contentHash))
            return Result.UP_TO_DATE
        }

        val (sent, outcome) = ThemeZoteroNoteSend.write(note, record, current, writer)
        // The record takes both hashes from this send, so the next send can tell whether the theme
        // or its render changed since.
        records.set(sent.copy(contentHash = contentHash, sentHtmlHash = noteHash))
        return Result.of(outcome)
    }

    /** Merges the changed note into the theme and records the result. */
    private suspend fun bringIn(
        known: ThemeZoteroNoteState,
        record: ThemeZoteroNoteRecord,
        text: String,
        hash: String,
    ): Result {
        val merged = maker.merge(text, known.html)
        // The merge would remove most of the theme: hold off.
        if (merged.removesMost) return Result.HELD
        val imported = merged.text
        // When the merge leaves the text unchanged, nothing is kept or replaced.
        if (imported == text) {
            // The theme stays as it is; only the record catches up with the note's version.
            records.set(record.copy(version = known.version, contentHash = hash))
            // The references check compares the note's HTML with a fresh render of the unchanged
            // text, since the theme itself has nothing to import.
            return if (ThemeZoteroSync.referencesEdited(known.html, maker.render(text, maker.style()), null))
                Result.REFERENCES_EDITED else Result.UP_TO_DATE
        }
        // The old text is kept before it is replaced.
        theme.keep(text, now())
        // A false return means the theme changed since it was read; the text was already kept, and
        // the record is left at the old version so a later check can try again.
        if (!theme.replace(base = text, text = imported)) return Result.BUSY
        // Both the content hash and the rendered HTML hash of the merged text are recorded.
        val style = maker.style()
        // The hashes come from the merged text as written, not from the note's HTML, so the next
        // check sees the theme as matching the record.
        val newHash = maker.contentHash(imported, style)
        val again = maker.render(imported, style)
        records.set(
            ThemeZoteroNoteRecord(
                record.key,
                known.version,
                newHash,
                ThemeZoteroSync.htmlHash(again),
            ),
        )
        return Result.IMPORTED
    }

    companion object {
        /** The active account id, if its tokens are still stored. */
        fun signedInAccountId(): String? =
            AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null }
    }
}

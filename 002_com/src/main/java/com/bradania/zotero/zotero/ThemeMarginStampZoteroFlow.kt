package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException

/**
 * Brings Zotero back in line after a margin-stamp cleanup.
 *
 * [afterCleaning] marks each cleaned file on its theme's resend and writes
 * the waiting note again. [zoteroNotes] records each cleaned step and
 * rewrites the shared theme notes that still concern the paper.
 */
public object ThemeMarginStampZoteroFlow {
    /** How one caller reaches the per-theme work behind each effect; the key
     * is the theme's marker, carried through opaquely. */
    public interface Resends<C : ThemeMarginStampsFlow.Cleaned, K> {
        public fun key(cleaned: C): K

        /** Runs [work] with the theme's gate id and its resend handle. */
        public suspend fun withResend(theme: K, work: suspend (gateId: String, ThemeMarginStampResend) -> Unit)
    }

    /** How one caller sees and writes the shared theme notes behind
     * [zoteroNotes]; the key is the theme's marker, carried through opaquely. */
    public interface Notes<C : ThemeMarginStampsFlow.Cleaned, K> {
        public fun key(cleaned: C): K

        /** Every theme's note text, read once. */
        public suspend fun themeTexts(): List<Pair<K, String>>

        public fun records(theme: K): Map<String, ThemeZoteroNoteRecord>

        public fun maker(theme: K): ThemeZoteroSend.Maker

        /** Runs [work] on the theme's note. */
        public suspend fun withNote(theme: K, work: suspend (MarginStampZoteroNotes.ThemeNote) -> Unit)
    }

    /**
     * For every cleaned file that is not history, marks the change on its
     * theme's resend; when marked, the waiting note is sent again and the
     * theme's gate is noted as checked for [account]. Failures other than
     * cancellation are logged, not thrown.
     */
    public suspend fun <C : ThemeMarginStampsFlow.Cleaned, K> afterCleaning(
        themes: Resends<C, K>,
        cleaned: List<C>,
        account: String,
    ) {
        for (file in cleaned) {
            // History files are skipped here and in zoteroNotes, so both passes act on the same
            // set of files.
            if (file.isHistory) continue
            val theme = themes.key(file)
            // Each file is handled on its own inside its theme's resend, so a failure for one file
            // is logged and the loop goes on with the next.
            themes.withResend(theme) { gateId, resend ->
                try {
                    if (resend.mark(before = file.before, after = file.after)) {
                        val result = resend.resendIfWaiting()
                        if (result != null) {
                            // The gate is marked as checked only when a note was actually resent;
                            // a mark with nothing waiting leaves the gate untouched.
                            ThemeZoteroSyncGate.shared.noteChecked(gateId, account)
                            DiagnosticLog.record(
                                "zotero-note",
                                "theme note written again for a margin stamp: ${result.analytics ?: result.name}",
                            )
                        }
                    }
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown before the general catch, so a cancelled caller
                    // stops the loop instead of logging and moving on to the next file.
                    throw ce
                } catch (e: Exception) {
                    DiagnosticLog.record(
                        "zotero-note",
                        "theme note not written again for a margin stamp: ${e.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Records every non-history cleaned file's step in [ledger]. When [found]
     * is not empty, every theme note that was just cleaned or still holds a
     * page for [paper], and has a record for [account], is written again.
     * Failures other than cancellation are logged and the outcomes gathered
     * so far are returned.
     */
    public suspend fun <C : ThemeMarginStampsFlow.Cleaned, K> zoteroNotes(
        themes: Notes<C, K>,
        paper: ThemeMarginStamps.Paper,
        found: List<String>,
        cleaned: List<C>,
        account: String,
        ledger: MarginStampZoteroNotes.Ledger,
    ): List<ZoteroNoteMarginStamps.Outcome> {
        val out = mutableListOf<ZoteroNoteMarginStamps.Outcome>()
        // One failure ends the whole pass, but the outcomes already added to out are still
        // returned rather than dropped.
        return try {
            for (file in cleaned) {
                if (file.isHistory) continue
                val theme = themes.key(file)
                // Every non-history step is recorded before any note is written, so the writes
                // below see the whole ledger for this call.
                MarginStampZoteroNotes.rememberInStep(
                    before = file.before,
                    after = file.after,
                    records = themes.records(theme),
                    maker = themes.maker(theme),
                    ledger = ledger,
                )
            }
            // With nothing found, only the ledger steps are kept and no theme note is read or
            // written, so the result is empty.
            if (found.isEmpty()) return out
            // Themes cleaned in this call count as holding the paper even if their text no longer
            // shows a page for it, since cleaning may have removed the last one.
            val justCleaned = cleaned.filterNot { it.isHistory }.mapTo(HashSet(), themes::key)
            for ((theme, text) in themes.themeTexts()) {
                val holds = justCleaned.contains(theme) ||
                    ThemeMarginStamps.pages(
                        text,
                        ThemeMarginStamps.passages(text),
                        paper,
                    ).isNotEmpty()
                if (!holds) continue
                // A theme without a record for this account is skipped, even when it holds the
                // paper.
                if (themes.records(theme)[account] != null) {
                    themes.withNote(theme) { note ->
                        MarginStampZoteroNotes.themeNote(found, account, note, ledger)?.let(out::add)
                    }
                }
            }
            out
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            DiagnosticLog.record(
                "zotero-note",
                "theme notes not cleaned of a margin stamp: ${e.javaClass.simpleName}",
            )
            out
        }
    }
}

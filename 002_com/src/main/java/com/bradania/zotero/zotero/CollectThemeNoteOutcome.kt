/*
 * Adds the result of MarginStampZoteroNotes.themeNote for one theme note to the shared out list,
 * and skips null results.
 */
package com.bradania.zotero.zotero

/**
 * 为一笔主题笔记求得结果并收进 [out]；结果为 null 时不入列。
 */
internal suspend fun collectThemeNoteOutcome(
    found: List<String>,
    account: String,
    ledger: MarginStampZoteroNotes.Ledger,
    out: ArrayList<ZoteroNoteMarginStamps.Outcome>,
    themeNote: MarginStampZoteroNotes.ThemeNote,
) {
    MarginStampZoteroNotes.themeNote(found, account, themeNote, ledger)?.let(out::add)
}

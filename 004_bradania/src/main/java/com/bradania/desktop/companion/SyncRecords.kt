/*
 * Reads and writes the theme's Zotero note record through ResearchThemes, keyed by this note's
 * file and the given account.
 */
package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroSend

/** The theme's Zotero note record for one account. */
internal class SyncRecords(private val model: NoteDocument, private val account: String) :
    ThemeZoteroSend.Records {
    override fun get(): ThemeZoteroNoteRecord? = ResearchThemes.zoteroNote(model.file, account)

    override fun set(record: ThemeZoteroNoteRecord?) {
        // The record, null included, is handed on unchanged.
        ResearchThemes.setZoteroNote(model.file, account, record)
    }
}

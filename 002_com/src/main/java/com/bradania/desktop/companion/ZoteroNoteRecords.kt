package com.bradania.desktop.companion

import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroSend

import java.io.File

/**
 * The Zotero note record of [note] for [account], kept in [ResearchThemes].
 */
internal class ZoteroNoteRecords(
    private val note: File,
    private val account: String,
) : ThemeZoteroSend.Records {
    /**
     * Returns null when no record exists for this note and account pair.
     */
    override fun get(): ThemeZoteroNoteRecord? = ResearchThemes.zoteroNote(note, account)

    /**
     * Each account keeps its own record for the same note, so setting one leaves other accounts'
     * records untouched.
     */
    override fun set(record: ThemeZoteroNoteRecord?) =
        ResearchThemes.setZoteroNote(note, account, record)
}

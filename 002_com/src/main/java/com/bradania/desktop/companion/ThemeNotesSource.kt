package com.bradania.desktop.companion

import com.bradania.zotero.zotero.MarginStampZoteroNotes
import com.bradania.zotero.zotero.ThemeMarginStampZoteroFlow
import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroNoteWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Research themes as a Zotero-note source. A theme is a research-themes file;
 * its Zotero notes are the records [ResearchThemes] keeps for it.
 *
 * Theme texts are read on [Dispatchers.IO]; a theme edit goes through
 * [MarginStampNoteFiles.withNote], and each note carries the
 * [ThemeMarginStampsOnOpen.resender] built from the same model and maker.
 */
internal class ThemeNotesSource(
    private val themes: List<File>,
    private val account: String,
    private val referencesHeading: String,
    private val writer: ThemeZoteroNoteWriter,
) : ThemeMarginStampZoteroFlow.Notes<ThemeMarginStampsOnOpen.Cleaned, File> {

    /**
     * The cleaned result is keyed by its file, so a theme and its cleaned form share one key of
     * the same type.
     */
    override fun key(cleaned: ThemeMarginStampsOnOpen.Cleaned): File = cleaned.file

    override suspend fun themeTexts(): List<Pair<File, String>> =
        withContext(Dispatchers.IO) {
            // Themes whose read returns null, or whose text is null, are dropped, so the list can
            // be shorter than themes.
            themes.mapNotNull { theme -> MarginStampNoteFiles.read(theme)?.text?.let { theme to it } }
        }

    override fun records(theme: File): Map<String, ThemeZoteroNoteRecord> =
        ResearchThemes.zoteroNotes(theme)

    override fun maker(theme: File) =
        ThemeZoteroNotes.Maker(account, theme.nameWithoutExtension, referencesHeading)

    override suspend fun withNote(
        theme: File,
        work: suspend (MarginStampZoteroNotes.ThemeNote) -> Unit,
    ) {
        // The maker is built from model.file rather than theme, so its name matches the records,
        // outline and resender that all come from the same model.
        MarginStampNoteFiles.withNote(theme) { model ->
            val maker = ThemeZoteroNotes.Maker(account, model.file.nameWithoutExtension, referencesHeading)
            work(
                MarginStampZoteroNotes.ThemeNote(
                    records = ResearchThemes.zoteroNoteRecords(model.file, account),
                    read = { model.zoteroRead() },
                    maker = maker,
                    writer = writer,
                    resend = ThemeMarginStampsOnOpen.resender(
                        model, account, referencesHeading, writer, maker,
                    ),
                ),
            )
        }
    }
}

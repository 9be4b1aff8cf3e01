package com.bradania.zotero.zotero

/**
 * The orchestration for "Save clipped theme to Zotero": given the note this theme last wrote back
 * (if any) and the item's live version, either updates that note or creates a fresh one.
 *
 * An update writes over the prior note only when the item version has not advanced past what we
 * last observed; otherwise — or on a conflict — it creates a new note beside the edited one,
 * rather than clobbering a Zotero-side edit.
 */
object ThemeZoteroNoteSend {
    enum class Outcome {
        CREATED,

        UPDATED,

        /** A prior note existed but its version had moved on (or the write conflicted); we added a
         *  new note beside the edited one instead of overwriting it. */
        CREATED_BESIDE_EDITED,
    }

    /**
     * @param over the record for this theme's last write-back, or null when none has landed.
     * @param current the item's live Zotero version, or null if we lack one.
     */
    suspend fun write(
        html: String,
        over: ThemeZoteroNoteRecord?,
        current: Int?,
        writer: ThemeZoteroNoteWriter,
    ): Pair<ThemeZoteroNoteRecord, Outcome> {
        if (over != null && current != null) {
            // A record with no stored version is assumed current, so it is overwritten rather than
            // duplicated.
            val knownCurrent = over.version == null || over.version == current
            if (knownCurrent) {
                try {
                    // The live item version is passed as the expected version, so a concurrent
                    // change surfaces as a conflict instead of a silent overwrite.
                    val version = writer.updateThemeNote(over.key, html, current)
                    // The new record drops both hashes, which the caller must set again if needed.
                    return ThemeZoteroNoteRecord(over.key, version) to Outcome.UPDATED
                } catch (_: ZoteroConflictException) {
                    // The note changed concurrently; fall through to create a note beside it.
                    val (key, version) = writer.createThemeNote(html)
                    // The fresh note's key replaces the old one, so later writes target the new
                    // note.
                    return ThemeZoteroNoteRecord(key, version) to Outcome.CREATED_BESIDE_EDITED
                }
            }
            // The note's version moved on since we last saw it — don't overwrite; add alongside.
            val (key, version) = writer.createThemeNote(html)
            return ThemeZoteroNoteRecord(key, version) to Outcome.CREATED_BESIDE_EDITED
        }
        // Without a prior record or a live version there is nothing to compare, so a new note is
        // always created.
        val (key, version) = writer.createThemeNote(html)
        return ThemeZoteroNoteRecord(key, version) to Outcome.CREATED
    }
}

package com.bradania.desktop.reader

import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.mendeley.annotations.MarginStampCleanup
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.mendeley.MendeleyClient
import com.bradania.mendeley.mendeley.MendeleyNotesMarginStamps
import com.bradania.mendeley.reading.ReadingAstCache

/**
 * On opening a Mendeley-synced paper, runs the shared
 * [MendeleyNotesMarginStamps] engine over its annotations with the
 * injected [pages]. Local and companion papers are skipped, and so is a
 * signed-out account.
 */
object MendeleyNotesMarginStampsOnOpen {
    /**
     * The Mendeley client for the active account, or null when signed out.
     * [run] takes it as the default of its `mendeley` parameter.
     */
    internal val signedInMendeley: () -> MendeleyClient? = {
        AccountStore.activeId
            ?.let { MendeleyClient(DesktopPlatform.context, it) }
    }

    /**
     * Runs the stamp engine for a synced paper; returns quietly when the paper is local or
     * companion, or when no account or profile id is found.
     */
    suspend fun run(
        paper: OpenPaper,
        annotations: ByteArray?,
        pages: MarginStampCleanup.PageStamps,
        mendeley: () -> MendeleyClient? = signedInMendeley,
        stampPages: suspend () -> ReadingAstCache.StampPages? = { null },
    ) {
        // Local and companion papers have no Mendeley document to stamp, so nothing runs for them.
        if (paper.isLocal || paper.isCompanion) return
        val client = mendeley() ?: return  // signed out -> skip
        // A client without an account id has no profile to key the stamps by, so the run stops
        // here too.
        val profileId = client.accountId ?: return
        // Annotations go in as a lambda, so the engine reads them only when it needs them. Stamp
        // state is kept in its own private preferences file.
        MendeleyNotesMarginStamps.onOpen(
            profileId, client, paper.documentId,
            paper.title, { annotations }, pages,
            DesktopPlatform.context
                .getSharedPreferences("mendeley_note_stamps", android.content.Context.MODE_PRIVATE),
            stampPages,
        )
    }
}

package com.bradania.mendeley.themes

import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.DiagnosticLog

/**
 * Runs the organizer over a session's papers, reports the outcome and moves the session to its finished phase.
 */
suspend fun runSessionStart(
    organizer: ThemeMendeleyOrganize.Organizer,
    session: ThemeMendeleyOrganize.Session,
    name: String,
    options: ThemeMendeleyOrganize.Options,
) {
    // The list is read once here, so the organizer works on this snapshot.
    val papers = session.papers
    val result =
        organizer.run(
            papers = papers,
            name = name,
            options = options,
            stopped = { session.stopping },
            progress = { done -> session.phase = ThemeMendeleyOrganize.Session.Phase.Running(done) },
        )

    // The paper count is read from the session again, not from the snapshot above.
    Analytics.themeOrganized(
        tag = options.tag,
        collection = options.folder,
        papers = session.papers.size,
        refused = result.refusedCount,
        stopped = result.cancelled,
    )

    // Any tag or filing that went through means a library was changed.
    if (result.tagged + result.filed > 0) ThemeMendeleyOrganize.noteLibraryWritten()

    // Group names are only looked up when something was refused outside the personal library.
    val folders = if (result.refused.keys.any { it != ThemeMendeleyOrganize.Library.Personal }) session.client.groupNames() else emptyMap()

    // Replaces whatever Running phase the progress callback last set, so the session ends as
    // Finished even when stopped.
    session.phase =
        ThemeMendeleyOrganize.Session.Phase.Finished(
            ThemeMendeleyOrganize.lines(result, name, folders, session.words),
        )
    // Counts only, with no paper or group names.
    DiagnosticLog.record(
        "theme-mendeley",
        "organized: tagged ${result.tagged}, filed ${result.filed}, " +
            "refused ${result.refusedCount}${if (result.cancelled) ", stopped" else ""}",
    )
}

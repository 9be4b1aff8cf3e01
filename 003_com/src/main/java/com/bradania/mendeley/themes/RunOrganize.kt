/*
 * Runs the organizer over the session's papers, then records analytics, notes a library write when
 * anything was tagged or filed, and moves the session to a Finished phase with summary lines.
 */
package com.bradania.mendeley.themes

import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.DiagnosticLog

internal suspend fun runOrganize(
    organizer: ThemeMendeleyOrganize.Organizer,
    session: ThemeMendeleyOrganize.Session,
    name: String,
    options: ThemeMendeleyOrganize.Options,
) {
    // The organizer polls session.stopping to cancel, and each done count it reports becomes a
    // Running phase.
    val outcome = organizer.run(
        session.papers,
        name,
        options,
        { session.stopping },
        { done -> session.phase = ThemeMendeleyOrganize.Session.Phase.Running(done) },
    )
    Analytics.themeOrganized(
        options.tag,
        options.folder,
        session.papers.size,
        outcome.refusedCount,
        outcome.cancelled,
    )
    if (outcome.tagged + outcome.filed > 0) ThemeMendeleyOrganize.noteLibraryWritten()
    // Group names are fetched from the client only when a refusal came from a library other than
    // Personal.
    val groupNames =
        if (outcome.refused.keys.any { it != ThemeMendeleyOrganize.Library.Personal })
            session.client.groupNames()
        else emptyMap()
    session.phase = ThemeMendeleyOrganize.Session.Phase.Finished(
        ThemeMendeleyOrganize.lines(outcome, name, groupNames, session.words),
    )
    DiagnosticLog.record(
        "theme-mendeley", "organized: tagged ${outcome.tagged}, filed ${outcome.filed}, " +
                "refused ${outcome.refusedCount}${if (outcome.cancelled) ", stopped" else ""}",
    )
}

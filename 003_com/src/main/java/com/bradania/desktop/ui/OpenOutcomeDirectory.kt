package com.bradania.desktop.ui

import com.bradania.desktop.export.PaperBatch

import java.awt.Desktop

/** Reveal the output folder in the file manager; failures are ignored. */
internal suspend fun openOutcomeDirectory(outcome: PaperBatch.Outcome<*>) {
    // Failures such as an unsupported desktop or a missing folder are swallowed, so the summary
    // stays usable.
    runCatching { Desktop.getDesktop().open(outcome.dir) }
}

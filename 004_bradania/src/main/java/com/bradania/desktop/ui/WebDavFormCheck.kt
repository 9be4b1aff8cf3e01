/*
 * Turns a server check into the form's next status; the status is assigned only after `reload()`,
 * and cancellation still propagates.
 */
package com.bradania.desktop.ui

import com.bradania.desktop.ui.WebDavForm.Status
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.webdav.ServerCheck
import java.util.concurrent.CancellationException

/** Runs a server check, reloads the form, then shows the outcome. */
internal suspend fun WebDavForm.runCheck(run: suspend () -> ServerCheck.Result) {
    val next = try {
        val result = run()
        // `DIR_MISSING` is tested before `verified`, so a missing folder asks to create the
        // configured root path, or "" when no server is set.
        if (result.outcome == ServerCheck.Outcome.DIR_MISSING) {
            Status.AskCreate(settings.server?.zoteroRoot?.toString() ?: "")
        } else if (result.outcome.verified) {
            // `Passed` carries whether the outcome was `MISSING_AFTER_UPLOAD`.
            Status.Passed(result.outcome == ServerCheck.Outcome.MISSING_AFTER_UPLOAD)
        } else Status.Failed(result)
    } catch (e: CancellationException) {
        // Rethrown so the catch-all below cannot turn cancellation into a failure.
        throw e
    } catch (e: WebDavNotConfigured) {
        Status.Incomplete
    } catch (e: Exception) {
        Status.Failed(null, e)
    }
    // Reloads first and sets `status` last.
    reload()
    status = next
}

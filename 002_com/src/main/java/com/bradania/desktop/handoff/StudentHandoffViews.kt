package com.bradania.desktop.handoff

import androidx.compose.runtime.MutableState
import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.handoff.StudentHandoffCenter
import com.bradania.zotero.observability.Analytics
import java.io.File

// ============================================================================
// The accept / export / import actions of the student handoff banner and
// data rows.
// ============================================================================

private suspend fun acceptOffer(center: StudentHandoffCenter) { center.acceptOffer() }

/**
 * Always imports via the SETTINGS entry point, whatever row or banner triggered it.
 */
private suspend fun importFromSettings(center: StudentHandoffCenter) {
    center.importFromContainer(StudentHandoffCenter.Via.SETTINGS)
}

private suspend fun exportHandoff(
    target: File,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val papers = StudentHandoffDesktop.exportFile(target)
        // A null count means there was nothing to write; that case shows a notice and records no
        // analytics event.
        if (papers == null) {
            notice.value = Strings.get("handoff.export.nothing")
        } else {
            Analytics.handoffExported(papers)
        }
    } catch (e: Exception) {
        // Only the exception's class name reaches the notice, never its message; "error" stands in
        // when the class has no simple name.
        notice.value = Strings.get("handoff.export.failed", e::class.simpleName ?: "error")
    } finally {
        // Runs on success, nothing-to-export and failure alike, so the busy flag is always
        // cleared.
        busy.value = false
    }
}

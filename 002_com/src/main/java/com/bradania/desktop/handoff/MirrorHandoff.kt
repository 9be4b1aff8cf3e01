package com.bradania.desktop.handoff

import android.util.Log
import com.bradania.zotero.handoff.StudentHandoffBuilder
import com.bradania.zotero.handoff.StudentHandoffManifest
import java.io.File

/**
 * Rewrites the current handoff snapshot into [root]. Reports failures instead of throwing;
 * only the error class is logged, never the message.
 */
internal suspend fun mirrorHandoff(root: File): Result<StudentHandoffManifest> = runCatching {
    // Any throw here becomes a failed Result instead of reaching the caller.
    StudentHandoffBuilder.write(
        StudentHandoffDesktop.papers(StudentHandoffDesktop.context),
        root,
        StudentHandoffManifest.Carrier.CONTAINER,
        StudentHandoffBuilder.source,
        StudentHandoffBuilder.corePayload,
    )
}.onFailure { Log.w("BradaniaHandoff", "mirror failed: ${it::class.simpleName}") }

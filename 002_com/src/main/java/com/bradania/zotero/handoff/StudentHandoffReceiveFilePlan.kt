package com.bradania.zotero.handoff

import com.bradania.zotero.observability.DiagnosticLog
import java.io.File

/** Reads the received file: unpack, then plan. Failures are logged and give null. */
internal suspend fun receivePlan(work: File, file: File): StudentHandoffPlan? =
    runCatching {
        // The bundle unpacks into a fixed "layout" folder under work, and planning reads that same
        // folder.
        val layout = File(work, "layout")
        // If extraction throws, planning is skipped and only the exception's class name is logged,
        // not its message.
        StudentHandoffZip.extract(file, layout)
        StudentHandoffImporter.plan(layout)
    }.onFailure { error ->
        DiagnosticLog.recordFailure("handoff", "file not readable", error.javaClass.simpleName)
    }.getOrNull()

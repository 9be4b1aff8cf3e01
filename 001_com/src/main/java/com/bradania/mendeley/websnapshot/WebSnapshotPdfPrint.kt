package com.bradania.mendeley.websnapshot

import com.bradania.zotero.pdf.PdfHeader
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Tail of [WebSnapshotPdf.print]: validate the printed part file, text-repair it, best-effort
 * stamp [title] into its document info, then move it onto [target] (REPLACE_EXISTING +
 * ATOMIC_MOVE), creating the target's parent directory if needed.
 */
internal suspend fun printPart(part: File, rendered: WebSnapshotPdf.Rendered, target: File, title: String): Path {
    // Rejects missing, empty or non-PDF output before repair touches it.
    if (!part.isFile || part.length() == 0L || !PdfHeader.isPdf(part)) {
        throw WebSnapshotPdf.Failed(WebSnapshotPdf.Reason.EMPTY)
    }
    // A part with zero pages is a failed capture.
    if (rendered.pages <= 0) throw WebSnapshotPdf.Failed(WebSnapshotPdf.Reason.EMPTY)
    PdfTextRepair.repair(part)
    // Stamping the title is optional; a failure leaves the repaired part and the move continues.
    runCatching { PdfInfoStamp.stamp(part, title) }
    // mkdirs returns false when the directory exists; that result is ignored, and a real failure
    // surfaces from the move.
    target.absoluteFile.parentFile?.mkdirs()
    // ATOMIC_MOVE throws if part and target are on different file stores instead of falling back
    // to copy.
    return Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

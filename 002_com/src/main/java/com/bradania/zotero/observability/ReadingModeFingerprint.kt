package com.bradania.zotero.observability

import com.bradania.zotero.reading.DocumentStructureAudit
import com.bradania.zotero.reading.LayoutFingerprint
import org.json.JSONObject

/**
 * The reading mode's print: the rendered [facts] and the [ast], plus the
 * layout anomalies of the structure audit run over the [envelope]. A failed
 * audit passes no report on to the anomaly axis instead of failing the print.
 */
suspend fun readingModeFingerprint(
    facts: LayoutFingerprint.Facts,
    ast: JSONObject?,
    envelope: String,
): LayoutFingerprint {
    // Any exception from the audit, including a malformed envelope, becomes a null report here, so
    // the print is still built and only its anomaly axis is empty.
    val report = runCatching {
        DocumentStructureAudit.readingReport(envelope, facts.pageHeights)
    }.getOrNull()
    return LayoutFingerprint.make(
        facts, ast,
        LayoutFingerprint.anomalies(report),
        appVersion = "2.5.9",
    )
}

package com.bradania.mendeley.observability

import com.bradania.mendeley.reading.DocumentStructureAudit
import com.bradania.mendeley.reading.LayoutFingerprint
import org.json.JSONObject

/**
 * The reading-mode fingerprint, built off the main thread. It runs
 * [DocumentStructureAudit.readingReport] over the envelope and merges the
 * layout facts with that structural-anomaly snapshot into the wire fingerprint.
 *
 * A failed audit passes a null report on to [LayoutFingerprint.anomalies].
 */
internal fun readingModeFingerprint(
    facts: LayoutFingerprint.Facts,
    ast: JSONObject,
    envelope: String,
): LayoutFingerprint {
    // Any exception from the audit becomes a null report, so a broken envelope still yields a
    // fingerprint rather than failing the build of it.
    val report =
        runCatching {
            DocumentStructureAudit.readingReport(envelope, facts.pageHeights)
        }.getOrNull()
    // The schema version is fixed here; the wire shape of the anomalies changes only together with
    // it.
    return LayoutFingerprint.make(
        facts = facts,
        ast = ast,
        anomalies = LayoutFingerprint.anomalies(report),
        appVersion = "3.6.0",
    )
}

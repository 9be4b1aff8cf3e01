package com.bradania.zotero.handoff

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.mendeley.annotations.liveAnnotationCount
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore

import org.json.JSONObject

/**
 * Core handoff payload: the annotation sidecar plus any ink sidecar, or null when there is
 * nothing to hand off.
 */
internal object StudentHandoffBuilderCorePayload : StudentHandoffBuilder.PayloadBuilder {
    override suspend fun build(paper: StudentHandoffBuilder.Paper, sha1: String): StudentHandoffBuilder.Payload? {
        val doc = AnnotationSidecarStore(paper.pdf).load()
        // Only live annotations are counted, so a sidecar holding just removed entries does not
        // count toward a handoff.
        val live = liveAnnotationCount(JSONObject(doc.toString(Charsets.UTF_8)))
        // Ink sidecar: PDF ink (`pdf`) and reading-highlighter ink (`reading`).
        val inkBytes = InkSidecarStore(paper.pdf).load()
        // An ink sidecar that is unreadable as JSON is treated as having no ink, with zero pages
        // of either kind.
        val inkRoot = runCatching { JSONObject(inkBytes.toString(Charsets.UTF_8)) }.getOrNull()
        val inkPages = inkRoot?.optJSONArray("pdf")?.length() ?: 0
        val readingPages = inkRoot?.optJSONArray("reading")?.length() ?: 0
        // Returns null when there are no live annotations and no ink pages of either kind, so
        // nothing is archived.
        if (live == 0 && inkPages == 0 && readingPages == 0) return null
        val tail = JSONObject().put("title", paper.title).put("contentSha1", sha1)
        // Ink travels only when there is some.
        val hasInk = inkPages > 0 || readingPages > 0
        // With no ink pages, an empty array is passed so an empty or unparsable ink sidecar is
        // never archived.
        val inkBefore = if (hasInk) inkBytes else ByteArray(0)
        return StudentHandoffBuilder.Payload(
            BradaniaCore.archiveMake(doc, tail.toString().toByteArray(Charsets.UTF_8), inkBefore),
            live,
            inkPages,
            readingPages,
        )
    }
}

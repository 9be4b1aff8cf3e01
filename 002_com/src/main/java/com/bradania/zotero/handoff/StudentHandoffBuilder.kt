package com.bradania.zotero.handoff

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.reading.guide.ReadingGuideStore
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Composes the on-disk handoff — `manifest.json` plus one
 * `papers/<fileId>/{paper.pdf, annotations.json, guide.json?}` folder per paper
 * — either into a directory on disk (the container carrier) or into a zipped
 * `.rectolyread` (the file carrier). Both carriers go through [write]; only the
 * target directory and `carrier` in the manifest differ.
 *
 * Incremental: a paper folder whose [stamp] is unchanged is left untouched
 * (no PDF re-copy, no annotations rebuild). `papers` in the manifest is always
 * the full current set (the caller's `papers` is authoritative); papers since
 * removed are pruned from the container carrier.
 */
object StudentHandoffBuilder {

    /** One paper to carry. */
    data class Paper(
        val fileId: String,
        val title: String,
        val addedAtMillis: Long,
        /** The local PDF to copy. */
        val pdf: File,
        /** Known SHA-1 of [pdf]; `null` → hash [pdf]. */
        val contentSha1: String? = null,
        /** Guide JSON bytes, or `null` for no guide. */
        val guide: ByteArray? = null,
        /** Guide `updatedAt` epoch millis — folded into the stamp so a guide
         *  edit alone invalidates the folder. */
        val guideUpdatedAtMillis: Long? = null
    )

    /** Annotations payload for one paper (see [StudentHandoffManifest.Annotations]). */
    class Payload(
        val bytes: ByteArray,
        val count: Int,
        val inkPages: Int,
        val readingInkPages: Int
    )

    /** Builds the annotations payload for one paper, or `null` to omit it. */
    interface PayloadBuilder {
        suspend fun build(paper: Paper, sha1: String): Payload?
    }

    /** The production [PayloadBuilder]. */
    val corePayload: PayloadBuilder = StudentHandoffBuilderCorePayload

    /** This app's source block for a read-flow export. */
    val source: StudentHandoffManifest.Source
        get() = StudentHandoffManifest.Source(
            bundleId = StudentHandoffLayout.READ_ID,
            version = "2.5.9",
            build = "1"
        )

    /** A paper's reading guide as `guide.json` bytes paired with its `updatedAt`
     *  epoch millis, or `null`.
     *
     *  Served from the live [ReadingGuideStore.shared] when it is wired; falls
     *  back to the guide file under [filesDir] otherwise. */
    fun guideRecordOf(filesDir: File, fileId: String): GuideRecord? {
        ReadingGuideStore.shared?.let { store ->
            val state = store.state(fileId) ?: return null
            val raw = StudentHandoffJSON.pretty(state.toJson()).toByteArray(Charsets.UTF_8)
            return GuideRecord(raw, state.updatedAt.toEpochMilli())
        }
        val file = ReadingGuideStore.fileUnder(filesDir)
        if (!file.isFile) return null
        return runCatching {
            val guide = JSONObject(file.readText())
                .optJSONObject("papers")?.optJSONObject(fileId) ?: return null
            GuideRecord(
                json = StudentHandoffJSON.pretty(guide).toByteArray(Charsets.UTF_8),
                updatedAtMillis = guide.optString("updatedAt").takeIf { it.isNotEmpty() }
                    ?.let(StudentHandoffJSON::parseIso)
            )
        }.getOrNull()
    }

    class GuideRecord(val json: ByteArray, val updatedAtMillis: Long?)

    /**
     * A cheap content fingerprint for one paper: `"<pdfLen>@<pdfMtime>|
     * <annLen>@<annMtime>|<inkLen>@<inkMtime>|<guideUpdatedAt|->|<title>"`. The PDF
     * and its two sidecars contribute `length@mtime` (or `-` when missing); guide
     * + title are whatever the caller knows. A folder whose stored stamp matches
     * is skipped by incremental write.
     */
    fun stamp(paper: Paper): String {
        /**
         * Each file gives "length@mtime" or "-". For example, a 1200-byte PDF, no sidecars, guide
         * at 5000 and title "T" give "1200@<mtime>|-|-|5000|T".
         */
        val parts = listOf(paper.pdf,
            AnnotationSidecarStore.sidecarFor(paper.pdf),
            InkSidecarStore.sidecarFor(paper.pdf)
        ).map { file -> if (file.isFile) "${file.length()}@${file.lastModified()}" else "-" } +
            (paper.guideUpdatedAtMillis?.toString() ?: "-") + paper.title
        return parts.joinToString("|")
    }

    /**
     * Incrementally write the handoff for [papers] under [root] and return the
     * manifest. Skips the heavy payload work for unchanged papers (see the class
     * doc); prunes removed papers when [carrier] is [StudentHandoffManifest.Carrier.CONTAINER].
     * If nothing changed at all, `manifest.json` is left as is and the returned
     * manifest keeps the prior creation time.
     */
    suspend fun write(
        papers: List<Paper>,
        root: File,
        carrier: StudentHandoffManifest.Carrier,
        source: StudentHandoffManifest.Source,
        payload: PayloadBuilder,
        nowMillis: Long = System.currentTimeMillis()
    ): StudentHandoffManifest {
        // Times are cut to whole seconds so values survive the manifest's round trip and compare
        // equal on the next write.
        val nowSeconds = StudentHandoffJSON.wholeSecond(nowMillis)
        root.mkdirs()

        // Prior manifest for incremental skip + createdAt carry-over (container
        // only — a fresh send has no prior). `previousById` maps fileId → entry.
        val manifestFile = File(root, "manifest.json")
        // Only the container carrier reads a prior manifest; a file carrier always rebuilds every
        // paper, and an unreadable manifest is treated as absent rather than failing the write.
        val previous = if (carrier == StudentHandoffManifest.Carrier.CONTAINER && manifestFile.isFile)
            runCatching { StudentHandoffManifest.decode(manifestFile.readBytes()) }.getOrNull() else null
        val previousById = previous?.papers?.associateBy { it.fileId }.orEmpty()

        val entries = mutableListOf<StudentHandoffManifest.Paper>()
        for (paper in papers) {
            if (!StudentHandoffLayout.isSafeFileId(paper.fileId) || !paper.pdf.isFile) continue
            val folder = StudentHandoffLayout.paperFolder(paper.fileId, root)
            val pdfOut = File(folder, "paper.pdf")
            val stamp = stamp(paper)

            // Unchanged paper (same stamp, folder present) → reuse the prior
            // entry untouched: no PDF re-copy, no payload rebuild.
            val prior = previousById[paper.fileId]
            // The pdfOut check keeps a stale manifest entry from being reused when its folder was
            // deleted on disk; without it the manifest would point at a missing paper.pdf.
            if (prior != null && prior.stamp == stamp && pdfOut.isFile) {
                entries += prior
                continue
            }

            folder.mkdirs()
            val sha1 = paper.contentSha1?.lowercase() ?: StudentHandoffJSON.sha1(paper.pdf)
            // Re-copy the PDF only when its bytes changed (sha1) — a stamp change
            // driven by a sidecar edit still reuses the unchanged PDF.
            if (prior?.pdf?.sha1 != sha1 || !pdfOut.isFile) {
                // The old copy is removed before copying so the new PDF fully replaces it.
                pdfOut.delete()
                paper.pdf.copyTo(pdfOut, overwrite = true)
            }
            val annotationsPath = File(folder, "annotations.json")
            // A null payload means no annotations: any annotations.json left from an earlier write
            // is deleted so the folder matches the manifest.
            val annotations = payload.build(paper, sha1)?.let { payloadBytes ->
                annotationsPath.writeBytes(payloadBytes.bytes)
                StudentHandoffManifest.Annotations(
                    path = "papers/${paper.fileId}/annotations.json",
                    count = payloadBytes.count, inkPages = payloadBytes.inkPages,
                    readingInkPages = payloadBytes.readingInkPages)
            } ?: run { annotationsPath.delete(); null }

            val guidePath = File(folder, "guide.json")
            // Same rule as annotations: a paper with no guide drops a stale guide.json.
            val guide = paper.guide?.let { json ->
                guidePath.writeBytes(json)
                StudentHandoffManifest.Guide(
                    path = "papers/${paper.fileId}/guide.json")
            } ?: run { guidePath.delete(); null }

            // updatedAt is the write time only for rebuilt papers; reused entries keep their
            // earlier updatedAt, so the unchanged check below can compare lists as equal.
            entries += StudentHandoffManifest.Paper(
                fileId = paper.fileId, title = paper.title,
                pdf = StudentHandoffManifest.Pdf(
                    path = "papers/${paper.fileId}/paper.pdf",
                    size = pdfOut.length(), sha1 = sha1),
                annotations = annotations, guide = guide,
                addedAtMillis = StudentHandoffJSON.wholeSecond(paper.addedAtMillis),
                updatedAtMillis = nowSeconds, stamp = stamp)
        }

        // Prune removed papers (container carrier). A file carrier starts from
        // a fresh temp dir, so there's nothing to prune there.
        if (carrier == StudentHandoffManifest.Carrier.CONTAINER) {
            // Folders are matched by name against the kept fileIds, so a paper skipped above for
            // an unsafe id or a missing PDF also loses its old folder here.
            val keep = entries.map { it.fileId }.toSet()
            File(root, "papers").listFiles()
                ?.filter { it.name !in keep }?.forEach { it.deleteRecursively() }
        }

        // The manifest is built with a fresh creation time; the unchanged-manifest check below
        // swaps in the prior one so repeated writes with no edits report a stable time.
        val manifest = StudentHandoffManifest(1, carrier, nowSeconds, source, null, entries)
        // Nothing changed since the prior manifest: keep its creation time and
        // skip rewriting manifest.json.
        if (previous != null && previous.papers == entries && previous.purchase == null
            && previous.source == source) {
            return manifest.copy(createdAtMillis = previous.createdAtMillis)
        }
        manifestFile.writeBytes(manifest.encoded())
        return manifest
    }

    /**
     * Build the handoff for [papers] in a temporary layout under [workDir] (via
     * [write], FILE carrier), zip it into a `.rectolyread` file and return it,
     * or `null` when there is nothing to export. The layout is deleted
     * afterwards. Heavy IO — call off the main thread.
     */
    suspend fun exportFile(
        papers: List<Paper>,
        source: StudentHandoffManifest.Source,
        payload: PayloadBuilder,
        workDir: File,
        nowMillis: Long = System.currentTimeMillis()
    ): Exported? {
        // An empty list returns null before any directory is created.
        if (papers.isEmpty()) return null
        // A random folder name keeps concurrent exports in the same workDir apart.
        val build = File(workDir, "StudentHandoff-${UUID.randomUUID()}").apply { mkdirs() }
        val mirror = File(build, "layout")
        return try {
            val manifest = write(papers, mirror, StudentHandoffManifest.Carrier.FILE, source,
                payload, nowMillis)
            // All papers may be skipped for unsafe ids or missing PDFs; then nothing is zipped and
            // the work folder is removed.
            if (manifest.papers.isEmpty()) { build.deleteRecursively(); return null }
            val day = DateTimeFormatter.ISO_LOCAL_DATE
                .format(Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()))
            val file = File(build, "Bradania-$day.rectolyread")
            StudentHandoffZip.write(mirror, file)
            // Only the layout is removed; the zip stays in the build folder for the caller to use
            // and clean up.
            mirror.deleteRecursively()
            Exported(file, manifest.papers.size)
        } catch (t: Throwable) {
            // On failure only the layout is removed and the error is rethrown; the build folder
            // and any partial zip remain.
            mirror.deleteRecursively()
            throw t
        }
    }

    class Exported(val file: File, val papers: Int)
}

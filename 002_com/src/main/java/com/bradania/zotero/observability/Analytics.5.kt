package com.bradania.zotero.observability

import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.reading.LayoutFingerprint
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import java.io.IOException

object Analytics {
    /**
     * Sends "tapped" every time, but "from" only when the hint came from the banner. A missing key
     * therefore means a hint shown anywhere other than the banner.
     */
    fun webDavHinted(tapped: Boolean, banner: Boolean = false) =
        signal("WebDAV.hinted", buildMap {
            put("tapped", flag(tapped))
            if (banner) put("from", "banner")
        })

    /** How a linked file resolution ended. */
    enum class LinkedOutcome(val wire: String) {
        OK("ok"), NOT_FOUND("not_found"), NO_BASE("no_base"),
        UNSAFE("unsafe"), NO_PERMISSION("no_permission"), UNREADABLE("unreadable"),
    }

    /** Where the chosen base folder of a linked file lives. */
    enum class LinkedProvider(val wire: String) {
        DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"),
        ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other"),
    }

    /** Which step found a linked file. */
    enum class LinkedVia(val wire: String) {
        RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual"),
    }

    /** A linked file resolved: how it ended and, when known, which step found it —
     *  codes only, never a path or a file name. */
    fun linkedFileResolved(outcome: LinkedOutcome, via: LinkedVia? = null) =
        signal("LinkedFile.resolved", buildMap {
            put("outcome", outcome.wire)
            // "via" is left out instead of being sent empty when no step is known, for example on
            // a not_found outcome.
            if (via != null) put("via", via.wire)
        })

    /** The reader picked the shared folder that resolved a linked file. */
    fun linkedFileBaseChosen(provider: LinkedProvider) =
        signal("LinkedFile.baseChosen", mapOf("provider" to provider.wire))

    /** Why a WebDAV pdf download didn't land on the device. `not_verified` sorts by
     *  the tripped probe's outcome; a bare `IOException` counts as network. */
    enum class WebDavDownload(val wire: String) {
        OK("ok"), NOT_ON_SERVER("not_on_server"), AUTH("auth"),
        INVALID_ZIP("invalid_zip"), HASH_MISMATCH("hash_mismatch"),
        RATE_LIMITED("rate_limited"), NETWORK("network"), OTHER("other"),
    }

    /**
     * Branch order matters: a WebDavError subtype that is also an IOException must be matched
     * before the bare IOException arm, or it would be counted as network instead of its own code.
     */
    fun webDavDownloadOutcome(error: Throwable): WebDavDownload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            ServerCheck.Outcome.AUTH -> WebDavDownload.AUTH
            // An unreachable probe counts as network, the same as a plain IOException thrown
            // during the transfer.
            ServerCheck.Outcome.UNREACHABLE -> WebDavDownload.NETWORK
            else -> WebDavDownload.OTHER
        }
        is WebDavError.Auth -> WebDavDownload.AUTH
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip -> WebDavDownload.INVALID_ZIP
        is WebDavError.HashMismatch -> WebDavDownload.HASH_MISMATCH
        is WebDavError.RateLimited -> WebDavDownload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavDownload.NETWORK
        else -> WebDavDownload.OTHER
    }

    /** Why an attachment upload stopped short of landing: the mount is out of room
     *  (`insufficient_storage`), the file is too large (`too_large`), or the server
     *  is shedding load (`rate_limited`). `not_verified` sorts by the tripped probe's
     *  outcome. */
    enum class WebDavUpload(val wire: String) {
        OK("ok"), AUTH("auth"), INSUFFICIENT_STORAGE("insufficient_storage"),
        TOO_LARGE("too_large"), RATE_LIMITED("rate_limited"), NETWORK("network"),
        // Their copy was kept instead of ours.
        KEPT_THEIRS("kept_theirs"), OTHER("other"),
    }

    /**
     * Same order rule as the download mapping. Only this mapping sends a Zotero rate-limit to
     * rate_limited and lets the not-verified probe report insufficient storage; a download never
     * yields either.
     */
    fun webDavUploadOutcome(error: Throwable): WebDavUpload = when (error) {
        is WebDavNotVerified -> when (error.check.outcome) {
            ServerCheck.Outcome.AUTH -> WebDavUpload.AUTH
            ServerCheck.Outcome.UNREACHABLE -> WebDavUpload.NETWORK
            ServerCheck.Outcome.INSUFFICIENT_STORAGE -> WebDavUpload.INSUFFICIENT_STORAGE
            else -> WebDavUpload.OTHER
        }
        is WebDavError.Auth -> WebDavUpload.AUTH
        is WebDavError.InsufficientStorage -> WebDavUpload.INSUFFICIENT_STORAGE
        is WebDavError.TooLarge -> WebDavUpload.TOO_LARGE
        is WebDavError.RateLimited, is ZoteroRateLimitedException -> WebDavUpload.RATE_LIMITED
        is WebDavError.Unreachable, is IOException -> WebDavUpload.NETWORK
        else -> WebDavUpload.OTHER
    }

    /** A structure build ran: its wall time, raw and as a band, and the page count
     *  as a band, nothing identifying the paper. */
    fun astBuilt(success: Boolean, pageBand: String, durationMs: Long, source: String, trigger: String = "open") =
        signal(
            "Structure.built",
            mapOf(
                "success" to if (success) "1" else "0",
                "pages" to pageBand,
                "duration_ms" to durationMs.toString(),
                "duration" to UsageMeter.Band.millis(durationMs),
                "source" to source,
                "trigger" to trigger,
            ),
            floatValue = durationMs.toDouble(),
        )

    /** A scan OCR run finished: its outcome, the page band and how long it took. */
    fun ocrBuilt(outcome: String, pageBand: String, durationMs: Long) =
        signal(
            "OCR.built",
            mapOf(
                "outcome" to outcome,
                "pages" to pageBand,
                "duration_ms" to durationMs.toString(),
                "duration" to UsageMeter.Band.millis(durationMs),
            ),
            floatValue = durationMs.toDouble(),
        )

    /** Why reading mode could not run. */
    enum class ReadingUnavailableReason(val wire: String) {
        SCANNED("scanned"), UNREADABLE("unreadable"), STRUCTURE("structure"), BLOCKS("blocks"),
    }

    /** Why reading mode did not run, with the stage it stopped at and what the paper
     *  looked like. */
    fun readingModeUnavailable(stage: String, pageBand: String, source: String, textLayer: String, reason: ReadingUnavailableReason) =
        signal(
            "ReadingMode.unavailable",
            mapOf(
                "stage" to stage,
                "pages" to pageBand,
                "source" to source,
                "text_layer" to textLayer,
                "reason" to reason.wire,
            ),
        )

    /** Which engine answered a translation. */
    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"), PC("pc"), OWN_KEY("own_key"), SYSTEM("system"),
    }

    /** A term got translated: where the tap came from and which engine answered. */
    fun translationRan(surface: TranslationSurface, engine: TranslationEngine) =
        signal(
            "Translation.ran",
            mapOf(
                "surface" to surface.wire,
                "engine" to engine.wire,
            ),
        )

    /** A workbench split session closed: for how long, whether both panes showed the
     *  same document, how many figure pins it left, and the split direction if known.
     *  Says nothing identifying about the papers or the pins. */
    fun workbenchSplitSession(durationMs: Long, sameDocument: Boolean, figurePins: Int, direction: SplitDirection? = null) =
        signal("Workbench.split", buildMap {
            // The time is banded in seconds, so 90500 ms is passed as 90.5. Unlike the raw
            // duration_ms in the structure and OCR signals, no exact time goes out with this
            // signal.
            put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
            put("same_document", if (sameDocument) "1" else "0")
            put("figure_pins", UsageMeter.Band.count(figurePins))
            if (direction != null) put("direction", direction.wire)
        })

    /** Figures bookmarked, as a band. */
    fun figurePins(count: Int) =
        signal("Workbench.figurePins", mapOf("count" to UsageMeter.Band.count(count)))

    /** Ink stroke counts: PDF-surface strokes and reading-mode strokes, both as bands,
     *  plus the reading share. */
    fun inkStrokes(pdf: Int, reading: Int) =
        signal(
            "Ink.strokes",
            mapOf(
                "pdf" to UsageMeter.Band.count(pdf),
                "reading" to UsageMeter.Band.count(reading),
                // Integer percent of strokes drawn in reading mode; no strokes reads 0.
                "reading_pct" to (reading * 100 / maxOf(1, pdf + reading)).toString(),
            ),
        )

    /** A batch notes export ran: its size as a band and whether section labels went
     *  in. Also counts as the first-export milestone. */
    fun notesExported(count: Int, sectioned: Boolean) {
        signal("Export.notes", mapOf("count" to UsageMeter.Band.count(count), "sectioned" to if (sectioned) "1" else "0"))
        // The signal goes out before the milestone is reached, so the export event is never
        // missing even when the milestone was already reached.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** Notes were sent back to Zotero as a child note: a band, and through
     *  [Milestones.reach], the same first-export step a notes export earns. */
    fun notesSentToZotero(count: Int) {
        signal("Export.zoteroNote", mapOf("count" to UsageMeter.Band.count(count)))
        // This shares its milestone step with the batch export. A paper sent to Zotero and a batch
        // notes export both count as the first export.
        Milestones.reach(Milestones.Step.FIRST_EXPORT)
    }

    /** A Pencil gesture fired: which action it mapped to. */
    fun pencilGesture(action: PencilGesture) =
        signal("Pencil.gesture", mapOf("action" to action.wire))

    /** A reading session ended: how long it lasted, which modes it used, how many
     *  searches and figure pins it had, and the [ReadingTally] parameters when given. */
    fun readingSession(durationMs: Long, modes: Set<String>, searches: Int, figurePins: Int, tally: ReadingTally? = null) =
        signal("Reading.session", buildMap {
            put("duration", UsageMeter.Band.seconds(durationMs / 1000.0))
            // Sorting first makes the same set of modes always give one key: {"reading","pdf"}
            // sends "pdf+reading". An empty set sends "none" rather than an empty string.
            put("modes", modes.sorted().joinToString("+").ifEmpty { "none" })
            put("searches", UsageMeter.Band.count(searches))
            put("figure_pins", UsageMeter.Band.count(figurePins))
            // The tally's keys are added last, so a tally key that matches one of the four above
            // overwrites it.
            if (tally != null) putAll(tally.parameters())
        })

    /** One paper's reading-mode layout fingerprint. */
    fun layoutFingerprint(fingerprint: LayoutFingerprint) =
        signal("Reading.layoutFingerprint", fingerprint.signalParameters)

    /** A plain search ran: its scope, word count and hits. */
    fun search(scope: String, words: Int, hits: Int) = sendSearch(Search.plain(scope, words, hits))

    /** An in-paper search ran: where it was done and how it went. `words` is what the
     *  query was made of, never the query itself. */
    fun searchInPaper(words: Int, hits: Int, surface: Surface, scope: String = "reader") =
        sendSearch(Search.inPaper(words, hits, surface, scope))

    /** A cross-paper search ran: its scope, word count and hits, with [byKind]
     *  splitting the hits by result kind. */
    fun searchCrossPaper(scope: String, words: Int, hits: Int, byKind: CrossPaperHits = CrossPaperHits()) =
        sendSearch(Search.crossPaper(scope, words, hits, byKind))

    /** A library search ran: words, hits and the field scope. Never the query. */
    fun searchLibraryField(words: Int, hits: Int, field: SearchField) =
        sendSearch(Search.libraryField(words, hits, field))

    /**
     * Every search wrapper goes through here, so any kind of search also reaches the first-search
     * milestone.
     */
    private fun sendSearch(search: Pair<String, Map<String, String>>) {
        signal(search)
        Milestones.reach(Milestones.Step.FIRST_SEARCH)
    }

    /**
     * Bands a search's word count: 0 or 1 gives "1", 2 and 3 give "2-3", anything above gives
     * "4+". Zero and negatives fall in the lowest band, so an empty query never gets a band of its
     * own.
     */
    fun wordsBand(words: Int) = when {
        words <= 1 -> "1"
        words <= 3 -> "2-3"
        else -> "4+"
    }

    /** Whitespace-separated term count of a search query. */
    fun wordCount(query: String): Int = query.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
}

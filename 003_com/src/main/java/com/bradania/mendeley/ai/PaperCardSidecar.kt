package com.bradania.mendeley.ai

import com.bradania.mendeley.core.BradaniaCore
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.mendeley.ink.InkSidecarStore
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a paper card beside the PDF it was read from — with the document when Mendeley has it, or
 * in the private local folder when it doesn't yet.
 *
 * The card rides the sidecar (``.bradania-ink.json``) Bradania already writes beside each annotated
 * paper, in core's `paperCard` object.
 */
object PaperCardSidecar {

    /** Ids of papers addressable only on this device start with this. */
    const val LOCAL_PREFIX = "local:"

    /** The key a sidecar holding a card contains, searched for in its raw bytes. */
    private const val CARD_KEY = "\"paperCard\""

    // ─── may a card be written ──

    /**
     * Whether a card may be kept for this paper at all: never for a sample, nor for a paper with no
     * stable identity or one addressable only on this device.
     */
    fun keepsCard(documentId: String?, isSample: Boolean): Boolean {
        if (isSample) return false
        val id = documentId?.trim().orEmpty()
        // Ids are trimmed before the check, so an all-whitespace id counts as missing and "
        // local:x" still counts as local.
        return id.isNotEmpty() && !id.startsWith(LOCAL_PREFIX)
    }

    /** Whether a kept card travels with the document: only when the paper is in no group. */
    fun travels(documentId: String?, isSample: Boolean, groupId: String?): Boolean =
        keepsCard(documentId, isSample) && groupId.isNullOrBlank()

    data class Paper(
        val documentId: String,
        /** The file a card is read from and written beside. */
        val pdf: File?,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val contentSha1: String? = null,
        val isSample: Boolean = false,
        val groupId: String? = null,
    ) {
        /** Whether a card may be kept for this paper at all. */
        val keepsCard: Boolean get() = PaperCardSidecar.keepsCard(documentId, isSample)

        /** Whether its card goes beside the synced document rather than into the local folder. */
        val travels: Boolean get() = PaperCardSidecar.travels(documentId, isSample, groupId)

        /** Whether there is anything to read a card from. */
        val canRead: Boolean get() = pdf?.isFile ?: false
    }

    // ─── what a card is ──

    /** A card as the sidecar keeps it, and the stamp that ages it. */
    data class SidecarCard(
        val card: PaperCard,
        /** Unix seconds. */
        val madeAtEpochSeconds: Long,
        /** The fingerprint of the paper this was distilled from, when that is known. */
        val contentSha1: String?,
    ) {
        val modelID: String get() = card.modelID
        val dropped: Int get() = card.dropped
    }

    /**
     * Seconds give an ISO-8601 instant in UTC, e.g. 0 becomes "1970-01-01T00:00:00Z", which
     * parseInstant reads back.
     */
    fun madeAtText(epochSeconds: Long): String = Instant.ofEpochSecond(epochSeconds).toString()

    /** The card's own JSON — what a sidecar writer takes, whoever writes it. */
    fun cardJson(card: PaperCard, madeAtEpochSeconds: Long, contentSha1: String?): ByteArray {
        val fields = org.json.JSONObject().apply {
            for ((field, sentences) in card.fields) {
                put(field.key, org.json.JSONArray().apply {
                    for (sentence in sentences) {
                        put(org.json.JSONObject().put("text", sentence.text)
                            .put("passages", org.json.JSONArray().apply {
                                for (n in sentence.passages) put(n)
                            }))
                    }
                })
            }
        }
        val passages = org.json.JSONArray().apply {
            for (passage in card.citedPassages) {
                put(org.json.JSONObject().put("number", passage.number)
                    .put("page", passage.page)
                    .put("text", passage.text)
                    .apply { passage.canon?.let { put("canon", it.key) } })
            }
        }
        val body = org.json.JSONObject().put("fields", fields).put("passages", passages)
            .put("dropped", card.dropped).put("modelID", card.modelID)
            .put("madeAt", madeAtText(madeAtEpochSeconds))
            .apply { contentSha1?.trim()?.takeIf(String::isNotEmpty)?.let { put("contentSha1", it) } }
        return body.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The card in [doc], or null when there is none.
     *
     * Every failure is none: the caller treats "no card" as "read it again".
     */
    fun read(doc: ByteArray): SidecarCard? {
        // A byte scan first spares parsing the whole sidecar as JSON when no card key appears; a
        // key found only inside some string value still falls through to the parse, which then
        // yields null.
        if (!contains(doc, CARD_KEY)) return null
        return runCatching {
            val paper = JSONObject(String(doc, Charsets.UTF_8))
            paper.optJSONObject("paperCard")?.let(::parseCard)
        }.getOrNull()
    }

    /** A card's own JSON as the card it holds. Null when it can't be parsed. */
    fun readCard(json: ByteArray): SidecarCard? =
        runCatching { parseCard(JSONObject(String(json, Charsets.UTF_8))) }.getOrNull()

    /** The card in the sidecar beside a paper on disk, or null when there is none. */
    fun readBeside(pdf: File): SidecarCard? {
        val sidecar = InkSidecarStore.sidecarFor(pdf)
        if (!sidecar.isFile) return null
        val doc = runCatching { sidecar.readBytes() }.getOrNull() ?: return null
        return read(doc)
    }

    /** Whether a card is waiting beside the paper at [pdf]. */
    fun hasCardBeside(pdf: File): Boolean = holdsCard(InkSidecarStore.sidecarFor(pdf))

    /** Whether any card is waiting among [folder]'s sidecars. */
    fun anyCardIn(folder: File): Boolean {
        // A folder that is missing or unreadable lists as null, which becomes no sidecars and so
        // no card.
        val sidecars = folder.listFiles { file -> file.name.endsWith(".bradania-ink.json") }.orEmpty()
        return sidecars.any(::holdsCard)
    }

    /**
     * Whether one sidecar holds a card — answered from the bytes, never the parsed ink, and only
     * when the file has changed: the answer is kept against the size and the modification time.
     */
    private fun holdsCard(sidecar: File): Boolean {
        val size = sidecar.length()
        // An empty file cannot hold the key, and answering early keeps it out of the cache.
        if (size == 0L) return false
        val modified = sidecar.lastModified()
        val key = sidecar.absolutePath
        // A hit needs both the size and the modification time to match; a rewrite that keeps both
        // unchanged would return the old answer.
        presence[key]?.let { (seenSize, seenModified, has) ->
            if (seenSize == size && seenModified == modified) return has
        }
        // An unreadable file counts as holding no card, and that answer is cached like any other
        // until the size or time changes.
        val has = runCatching { contains(sidecar.readBytes(), CARD_KEY) }.getOrDefault(false)
        presence[key] = Triple(size, modified, has)
        return has
    }

    /** The answer a sidecar gave when last asked — its size, its modification time, and what it held. */
    private val presence = ConcurrentHashMap<String, Triple<Long, Long, Boolean>>()

    private fun parseCard(json: JSONObject): SidecarCard {
        val fields = json.getJSONObject("fields")
        val mapped = buildMap {
            for (field in PaperCardField.entries) {
                // Fields absent from the JSON are left out of the map, and keys that match no
                // entry are ignored, so a card written with fewer or more fields still parses.
                if (!fields.has(field.key)) continue
                val sentences = fields.getJSONArray(field.key)
                val row = (0 until sentences.length()).map { i ->
                    val sentence = sentences.getJSONObject(i)
                    val passageIds = sentence.getJSONArray("passages")
                    PaperCardSentence(
                        text = sentence.getString("text"),
                        passages = (0 until passageIds.length()).map { passageIds.getInt(it) },
                    )
                }
                put(field, row)
            }
        }
        val citedJson = json.getJSONArray("passages")
        val cited = (0 until citedJson.length()).map { i ->
            val passage = citedJson.getJSONObject(i)
            // A passage names its section only when one was recognised; otherwise the field is absent.
            val canon = if (passage.isNull("canon")) {
                null
            } else {
                val key = passage.optString("canon")
                // An unknown section key yields null rather than failing the whole card.
                SectionExtractor.Canon.entries.firstOrNull { it.key == key }
            }
            PaperCardPassage(
                number = passage.getInt("number"),
                page = passage.getInt("page"),
                text = passage.getString("text"),
                canon = canon,
            )
        }
        val card = PaperCard(
            fields = mapped,
            passages = cited,
            dropped = json.getInt("dropped"),
            modelID = json.getString("modelID"),
        )
        // Any missing required key or bad timestamp throws here; read and readCard turn that into
        // null.
        val madeAt = parseInstant(json.getString("madeAt"))
        val fingerprint = if (json.isNull("contentSha1")) {
            null
        } else {
            // An empty fingerprint is treated as unknown, mirroring cardJson, which never writes a
            // blank one.
            json.optString("contentSha1").takeIf { it.isNotEmpty() }
        }
        return SidecarCard(card, madeAt.epochSecond, fingerprint)
    }

    /** An ISO instant, falling back to an offset date-time. */
    private fun parseInstant(text: String): Instant =
        runCatching { Instant.parse(text) }.getOrElse { OffsetDateTime.parse(text).toInstant() }

    private fun contains(bytes: ByteArray, needle: String): Boolean {
        val pattern = needle.toByteArray(Charsets.UTF_8)
        // When the needle is longer than the bytes, the upper bound is negative and the range is
        // empty, so the answer is false without indexing past the end.
        outer@ for (i in 0..bytes.size - pattern.size) {
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) continue@outer
            return true
        }
        return false
    }

    /** A timestamp shown as a date, in the given locale and zone. */
    fun dateText(epochSeconds: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(zone)
            .format(Instant.ofEpochSecond(epochSeconds))

    // ─── writers ──

    /** The paper a card is kept beside. */
    data class Target(val pdf: File, val documentId: String)

    /** Writes a card beside the paper it was read from. */
    interface Writer {
        suspend fun keep(target: Target, cardJson: ByteArray): Boolean
    }

    /** Pushes a document's sidecar back to Mendeley. */
    fun interface Push {
        fun push(target: Target)
    }

    /**
     * What keeping a card takes: the writer for a synced paper's sidecar, and the private local
     * store for a paper whose card doesn't travel.
     */
    class Keeper(
        val sidecar: Writer,
        val local: PaperCardLocalStore?,
    )

    // ─── keep ──

    /**
     * Keeps [card] where it belongs: beside the synced copy when it travels, and in the private local
     * store otherwise.
     *
     * A paper that may keep no card returns `false`. Every failure is `false` as well; only
     * cancellation is passed on.
     */
    suspend fun keep(
        pdf: File,
        documentId: String?,
        groupId: String?,
        isSample: Boolean,
        card: PaperCard,
        contentSha1: String?,
        keeper: Keeper,
        madeAtEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): Boolean {
        /**
         * A null id fails here before keepsCard, which trims it, so a blank or "local:" id never
         * reaches either store.
         */
        if (documentId == null || !keepsCard(documentId, isSample)) return false
        val json = cardJson(card, madeAtEpochSeconds, contentSha1)
        return try {
            // A card for a paper in a group never goes beside the synced document; with no local
            // store configured the answer is false.
            if (travels(documentId, isSample, groupId)) {
                keeper.sidecar.keep(Target(pdf, documentId), json)
            } else {
                keeper.local?.keep(documentId, json) ?: false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Stores a card in the sidecar beside [pdf], through the same ink archive as notes.
     *
     * [set] runs on the default dispatcher and the write is skipped when nothing changed.
     */
    suspend fun keepInFile(
        pdf: File,
        cardJson: ByteArray,
        set: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkSetPaperCard,
    ): Boolean {
        val store = InkSidecarStore(pdf)
        val doc = store.load()
        // The set call runs off the caller's thread, since merging the card into the sidecar bytes
        // may be heavy.
        val kept = withContext(Dispatchers.Default) { set(doc, cardJson) }
        // Comparing bytes skips the save when the merged document equals what was loaded, so an
        // identical card causes no write.
        if (!kept.contentEquals(doc)) store.save(kept)
        // This is true even when nothing was written: an unchanged sidecar already holds the card.
        return true
    }
}

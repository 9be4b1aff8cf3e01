package com.bradania.zotero.ai

import com.bradania.zotero.core.BradaniaCore
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.pdf.PdfContentHash
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardSentence
import com.bradania.mendeley.ai.PaperCardPassage

/** Reads and writes a paper's card: the `"paperCard"` slot in the paper's ink sidecar, or a local
 *  store when the card does not travel with the paper. */
object PaperCardSidecar {

    /** Whether a card from this document is kept: never for samples, and only for a non-empty id
     *  that carries none of the [LOCAL_PREFIXES]. */
    fun keepsCard(documentId: String?, isSample: Boolean): Boolean {
        if (isSample) return false
        val id = (documentId?.trim()).orEmpty()
        // The id is trimmed before the prefix test, so " local:x" is also treated as local.
        return id.isNotEmpty() && LOCAL_PREFIXES.none { id.startsWith(it) }
    }

    /** Whether a kept card also goes to the shared sidecar: only while the paper has no group id. */
    fun travels(documentId: String?, isSample: Boolean, groupId: String?): Boolean =
        keepsCard(documentId, isSample) && groupId.isNullOrBlank()

    /** The local store's key: the PDF's file name without `.pdf` when it is not blank, else the
     *  document id. */
    fun cardKey(pdf: File?, documentId: String): String =
        pdf?.name?.removeSuffix(".pdf")?.takeIf { it.isNotBlank() } ?: documentId

    /**
     * Ids with these prefixes are local-only and never keep a card.
     */
    val LOCAL_PREFIXES = listOf("local:", "local-")

    /**
     * The quotes are part of the needle so the byte probe matches the JSON key rather than the
     * bare word.
     */
    private const val CARD_KEY = "\"paperCard\""

    /** A paper's identity for papering — documentId, PDF, and metadata in one place. */
    data class Paper(
        val documentId: String,
        val pdf: File?,
        val title: String,
        val authors: List<String> = emptyList(),
        val year: Int? = null,
        val contentSha1: String? = null,
        val isSample: Boolean = false,
        val groupId: String? = null,
    ) {
        val keepsCard: Boolean
            get() = PaperCardSidecar.keepsCard(documentId, isSample)
        /** Whether the card also goes to the shared sidecar — see [PaperCardSidecar.travels]. */
        val travels: Boolean
            get() = PaperCardSidecar.travels(documentId, isSample, groupId)
        /**
         * An empty-named file such as ".pdf" falls back to the document id, since the blank stem
         * is rejected.
         */
        val cardKey: String
            get() = PaperCardSidecar.cardKey(pdf, documentId)
        /** Whether the PDF exists as a file. */
        val canRead: Boolean
            get() = pdf?.isFile == true
    }

    /** A card with the time it was made and the content hash it was made from. */
    data class SidecarCard(
        val card: PaperCard,
        val madeAtEpochSeconds: Long,
        val contentSha1: String?,
    ) {
        val modelID: String get() = card.modelID
        val dropped: Int get() = card.dropped
    }

    /** The stored time as ISO-8601 instant text. */
    fun madeAtText(epochSeconds: Long): String = Instant.ofEpochSecond(epochSeconds).toString()

    /** One card's serialization as UTF-8 JSON. */
    fun cardJson(card: PaperCard, madeAtEpochSeconds: Long, contentSha1: String?) = JSONObject()
        .put("fields", JSONObject().apply {
            // Each sentence keeps its passage numbers as a JSON array of ints, and parseCard reads
            // them back with getInt.
            card.fields.forEach { (field, sentences) ->
                put(field.key, JSONArray(sentences.map { s ->
                    JSONObject().put("text", s.text)
                        .put("passages", JSONArray(s.passages))
                }))
            }
        })
        .put("passages", JSONArray(card.citedPassages.map { p ->
            JSONObject().put("number", p.number).put("page", p.page).put("text", p.text)
                .apply { p.canon?.let { put("canon", it.key) } }
        }))
        .put("dropped", card.dropped)
        .put("modelID", card.modelID)
        .put("madeAt", madeAtText(madeAtEpochSeconds))
        .apply { contentSha1?.trim()?.takeIf { it.isNotEmpty() }?.let { put("contentSha1", it) } }
        .toString().toByteArray()

    /** Read a sidecar document's card, if present. A byte probe skips documents that do not
     *  mention the slot; a parse failure reads as no card. */
    fun read(doc: ByteArray): SidecarCard? {
        // The probe looks for the quoted key bytes, so a document that only mentions paperCard
        // unquoted is never parsed; a match inside some other string still falls through to a full
        // parse.
        if (!doc.contains(CARD_KEY)) return null
        return runCatching { JSONObject(String(doc)).optJSONObject("paperCard")?.let(::parseCard) }
            .getOrNull()
    }

    /** Read a card straight from its slot JSON; a parse failure reads as no card. */
    fun readCard(json: ByteArray): SidecarCard? = runCatching {
        parseCard(JSONObject(String(json)))
    }.getOrNull()

    /** Read the card from the sidecar beside [pdf]. */
    fun readBeside(pdf: File): SidecarCard? {
        val sidecar = InkSidecarStore.sidecarFor(pdf)
        return if (sidecar.isFile) sidecar.runCatching { readBytes() }.getOrNull()
            ?.let { read(it) }
        else null
    }

    /** Whether the sidecar beside [pdf] holds a card. */
    fun hasCardBeside(pdf: File): Boolean = holdsCard(InkSidecarStore.sidecarFor(pdf))

    /** Whether any ink sidecar in [folder] holds a card. */
    fun anyCardIn(folder: File): Boolean = folder
        .listFiles { file -> file.name.endsWith(".bradania-ink.json") }
        .orEmpty()
        .any(::holdsCard)

    /** Cached verdicts per sidecar path: byte length, mtime, and whether it holds a card. */
    private val presence = ConcurrentHashMap<String, Triple<Long, Long, Boolean>>()

    /** Byte probe for the slot, cached until the sidecar's length or mtime changes. A read failure
     *  counts as no card. */
    private fun holdsCard(sidecar: File): Boolean {
        val length = sidecar.length()
        // An empty or absent file reports length 0, so it is answered without a read and without a
        // cache entry.
        if (length == 0L) return false
        val modified = sidecar.lastModified()
        val path = sidecar.absolutePath
        // A hit counts only when both length and mtime match; a rewrite that keeps both unchanged
        // is served the old verdict.
        presence[path]?.let { (size, time, has) -> if (size == length && time == modified) return has }
        // A read failure is cached as false until the length or mtime changes.
        val has = runCatching { sidecar.readBytes().contains(CARD_KEY) }.getOrDefault(false)
        presence[path] = Triple(length, modified, has)
        return has
    }

    /** Decode a card slot. */
    private fun parseCard(json: JSONObject): SidecarCard {
        val fieldsJson = json.getJSONObject("fields")
        // Fields are read in PaperCardField order, and keys not in that enum are ignored. A listed
        // field with a malformed entry throws, and read turns that into no card.
        val fields = PaperCardField.entries.mapNotNull { field ->
            if (!fieldsJson.has(field.key)) return@mapNotNull null
            val arr = fieldsJson.getJSONArray(field.key)
            field to (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                val nums = s.getJSONArray("passages")
                // Passage references are kept as plain ints; nothing here checks them against the
                // numbers in the passages list.
                PaperCardSentence(s.getString("text"), (0 until nums.length()).map { nums.getInt(it) })
            }
        }.toMap()
        val passagesJson = json.getJSONArray("passages")
        val passages = (0 until passagesJson.length()).map { i ->
            val p = passagesJson.getJSONObject(i)
            PaperCardPassage(
                number = p.getInt("number"),
                page = p.getInt("page"),
                text = p.getString("text"),
                // An unrecognised canon key reads as no label rather than losing the whole card.
                canon = if (p.isNull("canon")) null
                else SectionExtractor.Canon.entries.find { it.key == p.optString("canon") }
            )
        }
        return SidecarCard(
            card = PaperCard(fields, passages, json.getInt("dropped"), json.getString("modelID")),
            madeAtEpochSeconds = parseInstant(json.getString("madeAt")).epochSecond,
            contentSha1 = if (json.isNull("contentSha1")) null
            else json.optString("contentSha1").takeIf { it.isNotEmpty() }
        )
    }

    // Accepts a plain instant, falling back to an ISO-8601 offset date-time.
    private fun parseInstant(text: String): Instant = runCatching { Instant.parse(text) }
        .getOrElse { OffsetDateTime.parse(text).toInstant() }

    // Plain byte search for the needle's UTF-8 bytes.
    private fun ByteArray.contains(needle: String): Boolean {
        val key = needle.toByteArray()
        // The range is empty when the needle is longer than the array, so a short document returns
        // false without indexing past its end.
        outer@ for (i in 0..size - key.size) {
            for (j in key.indices) if (this[i + j] != key[j]) continue@outer
            return true
        }
        return false
    }

    /** A localized medium date for [epochSeconds] in [locale] and [zone]; [zone] defaults to the
     *  system zone. */
    fun dateText(
        epochSeconds: Long,
        locale: Locale,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale).withZone(zone).format(Instant.ofEpochSecond(epochSeconds))

    /** Writes a card's JSON for a target and returns whether it was kept. */
    interface Writer {
        suspend fun keep(target: Target, cardJson: ByteArray): Boolean
    }

    fun interface Push {
        fun push(target: Target)
    }

    data class Target(val pdf: File, val documentId: String)

    /** Keep [card] for the paper: through the sidecar writer when it travels, else in the local
     *  store. Without a usable [contentSha1] the hash is computed from [pdf]. `false` when the card
     *  is not kept or the write fails; cancellation is rethrown. */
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
         * A null id is rejected here because keepsCard would also reject it, and the non-null id
         * is needed for Target and cardKey below.
         */
        if (documentId == null || !keepsCard(documentId, isSample)) return false
        return try {
            // A blank hash counts as none. The PDF is hashed only then, and an empty hash result
            // is stored as no contentSha1.
            val sha1 = contentSha1?.trim()?.takeIf { it.isNotEmpty() }
                ?: PdfContentHash.sha1(pdf).ifEmpty { null }
            val json = cardJson(card, madeAtEpochSeconds, sha1)
            // A paper with a group id keeps its card only in the local store, under cardKey, never
            // in the shared sidecar.
            if (travels(documentId, isSample, groupId)) {
                keeper.sidecar.keep(Target(pdf, documentId), json)
            } else {
                // Without a local store a non-travelling card is not kept, and the call returns
                // false.
                keeper.local?.keep(cardKey(pdf, documentId), json) ?: false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    /** Where [keep] writes: the sidecar writer and an optional local store. */
    class Keeper(val sidecar: Writer, val local: PaperCardLocalStore?)

    /** Fold [cardJson] into the ink sidecar of [pdf] through [set]. */
    suspend fun keepInFile(
        pdf: File,
        cardJson: ByteArray,
        set: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkSetPaperCard,
    ): Boolean {
        InkSidecarStore(pdf).update { doc -> set(doc, cardJson) }
        /**
         * update is not reported as failing here, so any failure reaches the caller as an
         * exception; keep turns that into false.
         */
        return true
    }
}

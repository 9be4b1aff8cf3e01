package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocText
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.util.AtomicFiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.TreeMap
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.bradania.mendeley.reading.LineJoinBasis
import com.bradania.mendeley.reading.LineJoinRecords

/**
 * Keeps the structure table a reading was drawn over, as a zlib-compressed table in a folder
 * beside the paper, so ink can still be placed once the paper's structure has been read anew.
 */
object StaleStructureTables {
    /** The table format written into every kept table. */
    const val FORMAT = 2

    /** The folder beside the paper that holds its kept tables. */
    const val FOLDER = "ast-stale"

    /** Version recorded as the writer of a table. */
    val appVersion: String
        get() = "2.5.9 (1)"

    fun directoryFor(pdf: File): File = File(pdf.parentFile, FOLDER)

    /**
     * Keeps the stale structure table of [pdf] if reading ink hangs over it, and returns the
     * file it was kept in, or null when nothing was kept.
     */
    suspend fun keepIfInked(
        pdf: File,
        staleAst: ByteArray,
        version: Int,
        savedAtMs: Double?,
        prepare: (ByteArray) -> ByteArray = BradaniaCore::readingPrepare,
        capturedBy: String = appVersion,
        now: Instant = Instant.now(),
    ): File? = withContext(Dispatchers.IO) {
        // Without reading ink there is nothing the table would be needed for.
        if (!hasReadingInk(pdf)) return@withContext null
        // A table without a content hash cannot be named or matched later, so it is not kept.
        val contentSha1 = runCatching { JSONObject(String(staleAst, Charsets.UTF_8)).optString("contentSha1") }
            .getOrNull()?.takeIf(String::isNotEmpty) ?: return@withContext null
        val table = try {
            // Any block that does not read makes the whole table unkeepable. Nothing is partly
            // kept.
            reduce(staleAst, version, contentSha1, prepare, now, capturedBy, savedAtMs)
        } catch (e: NotReducible) {
            return@withContext null
        }
        keep(table, directoryFor(pdf))
    }

    /** Whether the ink sidecar beside the paper holds any reading ink. */
    fun hasReadingInk(pdf: File): Boolean =
        InkSidecarStore.sidecarFor(pdf).takeIf(File::isFile)?.readBytes()?.let { doc ->
            runCatching { InkDocText.readingBuckets(doc).isNotEmpty() }.getOrDefault(false)
        } ?: false

    /** Thrown when a structure table cannot be reduced, kept or read back. */
    class NotReducible(message: String) : Exception(message)

    /**
     * Reduces a raw structure table to the table that is kept: every raw block is set beside
     * the block the core prepared from it, together with what the table was captured with.
     */
    fun reduce(
        rawAst: ByteArray,
        version: Int,
        contentSha1: String,
        prepare: (ByteArray) -> ByteArray,
        capturedAt: Instant,
        capturedBy: String,
        savedAtMs: Double?,
    ): Map<String, Any> {
        val raw = runCatching { JSONObject(String(rawAst, Charsets.UTF_8)) }.getOrNull()
            ?: throw NotReducible("not a JSON object")
        val rawBlocks = raw.optJSONArray("blocks") ?: throw NotReducible("no block list")
        val envelope = runCatching { JSONObject(String(prepare(rawAst), Charsets.UTF_8)) }.getOrNull()
            ?: throw NotReducible("the core did not read it")
        val prepared = runCatching { JSONObject(envelope.getString("ast")) }.getOrNull()?.optJSONArray("blocks")
            ?: throw NotReducible("no prepared block list")
        /**
         * Raw and prepared blocks are paired by index, so any difference in count makes the
         * pairing meaningless.
         */
        if (prepared.length() != rawBlocks.length()) {
            throw NotReducible("${prepared.length()} prepared blocks for ${rawBlocks.length()}")
        }
        val fingerprints = envelope.optJSONObject("blockFingerprints")
        return mapOf<String, Any>(
            "blocks" to (0 until rawBlocks.length()).map { i ->
                val rawBlock = rawBlocks.optJSONObject(i) ?: throw NotReducible("block $i does not read")
                val block = prepared.optJSONObject(i) ?: throw NotReducible("prepared block $i does not read")
                reduceBlock(i, rawBlock, block, fingerprints)
            },
            *listOfNotNull<Pair<String, Any>>(
                raw.optString("builtAt").takeIf(String::isNotEmpty)?.let {
                    // A builtAt value that is not an ISO instant is left out, not treated as an
                    // error.
                    runCatching { Instant.parse(it) }.getOrNull()
                }?.let { "builtAtMs" to num(it.toEpochMilli().toDouble()) },
                "capturedAt" to Instant.ofEpochSecond(capturedAt.epochSecond).toString(),
                "capturedBy" to capturedBy,
                "contentSha1" to contentSha1,
                "estimatorVersion" to InkDocText.Raw(version.toString()),
                "format" to InkDocText.Raw(FORMAT.toString()),
                savedAtMs?.let { "savedAtMs" to num(it) },
                if (raw.has("schemaVersion")) {
                    // A schemaVersion that is negative or not a number is dropped, not written as
                    // -1.
                    val n = raw.optInt("schemaVersion", -1)
                    if (n >= 0) "schemaVersion" to InkDocText.Raw(n.toString()) else null
                } else {
                    null
                },
                raw.optString("source").takeIf(String::isNotEmpty)?.let { "source" to it },
            ).toTypedArray(),
        )
    }

    /** One block of the kept table, from the raw block and the block the core prepared from it. */
    private fun reduceBlock(index: Int, raw: JSONObject, block: JSONObject, fingerprints: JSONObject?): Map<String, Any> {
        // The id is required because the fingerprint lookup and any later matching use it.
        val id = block.optString("id").ifEmpty { throw NotReducible("block $index has no id") }
        val kind = block.optString("kind").ifEmpty { null }
        val quadArray = raw.optJSONArray("quads") ?: JSONArray()
        val quads = (0 until quadArray.length()).map { j ->
            val q = quadArray.optJSONObject(j)
            val tl = q?.optJSONObject("top_left")
            val br = q?.optJSONObject("bottom_right")
            if (q == null || !q.has("page") || tl == null || br == null) {
                throw NotReducible("block $index: a quad does not read")
            }
            // A quad is missing a coordinate, or has one that is not a number, throws
            // JSONException here, not NotReducible.
            Quad(q.getInt("page"), tl.getDouble("x"), tl.getDouble("y"), br.getDouble("x"), br.getDouble("y"))
        }
        val lineMap = raw.optJSONArray("lineMap")
        val lines = (0 until (lineMap?.length() ?: 0)).map { j ->
            val l = lineMap!!.optJSONObject(j) ?: throw NotReducible("block $index: a line does not read")
            // All four leading slots are required, and lineArray reads them with getInt.
            for (key in listOf("pageIndex", "pdfStartIndex", "utf16Length", "blockTextOffset")) {
                if (!l.has(key)) throw NotReducible("block $index: a line has no $key")
            }
            lineArray(l)
        }
        // Kinds whose text wraps across lines keep the text joined from their lines where one
        // can be made; every other block keeps its display text.
        val text = if (block.has("text") && !block.isNull("text")) block.optString("text") else null
        val textForm = if (text != null && kind in LINE_JOIN_KINDS) {
            // If the lines cannot be turned into join records, or no joined text comes of them,
            // the display text is kept but still marked "lineJoin".
            val lineJoined = LineJoinRecords.lines(lineMap)
                ?.let { LineJoinBasis.of(text, it) }
                ?.lineJoinText ?: text
            lineJoined to "lineJoin"
        } else {
            text to "display"
        }
        return listOfNotNull(
            block.optString("captionBlockId").takeIf(String::isNotEmpty)?.let { "captionBlockId" to it },
            // Only a fingerprint made of digits alone is kept.
            fingerprints
                ?.optString(id)?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
                ?.let { "fingerprint" to InkDocText.Raw(it) },
            "id" to id,
            kind?.let { "kind" to it },
            quads.maxOfOrNull { it.page }?.let { "lastPage" to InkDocText.Raw(it.toString()) },
            lines.takeIf { it.isNotEmpty() }?.let { "lineMap" to it },
            quads.firstOrNull()?.let { "page" to InkDocText.Raw(it.page.toString()) },
            if (raw.has("readingOrder")) "readingOrder" to InkDocText.Raw(raw.optInt("readingOrder").toString())
            else null,
            region(kind, quads)?.let { rect -> "region" to rect.map(StaleStructureTables::num) },
            textForm.first?.let { "text" to it },
            "textForm" to textForm.second,
        ).toMap()
    }

    /**
     * A line as a positional array: page index, PDF start index, UTF-16 length and block text
     * offset, followed by inserted spaces, legacy tail and legacy edits as far as any of them
     * is present.
     */
    private fun lineArray(line: JSONObject): List<Any?> {
        val out = mutableListOf<Any?>(
            InkDocText.Raw(line.getInt("pageIndex").toString()),
            InkDocText.Raw(line.getInt("pdfStartIndex").toString()),
            InkDocText.Raw(line.getInt("utf16Length").toString()),
            InkDocText.Raw(line.getInt("blockTextOffset").toString()),
        )
        val spaces = line.optJSONArray("insertedSpaces")?.let { a ->
            (0 until a.length()).map { InkDocText.Raw(a.getInt(it).toString()) }
        }
        val legacyTail = if (line.has("legacyTail") && !line.isNull("legacyTail")) line.getString("legacyTail") else null
        val legacyEdits = line.optJSONArray("legacyEdits")?.let { a ->
            (0 until a.length()).map { k ->
                val e = a.getJSONObject(k)
                mapOf(
                    "at" to InkDocText.Raw(e.getInt("at").toString()),
                    "length" to InkDocText.Raw(e.getInt("length").toString()),
                    "was" to e.getString("was"),
                )
            }
        }
        // The array stays positional. Later slots are appended only when a slot after them is
        // present, so inserted spaces may be written as null to hold the place of a legacy tail,
        // and the tail may be null ahead of legacy edits.
        if (spaces != null || legacyTail != null || legacyEdits != null) {
            out += spaces
            if (legacyTail != null || legacyEdits != null) {
                out += legacyTail
                // Edits are appended as one list in the last slot, not spread into the array.
                legacyEdits?.let { out.add(it) }
            }
        }
        return out
    }

    /**
     * The area of a figure or table (its first quad), or of an equation (all its quads on the
     * first quad's page); null for every other kind.
     */
    private fun region(kind: String?, quads: List<Quad>): List<Double>? {
        val first = quads.firstOrNull() ?: return null
        return when (kind) {
            "figure", "table" -> first.rect
            "equation" -> quads.filter { it.page == first.page }.map { it.rect }
                .reduce { a, b ->
                    listOf(
                        minOf(a[0], b[0]), minOf(a[1], b[1]),
                        maxOf(a[0] + a[2], b[0] + b[2]) - minOf(a[0], b[0]),
                        maxOf(a[1] + a[3], b[1] + b[3]) - minOf(a[1], b[1]),
                    )
                }
            else -> null
        }
    }

    /** A number as written into a table; integral values are written without a fraction. */
    private fun num(value: Double): InkDocText.Raw =
        InkDocText.Raw(
            if (value == Math.rint(value) && abs(value) < 1e15) {
                value.toLong().toString()
            } else {
                value.toString()
            },
        )

    /** The table with sorted keys, written as text and zlib-compressed. */
    fun encode(table: Map<String, Any?>): ByteArray {
        // Keys are sorted so that equal tables encode to the same bytes.
        val text = InkDocText.write(table.sorted()).toByteArray(Charsets.UTF_8)
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, /* nowrap = */ false)
        return try {
            deflater.setInput(text)
            deflater.finish()
            ByteArrayOutputStream(text.size / 4 + 64).also {
                val chunk = ByteArray(8192)
                // Deflate is repeated until the stream is finished, since a single call fills at
                // most one 8 KiB chunk.
                while (!deflater.finished()) it.write(chunk, 0, deflater.deflate(chunk))
            }.toByteArray()
        } finally {
            // The native zlib state is released even when deflating throws.
            deflater.end()
        }
    }

    fun decode(bytes: ByteArray): Map<*, *> {
        val inflater = Inflater(/* nowrap = */ false)
        return try {
            inflater.setInput(bytes)
            // The size is only a starting guess; the stream grows as needed.
            val out = ByteArrayOutputStream(bytes.size * 4)
            val chunk = ByteArray(8192)
            while (!inflater.finished()) {
                val n = inflater.inflate(chunk)
                // Inflate returning nothing while it wants more input or a dictionary means the
                // stream is cut short or needs a preset dictionary. Without this check the loop
                // would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw NotReducible("not a whole zlib stream")
                }
                out.write(chunk, 0, n)
            }
            (InkDocText.parse(out.toByteArray()) as? Map<*, *>) ?: throw NotReducible("not a table")
        } finally {
            // The native zlib state is released even when inflating or parsing throws.
            inflater.end()
        }
    }

    /**
     * Writes the table under the first free name in [folder], or returns a file already there
     * that holds the same evidence. Each name is checked and written under its lock.
     */
    fun keep(table: Map<String, Any?>, folder: File): File {
        folder.mkdirs()
        // The stem is the content hash plus the estimator version, for example "ab12.v7". This
        // cast needs a table made by reduce, where estimatorVersion is always a Raw.
        val stem = "${table["contentSha1"]}.v${(table["estimatorVersion"] as InkDocText.Raw).text}"
        // Encoded only once a file is actually to be written.
        val bytes: ByteArray by lazy { encode(table) }
        // Names run from sequence 1 to 999. A name that is taken but holds different evidence is
        // passed over, so a paper may keep up to 999 tables for one content hash and estimator
        // version before this gives up.
        for (sequence in 1 until 1000) {
            val file = File(folder, if (sequence == 1) "$stem$TABLE_SUFFIX" else "$stem.$sequence$TABLE_SUFFIX")
            // The existence check and the write run under the same lock. Two keepers racing for
            // one name therefore cannot both write it, and the loser sees null and compares
            // instead.
            when (AtomicFiles.locked(file) { if (file.exists()) null else AtomicFiles.write(file, bytes) }) {
                // Written.
                true -> return file
                // The write failed.
                false -> throw IOException("stale table not kept")
                // The name is taken; it serves if it holds the same evidence.
                null -> if (runCatching { decode(file.readBytes()) }.getOrNull()
                        ?.let { sameEvidence(it, table) } == true
                ) {
                    return file
                }
            }
        }
        throw IOException("too many stale tables")
    }

    /** Whether two tables agree on every evidence field, compared with sorted keys. */
    private fun sameEvidence(a: Map<*, *>, b: Map<*, *>): Boolean =
        EVIDENCE.all { a[it].sorted() == b[it].sorted() }

    /**
     * The table files kept for one paper, ordered by estimator version and then by sequence.
     * Names that do not parse are left out.
     */
    fun tableFiles(contentSha1: String, folder: File): List<File> {
        val prefix = "$contentSha1.v"
        return folder.listFiles().orEmpty().mapNotNull { file ->
            if (!file.name.startsWith(prefix) || !file.name.endsWith(TABLE_SUFFIX)) return@mapNotNull null
            val parts = file.name.substring(prefix.length, file.name.length - TABLE_SUFFIX.length).split('.')
            // An unsuffixed name counts as sequence 1, matching how keep names its first file.
            // "x.v7.2.json.z" gives version 7, sequence 2, and three or more parts are skipped.
            Triple(
                parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null,
                when (parts.size) {
                    1 -> 1
                    2 -> parts[1].toIntOrNull() ?: return@mapNotNull null
                    else -> return@mapNotNull null
                },
                file,
            )
        }.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
    }

    fun tables(contentSha1: String, folder: File): List<Map<*, *>> =
        tableFiles(contentSha1, folder).mapNotNull { runCatching { decode(it.readBytes()) }.getOrNull() }

    /** Number and total size of the kept tables in [filesDir] and in each folder directly under it. */
    fun count(filesDir: File): Pair<Int, Long> {
        val folders = buildList {
            add(File(filesDir, FOLDER))
            // Only one level down is searched, not deeper.
            addAll(filesDir.listFiles().orEmpty().filter { it.isDirectory }.map { File(it, FOLDER) })
        }
        val files = folders.flatMap { it.listFiles().orEmpty().filter { f -> f.isFile && f.name.endsWith(TABLE_SUFFIX) } }
        return files.size to files.sumOf { it.length() }
    }

    /** The value with the keys of every map in it sorted, through maps and lists alike. */
    private fun Any?.sorted(): Any? = when (this) {
        is Map<*, *> -> TreeMap<String, Any?>().also { map ->
            for ((k, v) in this) map[k as String] = v.sorted()
        }
        is List<*> -> map { it.sorted() }
        else -> this
    }

    /** One quad of a block: its page and its rectangle as x, y, width, height. */
    private class Quad(val page: Int, x0: Double, y0: Double, x1: Double, y1: Double) {
        /**
         * The corners may come in either order; the minimum corner and absolute size give the same
         * rectangle either way.
         */
        val rect: List<Double> =
            listOf(minOf(x0, x1), minOf(y0, y1), abs(x1 - x0), abs(y1 - y0))
    }

    /** Block kinds whose text may be joined from their lines. */
    private val LINE_JOIN_KINDS = setOf("paragraph", "heading", "caption", "reference", "headerFooter")

    /** The fields two tables must agree on for one to stand for the other. */
    private val EVIDENCE = listOf("contentSha1", "estimatorVersion", "schemaVersion", "normalizerVersion", "blocks")

    /** The suffix of every kept table file. */
    private const val TABLE_SUFFIX = ".json.z"
}

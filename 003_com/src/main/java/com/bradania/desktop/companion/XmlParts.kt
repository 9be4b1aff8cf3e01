/*
 * Pulls named parts out of a zip held in memory and turns their XML into DOM elements for the
 * format parsers. Parts are found through the zip's central directory, or by reading the entries
 * in sequence when no end record is found, and each part is capped at MAX_PART_BYTES. Failures
 * surface as UnreadableDocumentException. Once parsed, elements and attributes are reached by
 * local name through the helpers, and mergeRuns joins adjacent text runs.
 */
package com.bradania.desktop.companion

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.max
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Zip and XML plumbing for reading Office-format documents.
 *
 * The XML is walked with `javax.xml`, namespace-aware, and matched by local
 * name rather than by prefix.
 */
internal object XmlParts {

    /**
     * Per-part limit: 96 shl 20 = 96 × 1,048,576 = 100,663,296 bytes, checked against both sizes
     * the directory claims and against the bytes actually inflated or streamed.
     */
    private const val MAX_PART_BYTES = 96L shl 20

    /**
     * Every wanted part, read through the zip's central directory at the END
     * of the file, or by reading the entries in sequence when there is none.
     */
    fun unzip(bytes: ByteArray, wanted: Set<String>): Map<String, ByteArray> {
        // A null result means only that no end record was found; a directory that is found but
        // damaged throws instead of falling back.
        fromDirectory(bytes, wanted)?.let { return it }
        // No central directory found: read the entries in sequence.
        return streamed(bytes, wanted)
    }

    /**
     * Returns null when no end record is found; otherwise returns every wanted part listed, with
     * later duplicate names overwriting earlier ones.
     */
    private fun fromDirectory(bytes: ByteArray, wanted: Set<String>): Map<String, ByteArray>? {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        // The End-Of-Central-Directory record sits in the last 64 KiB + 22
        // bytes of the file.
        var eocd = -1
        // For a 1,000,000-byte file the scan runs backward from 999,978 down to 934,443; for a
        // 100-byte file it runs from 78 down to 0.
        val earliest = max(0, bytes.size - 22 - 0xFFFF)
        var at = bytes.size - 22
        while (at >= earliest) {
            if (buffer.getInt(at) == 0x06054b50) {
                eocd = at
                break
            }
            at--
        }
        // eocd is still -1 when the signature was not seen, which is always below earliest.
        if (eocd < earliest) return null

        // Shorts and ints are masked so they read as unsigned: the entry count comes from offset
        // 10 and the directory's start offset from offset 16.
        val entryCount = buffer.getShort(eocd + 10).toInt() and 0xFFFF
        var cursor = buffer.getInt(eocd + 16).toLong() and 0xFFFF_FFFFL

        val found = HashMap<String, ByteArray>()
        repeat(entryCount) {
            // Each directory header is at least 46 fixed bytes and must begin with its own
            // signature.
            if (cursor + 46 > bytes.size || buffer.getInt(cursor.toInt()) != 0x02014b50)
                throw UnreadableDocumentException("the zip's directory is damaged")
            val at = cursor.toInt()
            val method = buffer.getShort(at + 10).toInt() and 0xFFFF
            val compressedSize = buffer.getInt(at + 20).toLong() and 0xFFFF_FFFFL
            val uncompressedSize = buffer.getInt(at + 24).toLong() and 0xFFFF_FFFFL
            val nameLength = buffer.getShort(at + 28).toInt() and 0xFFFF
            val extraLength = buffer.getShort(at + 30).toInt() and 0xFFFF
            val commentLength = buffer.getShort(at + 32).toInt() and 0xFFFF
            val headerOffset = buffer.getInt(at + 42).toLong() and 0xFFFF_FFFFL

            if (at + 46 + nameLength > bytes.size)
                throw UnreadableDocumentException("the zip's directory is damaged")
            val name = String(bytes, at + 46, nameLength, Charsets.UTF_8)
            // The cursor advances before the wanted check, so skipped entries still move it to the
            // next header.
            cursor += (46 + nameLength + extraLength + commentLength).toLong()

            if (name !in wanted) return@repeat
            if (uncompressedSize > MAX_PART_BYTES || compressedSize > MAX_PART_BYTES)
                throw UnreadableDocumentException("$name is too large")

            // The local header's own name/extra lengths are what places the
            // data, and they may differ from the directory's.
            val local = headerOffset
            if (local + 30 > bytes.size || buffer.getInt(local.toInt()) != 0x04034b50)
                throw UnreadableDocumentException("$name is not where the zip says")
            // Example: a local header at 0 with a 19-byte name and no extra field puts the data at
            // 0 + 30 + 19 + 0 = 49.
            val dataStart = local + 30 +
                    (buffer.getShort(local.toInt() + 26).toInt() and 0xFFFF) +
                    (buffer.getShort(local.toInt() + 28).toInt() and 0xFFFF)
            if (dataStart + compressedSize > bytes.size)
                throw UnreadableDocumentException("$name is cut short")

            found[name] = when (method) {
                0 -> bytes.copyOfRange(dataStart.toInt(), (dataStart + compressedSize).toInt())
                // Method 8 is deflate; the directory's uncompressed size serves only as a capacity
                // hint.
                8 -> inflate(bytes, dataStart.toInt(), compressedSize.toInt(), uncompressedSize, name)
                else -> throw UnreadableDocumentException("$name is compressed in a way this does not read")
            }
        }
        // A directory that lists no entries is an empty zip.
        if (entryCount == 0) throw UnreadableDocumentException("an empty zip")
        return found
    }

    /**
     * Inflates one raw-deflate part from the zip buffer, failing if the output passes the cap or
     * the stream stops before its end.
     */
    private fun inflate(bytes: ByteArray, offset: Int, length: Int, size: Long, name: String): ByteArray {
        // true selects raw deflate with no zlib header or checksum, which is how zip stores its
        // data.
        val inflater = Inflater(true)
        return try {
            inflater.setInput(bytes, offset, length)
            // The starting capacity is clamped to 0..4,194,304 bytes, so a huge claimed size does
            // not reserve memory up front.
            val out = ByteArrayOutputStream(size.toInt().coerceIn(0, 4 shl 20))
            val buffer = ByteArray(64 shl 10)
            while (!inflater.finished()) {
                val read = inflater.inflate(buffer)
                // No output and no way to progress means the input ran out, so the finished check
                // below reports it as cut short.
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, read)
                // The check follows the write, so up to one 64 KiB buffer past the cap can be held
                // before it throws.
                if (out.size() > MAX_PART_BYTES)
                    throw UnreadableDocumentException("$name is too large")
            }
            if (!inflater.finished()) throw UnreadableDocumentException("$name is cut short")
            out.toByteArray()
        } catch (error: DataFormatException) {
            throw UnreadableDocumentException("$name does not inflate", error)
        } finally {
            // Runs on success and on every throw, so the inflater's native memory is always
            // released.
            inflater.end()
        }
    }

    /**
     * Fallback reader that walks the local headers front to back and streams each wanted entry,
     * capping its size as it goes.
     */
    private fun streamed(bytes: ByteArray, wanted: Set<String>): Map<String, ByteArray> {
        val found = HashMap<String, ByteArray>()
        var entries = 0
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // All entries are counted, wanted or not, so the check below can tell an empty
                    // stream from a zip lacking the wanted parts.
                    entries++
                    if (entry.name !in wanted) continue
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(64 shl 10)
                    var total = 0L
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_PART_BYTES)
                            throw UnreadableDocumentException("${entry.name} is too large")
                        out.write(buffer, 0, read)
                    }
                    found[entry.name] = out.toByteArray()
                }
            }
        } catch (error: UnreadableDocumentException) {
            // The size error passes through with its own message instead of becoming "not a
            // readable zip".
            throw error
        } catch (error: IOException) {
            throw UnreadableDocumentException("not a readable zip", error)
        }
        // Wanted parts that are absent simply do not appear in the map; only a stream with no
        // entries at all is rejected.
        if (entries == 0) throw UnreadableDocumentException("empty or not a zip")
        return found
    }

    /**
     * Parses one part into its root element. Namespaces stay on so local names resolve, and parse
     * errors propagate to the caller unchanged.
     */
    fun dom(bytes: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Any DOCTYPE declaration makes the parse fail.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
            this.isXIncludeAware = false
            this.isExpandEntityReferences = false
        }
        val builder = factory.newDocumentBuilder()
        // Fall back to the parser's default error reporting.
        builder.setErrorHandler(null)
        return builder.parse(ByteArrayInputStream(bytes)).documentElement
    }

    // ─── namespace-blind access

    val Node.local: String get() = this.localName ?: nodeName.substringAfter(':')

    /**
     * Only element children, in document order; text, comments and other node types are skipped.
     */
    fun Element.children(): List<Element> {
        val out = ArrayList<Element>()
        var child = firstChild
        while (child != null) {
            if (child is Element) out.add(child)
            child = child.nextSibling
        }
        return out
    }

    /**
     * The first child whose local name matches, so the same name under any namespace or prefix is
     * accepted.
     */
    fun Element.child(name: String): Element? = children().firstOrNull { it.local == name }

    /**
     * Matches by local name only and returns the first hit in the attribute map's order, or null.
     */
    fun Element.attr(name: String): String? {
        val attributes = attributes
        for (i in 0 until attributes.length) {
            val attribute = attributes.item(i)
            if (attribute.local == name) return attribute.nodeValue
        }
        return null
    }

    // The same three in call form, as the parsers call them.
    @JvmName("childrenOf") fun children(el: Element): List<Element> = el.children()
    /**
     * Without distinct JVM names these would share a signature with the extension forms, which
     * also compile to static methods taking the element first.
     */
    @JvmName("childOf") fun child(el: Element, name: String): Element? = el.child(name)
    @JvmName("attrOf") fun attr(el: Element, name: String): String? = el.attr(name)

    /**
     * Adjacent text runs that differ only in text are merged into one.
     */
    fun mergeRuns(runs: List<RichRun>): List<RichRun> {
        // Two runs merge only when both are TEXT and the copies with blanked text are equal, so
        // every other property must match. Example: "Hel" bold, "lo" bold, "!" italic gives
        // "Hello" bold and "!" italic. A non-text run is never merged and ends the chain, and an
        // empty list gives an empty list.
        val out = ArrayList<RichRun>()
        runs.forEach { run ->
            val previous = out.lastOrNull()
            if (previous != null && previous.kind == RichRun.Kind.TEXT &&
                run.kind == RichRun.Kind.TEXT &&
                previous.copy(text = "") == run.copy(text = "")
            ) {
                out[out.size - 1] = previous.copy(text = previous.text + run.text)
            } else {
                out.add(run)
            }
        }
        return out
    }
}

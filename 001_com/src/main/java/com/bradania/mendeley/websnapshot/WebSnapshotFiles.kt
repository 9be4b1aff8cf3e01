package com.bradania.mendeley.websnapshot

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Stages a captured HTML page and prepares copies of it for rendering.
 */
object WebSnapshotFiles {

    /** Largest accepted snapshot, 256 MiB. */
    const val MAX_TOTAL_BYTES = 256L * 1024 * 1024

    /** Page name used when the attachment name is unusable. */
    const val DEFAULT_NAME = "index.html"

    private val RAW_TEXT = listOf(
        "script", "style", "title", "textarea", "xmp",
        "iframe", "noembed", "noframes",
    )

    /** Result of [unpack]: the target folder, the copied page and its size. */
    class Unpacked(
        val folder: File,
        val main: File,
        val size: Long,
    ) {
        val zipped: Boolean get() = false
        val totalBytes: Long get() = size

        override fun toString(): String = "Unpacked($size bytes)"
    }

    /**
     * Take possession of the staged HTML. Reject oversized or empty bodies and
     * copy the bytes unchanged into [into].
     */
    fun unpack(staged: File, fileName: String?, into: File): Unpacked {
        into.mkdirs()
        val folder = into.canonicalFile
        // Size is checked before copying so an oversized body never reaches the folder.
        if (staged.length() > MAX_TOTAL_BYTES) {
            throw WebSnapshotPdf.Failed(WebSnapshotPdf.Reason.TOO_LARGE)
        }
        if (staged.length() == 0L) {
            throw WebSnapshotPdf.Failed(WebSnapshotPdf.Reason.EMPTY)
        }
        val main = File(folder, pageName(fileName))
        staged.copyTo(main, overwrite = true)
        return Unpacked(folder, main, main.length())
    }

    fun isHtmlName(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".xhtml")
    }

    /** Choose a safe local file name, falling back to [DEFAULT_NAME]. */
    fun pageName(attachmentFilename: String?): String {
        val raw = attachmentFilename
            ?.replace('\\', '/')
            ?.substringAfterLast('/')
            ?.trim()
            .orEmpty()
        val clean = raw
            .filter { it >= ' ' && it !in "<>:\"|?*" }
            .trim('.', ' ')
        // Names longer than 200 chars or without an HTML extension fall back to DEFAULT_NAME; for
        // example `a/b\page.HTM` becomes `page.HTM`.
        return if (clean.isNotEmpty() && clean.length <= 200 && isHtmlName(clean)) {
            clean
        } else {
            DEFAULT_NAME
        }
    }

    const val PAGE_STYLE =
        "<style>@page{size:A4 portrait;margin:10mm}</style>"

    /** Content-Security-Policy that blocks scripts and network access. */
    const val PAGE_POLICY =
        "<meta http-equiv=\"Content-Security-Policy\" content=\"" +
            "default-src 'none'; script-src 'none'; object-src 'none'; " +
            "connect-src 'none'; img-src file: data:; style-src file: data: 'unsafe-inline'; " +
            "font-src file: data:; media-src file: data:; frame-src file: data:; " +
            "base-uri 'none'; form-action 'none'\" />"

    /** Rewrite [html] in place with the prepared bytes, if preparation applies. */
    fun prepareCopy(html: File) {
        val bytes = html.readBytes()
        val out = prepared(bytes) ?: return
        html.writeBytes(out)
    }

    /**
     * Strip `<noscript>`, add the page style and the policy; null when any
     * step cannot handle the encoding.
     */
    internal fun prepared(bytes: ByteArray): ByteArray? =
        withoutNoscript(bytes)
            ?.let { withPageStyle(it) }
            ?.let { withPolicy(it) }

    /**
     * Remove `<noscript>` blocks while treating comments and raw-text element
     * content as opaque. Bytes outside removed blocks are copied unchanged.
     */
    internal fun withoutNoscript(bytes: ByteArray): ByteArray? {
        // UTF-16 text would break the one-byte-per-char mapping, so the whole preparation is
        // skipped and the file stays as it was.
        if (isUtf16(bytes)) return null
        // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets and
        // unmatched bytes pass through unchanged whatever the real encoding.
        val text = bytes.toString(Charsets.ISO_8859_1)
        val result = ByteArrayOutputStream(bytes.size)
        var copied = 0
        var at = 0
        while (true) {
            val lt = text.indexOf('<', at)
            if (lt < 0) break
            // Raw-text elements: content is data, not markup; jump past them.
            val rawTag = RAW_TEXT.firstOrNull { startTag(text, lt, it) }
            at =
                if (text.startsWith("<!--", lt)) {
                    // An unterminated comment swallows the rest of the text, so nothing after it
                    // is treated as markup.
                    text.indexOf("-->", lt + 4).let { if (it < 0) text.length else it + 3 }
                } else if (rawTag != null) {
                    endOf(text, lt, rawTag)
                } else if (startTag(text, lt, "noscript")) {
                    // Flush everything since the last removed block; `copied` marks the first byte
                    // not yet written.
                    result.write(bytes, copied, lt - copied)
                    val end = text.indexOf('>', lt)
                    copied =
                        if (end > 0 && text[end - 1] == '/') {
                            end + 1
                        } else {
                            endOf(text, lt, "noscript")
                        }
                    // Scanning resumes after the removed block, so nested or repeated blocks
                    // inside it are never seen.
                    copied
                } else {
                    lt + 1
                }
        }
        // No block was removed, so the original array is returned without copying.
        if (copied == 0) return bytes
        result.write(bytes, copied, bytes.size - copied)
        return result.toByteArray()
    }

    // `</head` with optional whitespace before `>`
    private val HEAD_END = Regex("</head\\s*>", RegexOption.IGNORE_CASE)
    private val HEAD_START = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val HTML_START = Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val DOCTYPE = Regex("<!doctype[^>]*>", RegexOption.IGNORE_CASE)

    /** Add the A4 page rules before `</head>` (or at the end if no `</head>`). */
    internal fun withPageStyle(bytes: ByteArray): ByteArray? {
        if (isUtf16(bytes)) return null
        val text = bytes.toString(Charsets.ISO_8859_1)
        // The style goes before the first `</head>`; for example, with `</head>` at offset 40 the
        // 51 ASCII bytes of PAGE_STYLE start at offset 40 and `</head>` moves to 91.
        return insert(bytes, HEAD_END.find(text)?.range?.first ?: bytes.size, PAGE_STYLE)
    }

    /** Inline no-script CSP after `<head>`/`<html>`/DOCTYPE, or at the top. */
    internal fun withPolicy(bytes: ByteArray): ByteArray? {
        if (isUtf16(bytes)) return null
        val text = bytes.toString(Charsets.ISO_8859_1)
        // The policy must come before any content it governs, so the first `<head>`, then
        // `<html>`, then DOCTYPE is tried, else offset 0.
        val end =
            HEAD_START.find(text)?.range?.last?.plus(1)
                ?: HTML_START.find(text)?.range?.last?.plus(1)
                ?: DOCTYPE.find(text)?.range?.last?.plus(1)
                ?: 0
        return insert(bytes, end, PAGE_POLICY)
    }

    // UTF-16 byte-order marks; the helpers above only handle single-byte text.
    private fun isUtf16(bytes: ByteArray): Boolean =
        bytes.size >= 2 &&
            (
                (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) ||
                    (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte())
            )

    /**
     * The markup is pure ASCII, which is also valid UTF-8 and ISO-8859-1, so it can be spliced
     * into either without re-encoding.
     */
    private fun insert(bytes: ByteArray, at: Int, markup: String): ByteArray =
        bytes.copyOfRange(0, at) +
            markup.toByteArray(Charsets.US_ASCII) +
            bytes.copyOfRange(at, bytes.size)

    /** `<name` followed by whitespace/`/`/`>` or end of text (not `noscriptfoo`). */
    private fun startTag(text: String, at: Int, name: String): Boolean {
        // `regionMatches` returns false when the name would run past the end, so a trailing `<`
        // never matches.
        if (!text.regionMatches(at + 1, name, 0, name.length, ignoreCase = true)) return false
        // A name at the very end of the text still counts as a start tag.
        val next = text.getOrNull(at + 1 + name.length) ?: return true
        return next == '>' || next == '/' || next.isWhitespace()
    }

    /** End of the `</name ...>` closing tag after [at], or [text].length. */
    private fun endOf(text: String, at: Int, name: String): Int =
        Regex("""</$name(?=[\s/>])[^>]*>""", RegexOption.IGNORE_CASE)
            .find(text, at + 1)
            ?.let { it.range.last + 1 }
            ?: text.length

    /** Fresh, emptied folder for staging the snapshot of [fileId]. */
    fun stagingFolder(root: File, fileId: String): File {
        // Only letters and digits survive, so the id can't add path separators or `..`.
        val safeId = fileId.filter { it.isLetterOrDigit() }
        // The random 8-char suffix keeps repeated snapshots of one file in separate folders.
        return File(root, "web-snapshots/$safeId-${UUID.randomUUID().toString().take(8)}")
            .apply {
                // Any leftover content is cleared so the folder starts empty.
                deleteRecursively()
                mkdirs()
            }
    }
}

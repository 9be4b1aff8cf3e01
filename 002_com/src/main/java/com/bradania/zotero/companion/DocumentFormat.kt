package com.bradania.zotero.companion

import com.bradania.desktop.companion.DocParser
import com.bradania.desktop.companion.DocxParser
import com.bradania.desktop.companion.OdtParser
import com.bradania.desktop.companion.OoxmlEncryption
import com.bradania.desktop.companion.RichDocument
import com.bradania.desktop.companion.RtfParser
import com.bradania.desktop.companion.UnreadableDocumentException
import java.io.File
import java.io.InputStream

/**
 * The word-processor formats the app reads: `.docx` and `.doc`, `.odt`/`.ott`,
 * and `.rtf`, each recognised by its file extension.
 */
enum class DocumentFormat(
    val extensions: List<String>,
    /**
     * May throw: [parse] turns any [Exception] and [StackOverflowError] it
     * raises into an [UnreadableDocumentException].
     */
    private val parser: (ByteArray, String?) -> RichDocument,
) {
    DOCX(listOf("docx"), DocxParser::parse),
    ODT(listOf("odt", "ott"), OdtParser::parse),
    RTF(listOf("rtf"), { bytes, _ -> RtfParser.parse(bytes) }),
    DOC(listOf("doc"), DocParser::parse);

    /** Whether this format opens in Word. */
    val opensInWord: Boolean
        get() = this == DOCX || this == DOC

    /**
     * Whether an encryption probe runs before this format opens: always for
     * `.doc`, and for `.docx` when the file is a compound file.
     */
    fun isProbedBeforeOpening(file: File): Boolean = when (this) {
        DOC -> true
        DOCX -> runCatching {
            // Eight bytes is the compound-file signature length; an unreadable or short file
            // counts as not probed.
            file.inputStream().use { OoxmlEncryption.isCompoundFile(it.readHead(8)) }
        }.getOrDefault(false)
        ODT, RTF -> false
    }

    /** The same check, answered from the document's first bytes. */
    fun isProbedBeforeOpening(head: ByteArray): Boolean = when (this) {
        DOC -> true
        DOCX -> OoxmlEncryption.isCompoundFile(head)
        ODT, RTF -> false
    }

    fun parse(bytes: ByteArray, password: String? = null): RichDocument = try {
        parser(bytes, password)
    } catch (e: UnreadableDocumentException) {
        throw e
    } catch (e: PasswordRequiredException) {
        throw e
    } catch (e: Exception) {
        throw UnreadableDocumentException(
            "${name.lowercase()} did not parse", e)
    } catch (e: StackOverflowError) {
        // StackOverflowError is not an Exception, so deep nesting is caught
        // separately.
        throw UnreadableDocumentException(
            "${name.lowercase()} nests too deeply", e)
    }

    companion object {
        private fun InputStream.readHead(count: Int): ByteArray {
            val head = ByteArray(count)
            var read = 0
            while (read < count) {
                // A single read may return fewer bytes than asked, so it loops until count bytes
                // or end of stream.
                val n = read(head, read, count - read)
                if (n < 0) break
                read += n
            }
            // On a stream shorter than count the result is shorter too, never zero-padded.
            return head.copyOf(read)
        }

        fun of(file: File): DocumentFormat? = of(file.name)

        /** Keyed on the lowercased extension. */
        fun of(name: String): DocumentFormat? {
            val ext = extensionOf(name)
            // An empty extension, from a name without a dot, matches no format and gives null.
            return entries.find { ext in it.extensions }
        }

        fun extensionOf(name: String): String =
            name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }
}

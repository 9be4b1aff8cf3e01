package com.bradania.desktop.companion

import java.io.File
import java.io.FileInputStream

/**
 * Parser dispatch for the documents handed to the companion: the file
 * **extension alone** decides the parser.
 */
enum class DocumentFormat(val extensions: List<String>, private val parser: (ByteArray, String?) -> RichDocument) {
	DOCX(listOf("docx"), DocxParser::parse),
	ODT(listOf("odt", "ott"), OdtParser::parse),
	RTF(listOf("rtf"), { bytes, _ -> RtfParser.parse(bytes) }),
	DOC(listOf("doc"), DocParser::parse);

	/** Formats Word itself opens. */
	val opensInWord: Boolean get() = this == DOCX || this == DOC

	/**
	 * Whether [file] must be probed before opening: always for `.doc`, and for
	 * `.docx` when the file is a compound (CFB) container.
	 */
	fun isProbedBeforeOpening(file: File): Boolean = when (this) {
		DOC -> true
		// Any failure opening or reading the file counts as not needing a probe.
		DOCX -> runCatching {
			// Only the first eight bytes are checked for the compound-file signature; a shorter
			// file yields fewer bytes.
			java.io.FileInputStream(file).use { OoxmlEncryption.isCompoundFile(it.readNBytes(8)) }
		}.getOrDefault(false)
		else -> false
	}

	/** Parse [bytes]; parser failures surface as [UnreadableDocumentException]. */
	fun parse(bytes: ByteArray, password: String? = null): RichDocument = try {
		parser(bytes, password)
	}
	catch (error: UnreadableDocumentException) {
		// The parser's own exceptions are rethrown unchanged, so they are not wrapped by the
		// generic catch below.
		throw error
	}
	catch (error: PasswordRequiredException) {
		throw error
	}
	catch (error: Exception) {
		// Every other parser exception is wrapped with the format name, for example "docx did not
		// parse".
		throw UnreadableDocumentException("${name.lowercase()} did not parse", error)
	}
	catch (error: StackOverflowError) {
		// Deeply nested input can overflow the stack while parsing.
		throw UnreadableDocumentException("${name.lowercase()} nests too deeply", error)
	}

	companion object {
		fun of(file: File): DocumentFormat? {
			val extension = file.extension.lowercase()
			// Matching ignores case, so "Report.DOCX" is DOCX; a file with no extension matches no
			// format and gives null.
			return entries.firstOrNull { extension in it.extensions }
		}
	}
}

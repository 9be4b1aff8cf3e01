// Stand-in for the Windows OCR engine (WindowsOcrEngine, WinRT): reads page images with Debian's tesseract.
// Chosen off Windows with -Dbradania.ocr.engine=tesseract (DesktopOcr.defaultEngine).
package com.bradania.stubs.hosts

import com.bradania.desktop.ocr.OcrAvailability
import com.bradania.desktop.ocr.OcrImage
import com.bradania.desktop.ocr.OcrLanguage
import com.bradania.desktop.ocr.OcrWordBox
import com.bradania.desktop.ocr.TextRecognitionEngine
import com.bradania.desktop.ocr.WindowsOcrLines
import com.bradania.zotero.pdf.ocr.RawLine
import java.awt.image.BufferedImage
import java.util.Locale

/** Words and their boxes from tesseract's TSV output, put into lines as the Windows engine's words are. */
class TesseractOcrEngine : TextRecognitionEngine {

    override fun availability(refresh: Boolean): OcrAvailability {
        val languages = Tesseract.languages()
            ?: return OcrAvailability.Unavailable(OcrAvailability.Reason.NO_RUNTIME, "tesseract not found")
        if (languages.isEmpty()) {
            return OcrAvailability.Unavailable(OcrAvailability.Reason.NO_RUNTIME, "no tesseract language data")
        }
        return OcrAvailability.Available(
            languages = languages.map { OcrLanguage(it, Locale.forLanguageTag(it).displayName) },
            maxImageDimension = MAX_IMAGE_DIMENSION,
            binding = "tesseract",
        )
    }

    override fun recognize(image: OcrImage, languageTag: String): List<RawLine>? {
        val bitmap = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val pixels = IntArray(image.width * image.height) { i ->
            val b = image.bgra[i * 4].toInt() and 0xff
            val g = image.bgra[i * 4 + 1].toInt() and 0xff
            val r = image.bgra[i * 4 + 2].toInt() and 0xff
            (r shl 16) or (g shl 8) or b
        }
        bitmap.setRGB(0, 0, image.width, image.height, pixels, 0, image.width)
        val tsv = Tesseract.read(bitmap, Tesseract.languageOf(languageTag), "tsv") ?: return null
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        val lines = linkedMapOf<String, MutableList<OcrWordBox>>()
        // Windows OCR returns its own lines of words, but here lines are rebuilt by grouping
        // tesseract's word rows on block, paragraph and line number, in the order they are first
        // seen; tesseract's confidence column, which Windows words lack, is ignored.
        tsv.lines().drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" }.forEach { row ->
            val (left, top, width, height) = row.subList(6, 10).map { it.toFloat() }
            lines.getOrPut("${row[2]}.${row[3]}.${row[4]}") { mutableListOf() } +=
                OcrWordBox(row[11], left, top, width, height)
        }
        return lines.values.mapNotNull { WindowsOcrLines.rawLine(it) }
    }

    private companion object {
        const val MAX_IMAGE_DIMENSION = 10_000
    }
}

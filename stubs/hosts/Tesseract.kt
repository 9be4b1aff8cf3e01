// Part of the stand-ins for the Windows recognisers (WinRT OCR, the COM ink recogniser): runs Debian's
// tesseract on an image and lists its installed languages.
package com.bradania.stubs.hosts

import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO

/** The `tesseract` command: recognition of one image, and the languages it has data for. */
object Tesseract {
    /** Tesseract's three-letter language names against the two-letter codes the app's tags use. */
    private val codes: Map<String, String> =
        Locale.getISOLanguages().associateBy { Locale.of(it).isO3Language }

    /** Installed languages as two-letter codes (tesseract's own name where there is none); null without tesseract. */
    fun languages(): List<String>? {
        val listed = run(listOf("tesseract", "--list-langs")) ?: return null
        // The first line is a heading; "osd" is script detection, no language.
        return listed.lines().drop(1).map { it.trim() }.filter { it.isNotEmpty() && it != "osd" }
            .map { codes[it.substringBefore('_')] ?: it }
    }

    /** Tesseract's name for the language of [tag] ("en-US" → "eng"). */
    fun languageOf(tag: String): String {
        val language = Locale.forLanguageTag(tag).language
        return runCatching { Locale.of(language).isO3Language }.getOrNull()?.takeIf { it.isNotEmpty() } ?: language
    }

    /** Tesseract's output for [image] read in [language], with [options] (e.g. "--psm", "7", "tsv"); null on failure. */
    fun read(image: BufferedImage, language: String, vararg options: String): String? {
        val file = File.createTempFile("bradania-ocr", ".png")
        try {
            ImageIO.write(image, "png", file)
            return run(listOf("tesseract", file.absolutePath, "stdout", "-l", language) + options)
        } finally {
            file.delete()
        }
    }

    private fun run(command: List<String>): String? = try {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        if (process.waitFor() == 0) out else null
    } catch (e: java.io.IOException) {
        null
    }
}

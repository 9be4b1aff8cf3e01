/*
 * Exercises DesktopOcrPageSource with a renderer object in place of a PDF. The first check selects
 * the tesseract engine through a system property, draws two lines of serif text into a 1200 by 400
 * image and passes it as BGRA bytes with a DisplayFrame. It then checks that the recognised words
 * are present and that line boxes come back in page coordinates. The second check has a renderer
 * that yields nothing and asserts that OcrLayerCache.build runs onClose.
 */
package com.bradania.desktop.ocr

import com.bradania.stubs.hosts.TesseractOcrEngine
import com.bradania.zotero.pdf.ocr.DisplayFrame
import com.bradania.zotero.pdf.ocr.OcrLayerCache
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A scanned page (an image of text) read through DesktopOcr's engine with bradania.ocr.engine=tesseract. */
class TesseractOcrTest {
    @Test
    fun aScannedPageIsReadIntoLinesThatCanBeSearched(): Unit = runBlocking {
        System.setProperty("bradania.ocr.engine", "tesseract")
        // The engine is chosen when DesktopOcr is reset, so the reset must follow the property.
        DesktopOcr.resetForTesting()
        val engine = assertIs<TesseractOcrEngine>(DesktopOcr.engine)
        val available = assertIs<OcrAvailability.Available>(DesktopOcr.availabilityNow())

        val page = BufferedImage(1200, 400, BufferedImage.TYPE_INT_RGB)
        page.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, page.width, page.height)
            color = Color.BLACK; font = Font(Font.SERIF, Font.PLAIN, 48)
            drawString("Scanned pages become searchable", 60, 150)
            drawString("after optical recognition", 60, 260)
            dispose()
        }
        // Four bytes per pixel; getRGB packs ARGB into an int, so the low byte (blue) goes first,
        // then green, red, and an alpha of -1 (0xFF, opaque).
        val bgra = ByteArray(page.width * page.height * 4)
        page.getRGB(0, 0, page.width, page.height, null, 0, page.width).forEachIndexed { i, rgb ->
            bgra[i * 4] = rgb.toByte(); bgra[i * 4 + 1] = (rgb shr 8).toByte()
            bgra[i * 4 + 2] = (rgb shr 16).toByte(); bgra[i * 4 + 3] = -1
        }
        // The first baseline is drawn at pixel row 150 of 400, in the upper half, which the check
        // below expects to map under 100 of a 200-point page.
        val frame = DisplayFrame(page.width, page.height, 0.0, 0.0, 600.0, 0.0, 0.0, 200.0)
        val source = DesktopOcrPageSource(
            pageCountOf = { 1 },
            textCharacters = { 0 },
            renderer = object : RecognitionRenderer {
                override suspend fun render(pageIndex: Int, maxScale: Float, maxLongSidePx: Int) =
                    OcrImage(bgra, page.width, page.height) to frame
            },
            file = null,
            engine = engine,
            plan = OcrLanguagePlan.choose(listOf(Locale.ENGLISH), available.languages),
            maxImageDimension = available.maxImageDimension,
            idle = {},
        )
        // Page index 0 is the only page, since pageCountOf answers 1.
        val lines = source.recognize(0).lines
        val text = lines.joinToString(" ") { it.text }
        assertTrue("searchable" in text && "recognition" in text, text)
        // Boxes come back in page space: the first line sits in the upper half of the 200-point page.
        assertTrue(lines.first().maxY < 100.0, "${lines.first().minY}..${lines.first().maxY}")
    }

    /** A build the OCR cache runs closes the page source it opened (and with it the PDF) when it ends. */
    @Test
    fun aFinishedBuildClosesItsPageSource(): Unit = runBlocking {
        var closed = false
        // The page reports 500 text characters and renders to null, so no image reaches the
        // engine.
        val source = DesktopOcrPageSource(
            pageCountOf = { 1 },
            textCharacters = { 500 },
            renderer = object : RecognitionRenderer {
                override suspend fun render(pageIndex: Int, maxScale: Float, maxLongSidePx: Int): Pair<OcrImage, DisplayFrame>? = null
            },
            file = null,
            engine = DesktopOcr.engine,
            plan = DesktopOcr.plan,
            maxImageDimension = 0,
            onClose = { closed = true },
            idle = {},
        )
        // closed is read as soon as build returns, so the source must already be closed by then.
        OcrLayerCache(this, notify = { _, _ -> }).build("paper", null) { source }
        assertTrue(closed)
    }
}

// Stand-in for the Windows ink recogniser (WindowsInkEngine, COM): draws the strokes into an image and
// reads it with Debian's tesseract. Chosen off Windows with -Dbradania.handwriting.engine=tesseract
// (DesktopHandwriting.engine).
package com.bradania.stubs.hosts

import com.bradania.desktop.handwriting.EngineStatus
import com.bradania.desktop.handwriting.HandwritingEngine
import com.bradania.desktop.handwriting.InstalledRecognizer
import com.bradania.desktop.handwriting.WindowsLanguages
import com.bradania.mendeley.handwriting.InkStroke
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.image.BufferedImage

/** One recognizer per tesseract language; a line of strokes is scaled to a fixed ink height and read as one line. */
class TesseractInkEngine : HandwritingEngine {

    override suspend fun status(refresh: Boolean): EngineStatus {
        val languages = Tesseract.languages()
            ?: return EngineStatus.Unavailable(EngineStatus.Reason.NO_INK_PLATFORM, "tesseract not found")
        val recognizers = languages.mapNotNull { code -> WindowsLanguages.primaryIdOf(code)?.let { code to it } }
            .mapIndexed { index, (code, id) -> InstalledRecognizer(index, "tesseract $code", listOf(id)) }
        return EngineStatus.Ready(recognizers, binding = "tesseract")
    }

    override suspend fun readLine(
        recognizer: InstalledRecognizer,
        strokes: List<InkStroke>,
        maxCandidates: Int,
    ): List<String>? {
        val points = strokes.flatMap { it.samples }
        if (points.isEmpty() || maxCandidates <= 0) return null
        val left = points.minOf { it.x }
        val top = points.minOf { it.y }
        val height = (points.maxOf { it.y } - top).coerceAtLeast(1f)
        val scale = INK_HEIGHT / height
        val width = ((points.maxOf { it.x } - left) * scale).toInt() + 2 * MARGIN
        val image = BufferedImage(width, INK_HEIGHT.toInt() + 2 * MARGIN, BufferedImage.TYPE_BYTE_GRAY)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.stroke = BasicStroke(PEN_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        strokes.filter { it.samples.isNotEmpty() }.forEach { stroke ->
            val path = Path2D.Float()
            stroke.samples.forEachIndexed { i, s ->
                val x = (s.x - left) * scale + MARGIN
                val y = (s.y - top) * scale + MARGIN
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            if (stroke.samples.size == 1) path.lineTo(path.currentPoint.x + 0.1, path.currentPoint.y)
            g.draw(path)
        }
        g.dispose()
        val code = WindowsLanguages.codeOf(recognizer.languages.firstOrNull() ?: return null) ?: return null
        val text = Tesseract.read(image, Tesseract.languageOf(code), "--psm", "7")?.trim() ?: return null
        return if (text.isEmpty()) emptyList() else listOf(text)
    }

    private companion object {
        const val INK_HEIGHT = 40f
        const val MARGIN = 24
        const val PEN_WIDTH = 2f
    }
}

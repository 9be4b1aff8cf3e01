/*
 * Gathers the facts a layout fingerprint is built from, using two readers of the same PDF. The
 * open document supplies the page count, the producer and creator metadata and the page sizes. An
 * optional core document, opened from the file, supplies the font names. The page count is read
 * first because it limits the media box scan and guards the font scan, which is dropped when the
 * two readers count pages differently. Each read is wrapped so that a failure yields a default (0,
 * null, or an empty list or map), and the other facts are still collected.
 */
package com.bradania.mendeley.reading

import com.bradania.mendeley.util.catchingNonCancellation
import com.bradania.mendeley.core.CorePdf
import com.bradania.mendeley.pdf.OpenPdfDocument
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Populates a [LayoutFingerprint.Facts] from an open [OpenPdfDocument]. Missing producer/creator is
 * `null`, a per-page media box failure drops that page, and other read failures degrade to
 * partial facts rather than throwing.
 */
internal object LayoutFingerprintFacts {

    /** Number of leading pages scanned for font names. */
    private const val MAX_PAGES_FOR_FONTS = 32

    /** Maximum distinct font names retained. */
    private const val MAX_FONT_NAMES = 64

    /** Cap on per-page media box reads to bound work on very long documents. */
    private const val MAX_PAGES_FOR_BOXES = 500

    /**
     * Reads producer/creator, the per-page media box, and the sampled font-name set from
     * [doc]. A failed read contributes empty/null facts instead of throwing.
     */
    suspend fun read(doc: OpenPdfDocument, file: File? = null): LayoutFingerprint.Facts {
        // A failed page count degrades to 0, which also makes the media box scan read no pages.
        val pageCount = catchingNonCancellation { doc.pageCount() }.getOrDefault(0)
        // A metadata failure only nulls producer and creator; it does not stop the font or box
        // reads that follow.
        val (producer, creator) = producerAndCreator(doc)
        // Must come after the page count read, since fontNames compares the core reader's count
        // with it; with no file this is always an empty list.
        val fonts = fontNames(file, pageCount)
        // Example: a 1200-page document reads boxes for pages 1 to 500 only, while pageCount still
        // reports 1200.
        val boxes = pageBoxes(doc, min(pageCount, MAX_PAGES_FOR_BOXES))
        return LayoutFingerprint.Facts(
            producer = producer,
            creator = creator,
            fontNames = fonts,
            pageBoxes = boxes,
            pageCount = pageCount,
        )
    }

    /**
     * Returns (null, null) when the metadata read fails; each field is checked separately, so one
     * can be present without the other.
     */
    internal suspend fun producerAndCreator(doc: OpenPdfDocument): Pair<String?, String?> {
        // Absent or empty metadata is normalized to null.
        val meta = catchingNonCancellation { doc.documentMeta() }.getOrNull()
        val producer = meta?.producer?.takeIf { it.isNotEmpty() }
        val creator = meta?.creator?.takeIf { it.isNotEmpty() }
        return producer to creator
    }

    /**
     * Reads boxes for indices 0 until count, so a count of 0 or less yields an empty map.
     */
    internal suspend fun pageBoxes(doc: OpenPdfDocument, count: Int): Map<Int, LayoutFingerprint.MediaBox> {
        // Insertion order keeps entries in ascending page order.
        val boxes = LinkedHashMap<Int, LayoutFingerprint.MediaBox>()
        for (index in 0 until count) {
            // This document tells the page size in points, so each box stands at the origin.
            val size = catchingNonCancellation { doc.pageSizePoints(index) }.getOrNull() ?: continue
            // Keys are 1-based page numbers while reads use 0-based indices; a page whose box read
            // fails leaves a gap in the keys rather than shifting later pages.
            boxes[index + 1] = LayoutFingerprint.MediaBox(
                x = 0.0,
                y = 0.0,
                width = size.width.toDouble(),
                height = size.height.toDouble(),
            )
        }
        return boxes
    }

    /**
     * Collects the distinct font names across the leading pages via the core document of
     * [file]. Returns an empty list if the core document can't be obtained, its page count
     * differs from Pdfium's [pageCount], or the read fails.
     */
    private suspend fun fontNames(file: File?, pageCount: Int): List<String> {
        // Without a core document, fonts are empty but the other facts are still gathered.
        val opened = file?.let { catchingNonCancellation { CorePdf.open(it) }.getOrNull() } ?: return emptyList()
        // A page count mismatch would misalign page indices between the two readers.
        val core = if (opened.pageCount == pageCount) opened else {
            // Closed here because the finally below only guards the core document once the page
            // counts have matched.
            opened.close()
            return emptyList()
        }
        return try {
            // The font scan runs on the Default dispatcher rather than the caller's context.
            withContext(Dispatchers.Default) {
                // A null result from the core reader is treated the same as finding no fonts.
                core.fontNames(MAX_PAGES_FOR_FONTS, MAX_FONT_NAMES) ?: emptyList()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutine still stops, instead of the
            // cancellation being absorbed as an empty font list.
            throw e
        } catch (_: Exception) {
            // Any other failure of the scan degrades to no fonts.
            emptyList()
        } finally {
            // Runs on every path, including cancellation and failure, so the core document is
            // always released once it has been obtained.
            core.close()
        }
    }
}

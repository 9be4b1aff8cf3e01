package com.bradania.desktop.reader

import com.bradania.desktop.companion.ThemeMarginStampsOnOpen
import com.bradania.desktop.workspace.OpenPaper
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.pdf.MarginStamps
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import com.bradania.zotero.text.CjkText
import com.bradania.zotero.zotero.ZoteroClient

class ReaderState {

    companion object {

        /** Describes the paper by its ids only; an empty file id becomes null. */
        private fun stampPaper(paper: OpenPaper): ThemeMarginStamps.Paper =
            ThemeMarginStamps.Paper(paper.documentId, paper.fileId.ifEmpty { null })

        /**
         * Runs `ThemeMarginStampsOnOpen.run` for [stampPaper], then
         * [takeMarginStampsOutOfPaperNotes].
         */
        internal suspend fun takeMarginStampsOutOfNotes(
            paper: OpenPaper,
            pageStamps: MarginStampCleanup.PageStamps,
            stampPages: suspend () -> ReadingAstCache.StampPages?,
            annotations: () -> ByteArray?,
        ) {
            ThemeMarginStampsOnOpen.run(
                stampPaper(paper),
            ) { client ->
                MarginStampCleanup.cleanUpChildren(client, pageStamps)
            }
            // The paper notes are handled only after the child cleanup that run performs has
            // finished, so both passes work with the same pageStamps in a fixed order.
            takeMarginStampsOutOfPaperNotes(
                paper,
                pageStamps = pageStamps,
                annotations = annotations,
                stampPages = stampPages,
            )
        }

        /**
         * Takes the margin stamps out of the paper's notes. [annotations] is the
         * local file's annotation data.
         */
        internal suspend fun takeMarginStampsOutOfPaperNotes(
            paper: OpenPaper,
            pageStamps: MarginStampCleanup.PageStamps,
            annotations: () -> ByteArray?,
            stampPages: suspend () -> ReadingAstCache.StampPages? = { null },
            signedIn: () -> String? = ThemeMarginStampsOnOpen.signedInAccount,
            zotero: (String) -> ZoteroClient? = ThemeMarginStampsOnOpen.zoteroOf,
        ) {
            // Local and companion papers are skipped.
            if (paper.isLocal || paper.isCompanion) return
            ThemeMarginStampsOnOpen.paperNotes(
                documentId = paper.documentId,
                fileId = paper.fileId,
                groupId = paper.groupId,
                signedIn = signedIn,
                zoteroOf = zotero,
            ) {
                // stampPages and annotations are called here, inside the block, so their work
                // happens only when paperNotes invokes it. Local and companion papers return
                // earlier, so neither is ever called for them.
                ThemeMarginStamps.stampNotesForPaper(
                    pages = stampPages(),
                    annotations = annotations(),
                    pageStamps = pageStamps,
                )
            }
        }

        /** Builds a Selection for [range], skipping margin-stamped runs inside it;
         *  the texts of split runs are joined with "\n". */
        internal suspend fun selectionOf(
            doc: OpenPdfDocument,
            pageIndex: Int,
            range: IntRange,
        ): Selection? {
            // selectedRuns splits range around the page's stamp mask. Each returned run is read
            // and measured separately below.
            val runs = MarginStamps.selectedRuns(range, doc.stampMask(pageIndex))
            // When the mask leaves the range as one whole run, nothing inside is stamped, so the
            // text is read in one call and is not passed through collapseSpaces.
            if (runs == listOf(range)) {
                return Selection(
                    pageIndex = pageIndex,
                    charRange = range,
                    text = doc.selectedText(pageIndex, range),
                    rects = lineRects(doc, pageIndex, range),
                )
            }
            // charRange spans from the first run's start to the last run's end, so it still covers
            // any stamped gaps between runs. The rects and text come only from the runs
            // themselves.
            return Selection(
                pageIndex = pageIndex,
                charRange = runs.first().first..runs.last().last,
                text = CjkText.collapseSpaces(
                    runs.map { doc.selectedText(pageIndex, it) }.joinToString("\n")
                ),
                rects = runs.flatMap { lineRects(doc, pageIndex, it) },
            )
        }

    }
}

package com.bradania.mendeley.handwriting

/**
 * Reads a page of ink one line at a time. The recognizer itself is passed in
 * as `readLine`, so this object holds only the row and column logic.
 *
 * Strokes that [VerticalRelayout] places in a column are left out of the row
 * pass and read as columns instead, on the relaid strokes. Column readings are
 * also merged per column block ([VerticalRelayout.joinedOrders]); those merged
 * readings go only into the indexable body.
 */
object HandwritingRowPipeline {

    /**
     * Read a page by rows, then by columns. Returns null the moment any line
     * reading is null.
     */
    suspend fun read(
        strokes: List<InkStroke>,
        readLine: suspend (List<InkStroke>) -> List<String>?,
    ): HandwritingPageText? {
        // An empty page returns without ever calling readLine.
        if (strokes.isEmpty()) return HandwritingPageText.EMPTY

        val relaid = VerticalRelayout.relayout(strokes)
        // Strokes at these indices are skipped by the row pass and are read only as columns.
        val distorted = relaid.columns.flatMap { it.strokeIndices }.toSet()

        val rows = mutableListOf<RecognizedRow>()

        // Pass 1 – row recognition over the strokes that are not in a column.
        val horizontalRows = InkRows.rows(strokes, distorted)
        for (row in horizontalRows) {
            val lineStrokes = row.strokeIndices.map { strokes[it] }
            // A null reading aborts the whole page, so a partial result is never returned.
            val readings = readLine(lineStrokes) ?: return null
            // Rows with no readings are dropped rather than kept as empty text.
            if (readings.isEmpty()) continue
            rows += RecognizedRow(
                bounds = row.bounds,
                strokeIds = lineStrokes.map { it.id },
                text = readings.first(),
                alternatives = readings.drop(1),
            )
        }

        // Pass 2 – each column of the relaid page is read as one line; its best
        // reading, without newlines, is kept for the per-block join below.
        val columnTexts = mutableMapOf<VerticalRelayout.Column, String>()
        for (column in relaid.columns) {
            // Indices here are looked up in the relaid strokes, not the input list, so the column
            // is read with its relaid geometry.
            val columnStrokes = column.strokeIndices.map { relaid.strokes[it] }
            val readings = readLine(columnStrokes) ?: return null
            // A column with no readings gets no entry in columnTexts; the block join below then
            // sees an empty string for it.
            if (readings.isEmpty()) continue
            // Newlines are stripped so a column stays a single line in the joined text.
            val reading = readings.first().filterNot { it == '\n' }
            columnTexts[column] = reading
            rows += RecognizedRow(
                bounds = column.bounds,
                strokeIds = columnStrokes.map { it.id },
                text = reading,
                alternatives = readings.drop(1),
            )
        }
        // These merged orders feed only readableText, never text or rows.
        val columnOrders = VerticalRelayout.blocks(relaid.columns).flatMap { block ->
            VerticalRelayout.joinedOrders(
                block.map { columnTexts[it].orEmpty() },
            )
        }

        // The indexable body joins its lines with a sentinel character so that
        // no line runs into the next.
        return HandwritingPageText(
            text = rows.map { it.text }.filter { it.isNotEmpty() }.joinToString("\n"),
            indexable = (rows.flatMap { listOf(it.text) + it.alternatives } + columnOrders)
                .filter { it.isNotEmpty() }
                .joinToString("\n\uE000\n"),
            rows = rows,
        )
    }
}

/*
 * Counts what a reader does during one session: annotations added, by kind, plus deletions and ink
 * strokes. parameters reports them as banded strings through UsageMeter.Band.count. Every method
 * is synchronized on the instance, so counters can be bumped from any thread and parameters reads
 * all four from one consistent moment.
 */
package com.bradania.zotero.observability

/**
 * Running tallies for one reading session, reported as banded counts.
 */
class ReadingTally {

    private var highlights = 0
    private var notes = 0
    private var inkStrokes = 0
    private var deleted = 0

    /** Counts notes and highlights; other kinds are ignored. */
    @Synchronized fun annotationAdded(kind: String) {
        // Kind strings not listed here, such as ink or shapes, change no tally; ink strokes are
        // counted through inkStroke.
        when (kind) {
            "sticky_note", "note" -> notes++
            "highlight", "underline" -> highlights++
        }
    }

    /**
     * Deletions are counted whatever the deleted annotation's kind.
     */
    @Synchronized fun annotationDeleted() { deleted++ }

    /** One finished ink stroke. */
    @Synchronized fun inkStroke() { inkStrokes++ }

    /** The tallies as banded counts. */
    @Synchronized fun parameters(): Map<String, String> = mapOf(
        "highlights" to UsageMeter.Band.count(highlights),
        "notes" to UsageMeter.Band.count(notes),
        "ink_strokes" to UsageMeter.Band.count(inkStrokes),
        "deleted" to UsageMeter.Band.count(deleted),
    )
}

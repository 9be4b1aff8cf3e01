package com.bradania.zotero.annotations

import com.bradania.zotero.observability.DiagnosticLog
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * Takes downloaded margin stamps out of theme files.
 *
 * Written against an interface for the file side, so the caller reads and writes the
 * files by its own means and this flow only decides what to fetch and how to clean
 * the text.
 */
object ThemeMarginStampsFlow {
    /** The theme files to read, clean and write back. */
    interface Themes<C : Cleaned> {
        /** The content of each theme file. */
        suspend fun texts(): Collection<String>

        /**
         * Rewrites the files with the content [clean] produces and returns one entry
         * per file it cleaned.
         */
        suspend fun takeOut(clean: (String) -> String): List<C>
    }

    /** One cleaned file. */
    interface Cleaned {
        val before: String
        val after: String
        val isHistory: Boolean
    }

    /** What one pass did: what it took out, and what it downloaded. */
    class TakenOut<C : Cleaned>(val cleaned: List<C>, val stampsRead: List<String>)

    /**
     * The whole pass as one call: fetch the stamps, take them out and log the outcome.
     * The result goes to [after]; a failure goes to [failed] and the log instead.
     */
    suspend fun <C : Cleaned> run(
        themes: Themes<C>,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
        failed: (Exception) -> Unit = {},
        after: (suspend (TakenOut<C>) -> Unit)? = null,
    ) {
        val result =
            try {
                takingOut(themes, paper, stamps)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled pass is never
                // reported to failed or logged as a failure.
                throw e
            } catch (e: Exception) {
                failed(e)
                // Only the exception's simple class name is logged, not its message.
                DiagnosticLog.recordFailure("themes", "margin stamps failed", e.javaClass.simpleName)
                // On failure the pass stops here and after is never called.
                return
            }
        // A pass that cleaned nothing leaves no log entry, though after still receives the result.
        if (result.cleaned.isNotEmpty()) {
            DiagnosticLog.record("themes", "margin stamp taken out of ${result.cleaned.size} theme files")
        }
        after?.invoke(result)
    }

    /**
     * Collects the pages the theme texts refer to, fetches their stamps through [stamps]
     * in one call, and takes the downloaded records out of the theme files. Nothing is
     * written when no page or no record was found.
     */
    suspend fun <C : Cleaned> takingOut(
        themes: Themes<C>,
        paper: ThemeMarginStamps.Paper,
        stamps: suspend (Set<Int>) -> Map<Int, List<String>>,
    ): TakenOut<C> {
        val contents = themes.texts()
        // A set, so a page referred to by several theme files is requested only once.
        val wanted = HashSet<Int>()
        for (text in contents) {
            wanted += ThemeMarginStamps.pages(text, ThemeMarginStamps.passages(text), paper)
        }
        if (wanted.isEmpty()) return TakenOut(emptyList(), emptyList())
        // Stamps are flattened across pages and repeats dropped, so a stamp on two pages yields
        // one entry.
        val read = stamps(wanted).values.flatten().distinct()
        val records = MarginStampQuotation.downloadRecords(read)
        // The downloaded stamps are still returned when none give a record, but no file is
        // rewritten.
        if (records.isEmpty()) return TakenOut(emptyList(), read)
        // The passages are found again inside the callback because takeOut hands over each file's
        // text as it is then.
        val cleaned = themes.takeOut { text ->
            ThemeMarginStamps.removing(records, text, ThemeMarginStamps.passages(text), paper) ?: text
        }
        return TakenOut(cleaned, read)
    }
}

package com.bradania.mendeley.translation

import com.bradania.zotero.translation.ReadingTranslationUnit
import com.bradania.zotero.translation.TranslationChecks
import com.bradania.zotero.translation.TranslationInlineMath
import com.bradania.zotero.translation.TranslationMathFidelity
import com.bradania.zotero.translation.TranslationTargetLanguage

import java.util.concurrent.CancellationException

/**
 * Translates one unit of text: masks formulas for the model, slices the input to fit the context,
 * asks once more when the answer loops or invents markup, and restores the math afterwards.
 */
class TranslationUnitRun(private val engine: Engine) {

    /** The model calls a run needs. */
    interface Engine {
        /**
         * Streams generated text through onPiece and returns an Output whose text, stop reason,
         * first-token time and token count the run and the speed check read. isCancelled is passed
         * through so generation can stop midway.
         */
        fun translate(
            text: String,
            target: TranslationTargetLanguage,
            glossary: String? = null,
            addendum: String? = null,
            isCancelled: () -> Boolean = { false },
            onPiece: (String) -> Unit = {},
        ): LlamaTranslator.Output

        /**
         * Used to size the input, so TranslationSelectionText.pieces can decide how many slices it
         * needs.
         */
        fun tokenCount(text: String): Int
    }

    /**
     * What to translate: the source [text], its [maskedText] with the formulas that [masks] stand for,
     * the target, and whether a plain pass may follow a failed masked one.
     */
    class Request(
        val text: String,
        val maskedText: String = text,
        val masks: List<String> = emptyList(),
        val target: TranslationTargetLanguage,
        val glossary: String? = null,
        val unmaskedFallback: Boolean = true,
        /**
         * Whether one more attempt is allowed when the first answer loops or invents markup.
         */
        val asksAgain: Boolean = true,
    ) {
        /**
         * Masked means at least one formula was replaced by a marker.
         */
        val isMasked: Boolean get() = masks.isNotEmpty()

        companion object {
            // A marker is one or two decimal digits inside ⟦ ⟧.
            private val MARKER = Regex("""⟦(\p{Nd}{1,2})⟧""")

            // Keeps the defaults, so a unit may fall back to a plain pass and may be asked again.
            fun of(unit: ReadingTranslationUnit, target: TranslationTargetLanguage, glossary: String?): Request =
                Request(unit.text, unit.maskedText, unit.mathMasks.map { it.text }, target, glossary)

            /**
             * A finished fragment that may carry ⟦n⟧ markers. Markers numbered 1..n in canonical form
             * stay live markers; any others are renumbered in order, with their original text as masks.
             * Without markers, or with more than twenty, the text is translated plainly.
             */
            fun received(sourceText: String, target: TranslationTargetLanguage, glossary: String?): Request {
                // All markers in source order; their positions drive the renumbering below.
                val found = MARKER.findAll(sourceText).toList()
                // With no markers, or more than twenty, the text is sent as is and with no masks.
                if (found.isEmpty() || found.size > 20) {
                    return Request(text = sourceText, target = target, glossary = glossary, unmaskedFallback = false)
                }
                // Numbers as written; one that does not parse becomes -1.
                val numbers = found.map { it.groupValues[1].toIntOrNull() ?: -1 }
                // Canonical means the numbers form exactly 1..n, in any order, and each marker is
                // written as marker(n) writes it. A number that does not parse becomes -1, which
                // always fails this test.
                val canonical = numbers.sorted() == (1..numbers.size).toList() && found.all { it.value == it.marker() }
                // Canonical markers are already in the form the model input uses, so the text
                // itself serves as the masked text.
                return if (canonical) {
                    // In the canonical case each mask is the marker text itself, so restoring it
                    // gives back the same ⟦n⟧.
                    val masks = (1..found.size).map(TranslationInlineMath::marker)
                    Request(
                        text = sourceText,
                        maskedText = sourceText,
                        masks = masks,
                        target = target,
                        glossary = glossary,
                        unmaskedFallback = false,
                    )
                } else {
                    // For example, "⟦7⟧ and ⟦3⟧" becomes marker(1) and marker(2) in source order,
                    // with masks "⟦7⟧" and "⟦3⟧", so restoring gives back the original markers.
                    val out = StringBuilder(sourceText)
                    // Replace from the end so earlier ranges stay valid.
                    found.reversed().forEachIndexed { reversedIndex, match ->
                        out.replace(match.range.first, match.range.last + 1, TranslationInlineMath.marker(found.size - reversedIndex))
                    }
                    Request(
                        text = sourceText,
                        maskedText = out.toString(),
                        masks = found.map { it.value },
                        target = target,
                        glossary = glossary,
                        unmaskedFallback = false,
                    )
                }
            }

            // The marker text marker(n) would write for this match's number, used in the canonical
            // test.
            private fun MatchResult.marker(): String = TranslationInlineMath.marker(groupValues[1].toIntOrNull() ?: -1)
        }
    }

    /** Why a second attempt was made. */
    enum class AskedAgain { LOOP, PLAIN_MATH }

    /**
     * Besides the text, records how the run went: stop reason, slice count, retries, engine calls
     * and the first-token time.
     */
    data class Result(
        /** The translation; empty when nothing survived. */
        val text: String,
        val stoppedBy: LlamaTranslator.StopReason? = null,
        /** The gate that vetoed the result — see [TranslationChecks.rejection]. */
        val rejection: TranslationChecks.Rejection? = null,
        /** True when the answer's formulas came back through the model's own markers. */
        val restoredMarkers: Boolean = false,
        /** True when a marked pass came back without all its markers. */
        val lostMarker: Boolean = false,
        val pieces: Int = 1,
        val askedAgain: AskedAgain? = null,
        val generations: Int = 0,
        val firstTokenSeconds: Double? = null,
    ) {
        /**
         * A usable translation needs text and no veto; an empty text never counts.
         */
        val isTranslation: Boolean get() = text.isNotEmpty() && rejection == null
    }

    /**
     * Throws CancellationException when cancelled between slices instead of returning a Result.
     */
    fun run(
        request: Request,
        isCancelled: () -> Boolean = { false },
        onText: (String) -> Unit = {},
    ): Result {
        // Counters shared by translateOnce and the attempt loop; they add up across both attempts.
        var generations = 0
        var firstToken: Double? = null
        var pieces = 1
        var lostMarker = false
        // Glue between translated slices, chosen by the target's script.
        val joiner = TranslationSelectionText.joiner(request.target.script)

        fun putBackIfIntroduced(doIntroduce: Boolean, request: Request, result: String): String {
            return if (doIntroduce)
                request.masks.foldIndexed(result) { index, totalResult, mask ->
                    totalResult.replace(standIn(index), mask)
                }
            else result
        }

        // --- One complete pass: slice the input, translate each piece, glue the results together. ---
        fun translateOnce(
            input: TranslationSelectionText.Chunk,
            sourceText: String,
            plainMath: Boolean,
            sentenceAddendum: String?,
            doIntroduce: Boolean,
        ): Pass {
            // Slicing depends on the token count of the masked text, since that is what the model
            // reads.
            val slices = TranslationSelectionText.pieces(input, engine.tokenCount(input.maskedText))
            // Keeps the largest slice count seen over every pass, masked and plain, across both
            // attempts.
            pieces = maxOf(pieces, slices.size)
            // The same addendum goes with every slice of this pass.
            val addendum = TranslationRetry.addendum(
                sentenceAddendum,
                sourceText,
                plainMath,
            )
            // Text of all slices accepted so far, joined.
            var result = ""
            for (piece in slices) {
                if (isCancelled()) throw CancellationException("translation cancelled")
                // Later pieces are glued onto the earlier result with the script's joiner, so the
                // text streamed to onText covers the whole selection and not just the current
                // piece.
                val prefix = if (result.isEmpty()) "" else result + joiner
                // Streamed text of the current slice only; the prefix carries the earlier slices.
                var renderedPiece = ""
                // Counts every engine call, each slice of each pass included.
                generations += 1
                val output = engine.translate(
                    piece.maskedText,
                    request.target,
                    request.glossary,
                    addendum,
                    isCancelled,
                ) { deltaText ->
                    renderedPiece += deltaText
                    val visible = if (piece.masks.isEmpty()) renderedPiece
                    else TranslationInlineMath.restore(renderedPiece, piece.masks).text
                    onText(putBackIfIntroduced(doIntroduce, request, prefix + visible))
                }
                // Only the first generation's time to first token is kept, even when later pieces
                // or attempts run.
                if (firstToken == null) firstToken = output.firstTokenSeconds
                // restoreTracking also reports how many masks were missing from the answer.
                val restored = TranslationInlineMath.trimmed(
                    TranslationInlineMath.restoreTracking(output.text, piece.masks),
                )
                // A piece counts only when every mask came back and the text is not empty;
                // otherwise the pass ends with no text and keeps what was produced so far as the
                // partial.
                if (restored.missing == 0 && restored.text.isNotEmpty()) {
                    result = prefix + restored.text
                    // A stop reason on any piece ends the pass early, and the text joined so far
                    // becomes both the result and the partial.
                    if (output.stoppedBy != null) {
                        return Pass(result, output.stoppedBy, result)
                    }
                    // Moves on to the next slice.
                    continue
                }
                // A null text tells the caller this pass failed.
                return Pass(text = null, partial = prefix + restored.text)
            }
            // Every slice succeeded with no stop reason.
            return Pass(result, null, result)
        }

        // Masks holding markers of their own cannot go to the model as they are.
        val masksCarryMarkup = request.masks.any { mask -> TranslationInlineMath.carriesMarkers(mask) }
        val selectionHasStandIn = request.text.any { char -> char in STAND_IN_FIRST..STAND_IN_LAST }
        // When true, every pass and every streamed or final text goes through putBackIfIntroduced.
        val doIntroduce = masksCarryMarkup && !selectionHasStandIn
        val maskedInput = TranslationModelInput.prepare(
            request.maskedText,
            if (doIntroduce) request.masks.indices.map { index -> standIn(index) } else request.masks,
        )
        // A request without masks may always fall back to the plain pass, whatever
        // unmaskedFallback says.
        val canFallBack = request.unmaskedFallback || !request.masks.isNotEmpty()
        // Attempts 1 and 2.
        val attempts = 1.rangeTo(2)
        // plainMath and sentenceAddendum start unset and are only changed by the first attempt's
        // checks, ahead of the second attempt.
        var plainMath = false
        var sentenceAddendum: String? = null
        var result = ""
        var stoppedBy: LlamaTranslator.StopReason? = null
        var restoredMarkers = false
        var askedAgain: AskedAgain? = null
        // The text the math check looks at: the masked text, or the raw text once the plain pass
        // ran.
        var fallbackSource = request.maskedText
        var partial: String? = null
        // At most two attempts. The second runs only when the first answer loops or invents
        // markup, and it carries an addendum or the plain-math flag.
        for (attempt in attempts) {
            // Each attempt starts clean, so the second attempt's outcome fully replaces the
            // first's.
            result = ""
            var resultToReturn = ""
            stoppedBy = null
            var stoppedByToReturn: LlamaTranslator.StopReason? = null
            restoredMarkers = false
            var restoredMarkersToReturn = false
            partial = null
            // A request with no masks skips straight to the plain pass.
            if (maskedInput.isMasked) {
                // The chunk keeps maskedInput's masks, so restoring works per slice.
                val input = TranslationSelectionText.Chunk.masked(maskedInput.text, maskedInput.masks)
                val pass = translateOnce(
                    input,
                    request.maskedText,
                    plainMath,
                    sentenceAddendum,
                    doIntroduce,
                )
                // A masked pass that loses a marker sets lostMarker, and the flag stays set even
                // if a later attempt succeeds.
                if (pass.text != null) {
                    // A successful masked pass means the formulas came back through markers, hence
                    // restoredMarkers.
                    resultToReturn = pass.text
                    stoppedByToReturn = pass.stopped
                    restoredMarkersToReturn = true
                } else {
                    lostMarker = true
                    // Kept so a request that may not fall back still has some text to return.
                    partial = pass.partial
                }
            }
            result = resultToReturn
            stoppedBy = stoppedByToReturn
            restoredMarkers = restoredMarkersToReturn
            // Reset on each attempt so the check for math in the source below looks at the input
            // that actually produced the result.
            fallbackSource = request.maskedText
            // The plain pass runs only when the masked pass gave nothing, or when there was no
            // masked pass.
            if (result.isEmpty() && canFallBack) {
                fallbackSource = request.text
                // The raw source, with no masks to restore.
                val input = TranslationSelectionText.Chunk.plain(TranslationModelInput.plain(request.text))
                val pass = translateOnce(
                    input,
                    request.text,
                    plainMath,
                    sentenceAddendum,
                    doIntroduce,
                )
                resultToReturn = pass.text ?: ""
                // A stop reason counts only with text, so a failed plain pass reports none.
                stoppedByToReturn = if (pass.text != null) pass.stopped else null
                result = resultToReturn
                stoppedBy = stoppedByToReturn
            }
            // Stops after the second attempt, when asking again is disabled, or once cancelled, so
            // the retry checks run only after the first attempt.
            if (attempt > 1 || !request.asksAgain || isCancelled()) break
            val candidate = TranslationText.trimmed(putBackIfIntroduced(doIntroduce, request, result))
            // A repetition found against the source marks the answer as looping.
            if (TranslationChecks.repetition(candidate, request.text) != null) {
                // The second attempt gets the first step of the retry ladder as a sentence
                // addendum.
                sentenceAddendum = TranslationRetry.addendum(TranslationRetry.LADDER[0])
                askedAgain = AskedAgain.LOOP
            } else {
                // A source that carries math, or an answer with no invented markup, is accepted.
                // Only invented markup on a math-free source leads to the plain-math retry.
                if (TranslationMathFidelity.carriesMath(fallbackSource) ||
                    !TranslationChecks.carriesInventedMarkup(request.text, candidate)
                ) break
                // The second attempt asks for math as plain text.
                plainMath = true
                askedAgain = AskedAgain.PLAIN_MATH
            }
        }
        // When no plain pass was allowed, falls back to the partial text from the failed masked
        // pass instead of returning nothing.
        if (result.isEmpty() && !canFallBack) result = partial.orEmpty()
        val finalText = TranslationText.trimmed(putBackIfIntroduced(doIntroduce, request, result))
        // Rejection is checked only for non-empty text; an empty text already fails isTranslation.
        return Result(
            text = finalText,
            stoppedBy = stoppedBy,
            rejection = if (finalText.isEmpty()) null else TranslationChecks.rejection(request.text, finalText),
            restoredMarkers = restoredMarkers,
            lostMarker = lostMarker,
            pieces = pieces,
            askedAgain = askedAgain,
            generations = generations,
            firstTokenSeconds = firstToken,
        )
    }

    /**
     * Outcome of one translateOnce call: the joined text or null, the stop reason, and the partial
     * text kept when it fails.
     */
    private class Pass(val text: String?, val stopped: LlamaTranslator.StopReason? = null, val partial: String? = null)

    private companion object {
        /**
         * Noncharacter code points that stand in for masks carrying markers of their own, so the model
         * input never holds those masks directly.
         */
        const val STAND_IN_FIRST = '\uFDD0'
        /**
         * Both ends lie in Unicode's U+FDD0 to U+FDEF noncharacter block.
         */
        const val STAND_IN_LAST = '\uFDEF'
        /**
         * Maps mask index 0 to U+FDD0, 1 to U+FDD1 and so on; the range holds 32 code points, so
         * index 31 is the last that stays inside it and a larger index leaves the noncharacter
         * block.
         */
        fun standIn(index: Int): String = (STAND_IN_FIRST + index).toString()
    }
}

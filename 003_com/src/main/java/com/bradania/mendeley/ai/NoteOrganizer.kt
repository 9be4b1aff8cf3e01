/*
 * Sorts a researcher's notes into model-named topics through a text generator. Each note becomes
 * one numbered prompt line, and the lines are split into batches by token and character budget.
 * Each batch proposes topics, and a separate merge call unifies them when there is more than one
 * batch. The deduplicated list is capped at MAXIMUM_TOPICS, then notes are classified against it
 * in smaller batches. The parsed "N: T" pairs are assembled into groups plus unplaced notes.
 * Cancellation is checked before each model call, and progress is reported after each call.
 */
package com.bradania.mendeley.ai

import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object NoteOrganizer {
    /**
     * Applied after case-insensitive deduplication of the unified topics, so later topics past the
     * tenth are dropped.
     */
    const val MAXIMUM_TOPICS: Int = 10

    /**
     * Character budget of one proposal batch, counting each line plus its joining newline.
     */
    const val BATCH_CHARS: Int = 5_000

    /**
     * Assignment batches are cut from each proposal batch, so a 50-line proposal batch yields
     * batches of 24, 24 and 2.
     */
    const val ASSIGNMENT_BATCH: Int = 24

    /**
     * Clip limits below are counted in code points, not UTF-16 chars.
     */
    const val NOTE_CHARS: Int = 280

    const val QUOTE_CHARS: Int = 100

    const val TITLE_CHARS: Int = 40

    /**
     * Below this count organize returns every note unplaced without any model call or progress
     * report.
     */
    const val MINIMUM_NOTES: Int = 3

    /** How far along organizing is: a finished call out of the calls made for the whole set. */
    data class Progress(
        val step: Int,
        val total: Int,
    )

    /**
     * T0 passes parseAssignments because only numbers above the topic count are rejected, and
     * assemble then leaves such a note unplaced.
     */
    val ASSIGNMENT_INSTRUCTIONS: String =
        """
        You sort a researcher's reading notes into given topics. You never rewrite the notes.
        Output one line per note, in the order given, exactly as: N<number>: T<number>
        Choose the topic the note is mainly about. If no topic fits, write: N<number>: T0
        Output nothing else.
        """.trimIndent()

    /**
     * Groups [notes] under at most [MAXIMUM_TOPICS] topics named in [language].
     *
     * Checks for cancellation before every model call. [progress] reports step 0 first and then
     * once after every model call.
     */
    suspend fun organize(
        notes: List<OwnNote>,
        language: String,
        generator: TextGenerator,
        progress: (Progress) -> Unit = {},
    ): NoteOrganization {
        // No topics are made here, and the model ID is still recorded.
        if (notes.size < MINIMUM_NOTES) return NoteOrganization(emptyList(), notes, generator.modelID)

        // Prompt numbers are 1-based while indices into lines and notes are 0-based; assign
        // converts between them.
        val lines = notes.mapIndexed { index, note -> line(note, number = index + 1) }
        // A budget of 1400 tokens per proposal batch.
        val proposalBatches = batches(lines, budget = 1400)
        val assignmentBatches = proposalBatches.flatMap { it.chunked(ASSIGNMENT_BATCH) }
        // For example, 3 proposal batches, one merge call and 5 assignment batches give a total of
        // 9; a single proposal batch adds no merge step.
        val total = proposalBatches.size + (if (proposalBatches.size > 1) 1 else 0) + assignmentBatches.size
        var step = 0
        fun advance() {
            step += 1
            progress(Progress(step, total))
        }
        progress(Progress(0, total))

        // Each batch proposes its own candidate topics.
        val proposed =
            proposalBatches.map { indices ->
                currentCoroutineContext().ensureActive()
                val chunk = indices.joinToString("\n") { lines[it] }
                // With several batches each asks for 3 to 5 topics, since the merge call narrows
                // them to 4 to 8 afterwards.
                val range = if (proposalBatches.size > 1) "3 to 5" else topicRange(indices.size)
                val answer =
                    generator.complete(
                        system = topicInstructions(language, range),
                        user = "Notes:\n$chunk",
                    )
                // Progress advances only after the answer is parsed.
                parseTopics(answer).also { advance() }
            }

        val unified =
            when {
                // A single batch needs no merge call.
                proposed.size == 1 -> proposed[0]
                proposed.size > 1 -> {
                    currentCoroutineContext().ensureActive()
                    // Candidates from different batches may repeat; the merge prompt asks the
                    // model to join them.
                    val candidates = proposed.flatten().joinToString("\n") { "- $it" }
                    val merged =
                        generator.complete(
                            system = mergeInstructions(language),
                            user = "Topics:\n$candidates",
                        )
                    // An empty merge falls back to the batches' own topics, deduplicated.
                    parseTopics(merged).ifEmpty { uniqueTopics(proposed.flatten()) }.also { advance() }
                }
                else -> emptyList()
            }
        // Deduplicated again because the merged answer may still repeat topics in different letter
        // case.
        val topics = uniqueTopics(unified).take(MAXIMUM_TOPICS)
        // No parsable topic from any call leaves nothing to assign, so the run fails.
        if (topics.isEmpty()) throw TextGenerationException(TextGenerationException.Reason.FAILED)
        // Topic numbers start at 1 to match the 1..size range that assemble accepts.
        val topicList = topics.mapIndexed { i, topic -> "T${i + 1}: $topic" }.joinToString("\n")

        // Notes are assigned to the topics in batches of at most ASSIGNMENT_BATCH.
        val assigned = HashMap<Int, Int>()
        assignmentBatches.forEach { indices ->
            currentCoroutineContext().ensureActive()
            // Batches hold disjoint indices, so adding each result never overwrites another
            // batch's notes.
            assigned += assign(indices, lines, topicList, topics.size, generator)
            // Advances once per assignment batch, even when assign splits that batch into several
            // calls.
            advance()
        }

        return assemble(notes, topics, assigned, generator.modelID)
    }

    // Classify one batch. A batch too long for the model's context is split in half and each
    // half retried.
    private suspend fun assign(
        indices: List<Int>,
        lines: List<String>,
        topicList: String,
        count: Int,
        generator: TextGenerator,
    ): Map<Int, Int> {
        val chunk = indices.joinToString("\n") { lines[it] }
        return try {
            val answer =
                generator.complete(ASSIGNMENT_INSTRUCTIONS, user = "Topics:\n$topicList\n\nNotes:\n$chunk")
            // Keeps only numbers belonging to this batch. For example, indices [24, 25] give {25,
            // 26}, and "N25: T3" becomes key 24 mapped to 3.
            val returned = indices.map { it + 1 }.toSet()
            parseAssignments(answer, topics = count).filterKeys { it in returned }.mapKeys { it.key - 1 }
        } catch (error: TextGenerationException) {
            // Only an over-long prompt with at least two notes is split; any other failure, or a
            // single note, propagates.
            if (error.reason != TextGenerationException.Reason.PROMPT_TOO_LONG || indices.size <= 1) throw error
            // Halving recurses until the prompt fits or one note is left, for example 24 notes go
            // to 12 and 12, then 6 and 6.
            val half = indices.size / 2
            val first = assign(indices.subList(0, half), lines, topicList, count, generator)
            val second = assign(indices.subList(half, indices.size), lines, topicList, count, generator)
            // The halves hold disjoint keys, so the order of the sum does not change the result.
            second + first
        }
    }

    fun assemble(
        notes: List<OwnNote>,
        topics: List<String>,
        assigned: Map<Int, Int>,
        modelID: String,
    ): NoteOrganization {
        // Bucket i holds the notes assigned to topic i + 1.
        val buckets = List(topics.size) { mutableListOf<OwnNote>() }
        val unplaced = mutableListOf<OwnNote>()
        notes.forEachIndexed { index, note ->
            val topic = assigned[index]
            // A missing assignment, T0, or any out-of-range number sends the note to unplaced;
            // null fails the range check, so the !! is reached only with a value.
            if (topic in 1..topics.size) buckets[topic!! - 1].add(note) else unplaced.add(note)
        }

        // Topics that received no notes are dropped, and the remaining groups keep the topic
        // order.
        val groups =
            topics.zip(buckets)
                .filter { (_, members) -> members.isNotEmpty() }
                .map { (title, members) -> NoteGroup(title, members) }
        return NoteOrganization(groups, unplaced, modelID)
    }

    /**
     * For example, 5 notes ask for "2 to 3", 12 notes ask for "3 to 6", and 20 or more ask for "4
     * to 8".
     */
    fun topicRange(notes: Int): String =
        when {
            notes < 8 -> "2 to 3"
            notes < 20 -> "3 to 6"
            else -> "4 to 8"
        }

    fun topicInstructions(
        language: String,
        range: String,
    ): String =
        """
        You help a researcher see the main topics in their own reading notes.
        Read all the notes, then name the $range topics that together cover them. A good topic gathers several notes that discuss the same concept, theory, phenomenon or method.
        Rules:
        - One topic per line, as: - <topic>
        - Each topic is 2 to 8 words in $language, using the researcher's own terms.
        - Topics must not overlap; prefer fewer, broader topics over one topic per note.
        - Output only the list.
        """.trimIndent()

    fun mergeInstructions(language: String): String =
        """
        These topic lists were made from parts of one researcher's reading notes.
        Merge them into 4 to 8 topics that do not overlap: join topics that name the same concept, keep the researcher's own terms.
        Rules:
        - One topic per line, as: - <topic>
        - Each topic is 2 to 8 words in $language.
        - Output only the list.
        """.trimIndent()

    /**
     * One prompt line per note: its number, the clipped paper title and page, the clipped note
     * and, when there is one, the clipped highlighted quote.
     */
    fun line(
        note: OwnNote,
        number: Int,
    ): String {
        // A title that is empty after whitespace folding is shown as "?".
        val source = clip(note.paperTitle, limit = TITLE_CHARS).ifEmpty { "?" }
        // The page is printed one higher than stored, so a stored 0 appears as p. 1.
        val text = StringBuilder("N$number [$source, p. ${note.page + 1}] ${clip(note.note, limit = NOTE_CHARS)}")
        note.quote?.let { quote ->
            val clipped = clip(quote, limit = QUOTE_CHARS)
            // A quote that folds to nothing, such as whitespace only, is left out.
            if (clipped.isNotEmpty()) text.append(" (highlighted: \"$clipped\")")
        }
        return text.toString()
    }

    fun clip(
        text: String,
        limit: Int,
    ): String {
        val folded = foldWhitespace(text)
        // Over the limit, the result keeps limit code points plus the ellipsis, and a surrogate
        // pair is never cut.
        if (folded.codePointCount(0, folded.length) <= limit) return folded
        return folded.substring(0, folded.offsetByCodePoints(0, limit)) + "…"
    }

    internal fun foldWhitespace(text: String): String {
        val out = StringBuilder(text.length)
        var pendingSpace = false
        text.forEach { ch ->
            if (ch.isWhitespace()) {
                // Whitespace before any text sets no pending space, and a trailing run is never
                // flushed, so "  a \n b  " becomes "a b".
                pendingSpace = out.isNotEmpty()
            } else {
                if (pendingSpace) out.append(' ')
                pendingSpace = false
                out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Greedy split into index batches, closing a batch before a line would push it past the token
     * budget or the character budget.
     */
    fun batches(
        lines: List<String>,
        budget: Int,
    ): List<List<Int>> {
        val batches = mutableListOf<List<Int>>()
        var current = mutableListOf<Int>()
        var tokens = 0
        var chars = 0
        lines.forEachIndexed { index, line ->
            val cost = PromptBudget.tokens(line) + 1
            // The isNotEmpty check lets a single oversized line still form its own batch instead
            // of an empty one.
            if (current.isNotEmpty() && (tokens + cost > budget || chars + line.length + 1 > BATCH_CHARS)) {
                batches.add(current)
                current = mutableListOf()
                tokens = 0
                chars = 0
            }
            current.add(index)
            tokens += cost
            chars += line.length + 1
        }
        // Flushes the last open batch; empty input yields no batches.
        if (current.isNotEmpty()) batches.add(current)
        return batches
    }

    /**
     * Strips one leading bullet, a number such as "1.", "2)" or "3、", or a "T1:" label with an
     * ASCII or full-width colon.
     */
    private val TOPIC_PREFIX = Regex("""^\s*(?:[-*•・]|\d+[.)、]|T\d+\s*[:：])\s*""")

    // Asterisks and quotation marks a model may wrap a topic in.
    private const val TOPIC_TRIM = "*\"“”「」"

    /**
     * Lines that are empty after trimming, or longer than 80 code points, are discarded as
     * non-topics.
     */
    fun parseTopics(answer: String): List<String> {
        val topics =
            answer.lines().mapNotNull { line ->
                line.replaceFirst(TOPIC_PREFIX, "").trim { it.isWhitespace() || it in TOPIC_TRIM }
                    .takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 80 }
            }
        return uniqueTopics(topics)
    }

    fun uniqueTopics(topics: List<String>): List<String> {
        val seen = HashSet<String>()
        // Case-insensitive deduplication that keeps the first spelling and the original order.
        return topics.filter { seen.add(it.lowercase()) }
    }

    /**
     * Tolerates spaces around the parts and a full-width colon, for example "N 3 ： T 2".
     */
    private val ASSIGNMENT = Regex("""N\s*(\d+)\s*[:：]\s*T\s*(\d+)""")

    fun parseAssignments(
        answer: String,
        topics: Int,
    ): Map<Int, Int> {
        val result = LinkedHashMap<Int, Int>()
        ASSIGNMENT.findAll(answer).forEach { match ->
            val note = match.groupValues[1].toIntOrNull() ?: return@forEach
            val topic = match.groupValues[2].toIntOrNull() ?: return@forEach
            // The first answer for a note wins.
            if (note in result || topic > topics) return@forEach
            result[note] = topic
        }
        return result
    }

    /**
     * Samples at most the first 200 notes, and falls back when no dominant language is found.
     */
    fun labelLanguage(
        notes: List<OwnNote>,
        fallback: String,
    ): String = NoteLanguage.dominant(notes.take(200).joinToString("\n") { it.note }, fallback) ?: fallback

    /** The English name of a recognised language tag, or null when there is none. */
    fun englishName(code: String): String? =
        when (code) {
            "zh", "zh-CN", "zh-SG", "zh-Hans" -> "Simplified Chinese"
            "zh-TW", "zh-HK", "zh-MO", "zh-Hant" -> "Traditional Chinese"
            else -> Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH).takeIf { it.isNotEmpty() && it != code }
        }

    /** The English name of [locale]'s language, or English when it has none. */
    fun englishName(locale: Locale): String {
        // Chinese is named by script, or by region when the script is missing, because the display
        // language alone does not separate Simplified from Traditional.
        if (locale.language == "zh") {
            if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) return "Traditional Chinese"
            return "Simplified Chinese"
        }
        // A locale with no display language, such as the root locale, yields English.
        return locale.getDisplayLanguage(Locale.ENGLISH).ifEmpty { "English" }
    }
}

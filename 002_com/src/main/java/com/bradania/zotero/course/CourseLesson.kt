/*
 * Decodes a paper's lesson from JSON and converts its card into a PaperCard. decode checks the
 * schema, then reads the reading-order notes, card, review questions and abbreviations in turn. It
 * skips any malformed entry instead of failing, and the private text helper trims strings and
 * drops blank ones throughout. paperCard only reads the decoded card map: it numbers one passage
 * per present field and changes each 1-based page to a 0-based one.
 */
package com.bradania.zotero.course

import com.bradania.zotero.ai.PaperCard
import com.bradania.mendeley.ai.PaperCardField
import com.bradania.mendeley.ai.PaperCardPassage
import com.bradania.mendeley.ai.PaperCardSentence
import org.json.JSONObject

/**
 * One paper's lesson: per-step notes, a card with quoted evidence, review questions
 * and abbreviations. Evidence is given as `quote`+`page` pairs.
 */
data class CourseLesson(
    val schema: Int,
    val paperId: String,
    val locale: String,
    val placeholder: Boolean,
    /** What the paper is, in plain words. */
    val about: String?,
    /** The per-step notes, at most one per step. */
    val notes: Map<CourseStep, String>,
    /** The card, keyed by field; fields without a usable quote and page are absent. */
    val card: Map<PaperCardField, CardItem>,
    val review: List<ReviewItem>,
    val abbreviations: List<Abbreviation>,
) {
    fun note(step: CourseStep): String? = notes[step]

    /**
     * The lesson's card as a full [PaperCard]: each card sentence becomes one grounded
     * sentence citing its own passage. Returns null when the card has no fields.
     */
    fun paperCard(): PaperCard? {
        val passages = mutableListOf<PaperCardPassage>()
        val fields = mutableMapOf<PaperCardField, List<PaperCardSentence>>()
        // Iterating the enum entries, not the map, makes passage numbers follow field declaration
        // order regardless of map insertion order.
        for (field in PaperCardField.entries) {
            val item = card[field] ?: continue
            // Numbers are 1-based and dense over present fields; with only two fields present they
            // get 1 and 2, even if other fields come between them.
            val number = passages.size + 1
            // Card pages are 1-based (decode drops pages at or below 0), so page 3 becomes index
            // 2; the coercion keeps a directly built item with page 0 from going negative.
            passages += PaperCardPassage(number, (item.page - 1).coerceAtLeast(0), item.quote, null)
            // decode stores an empty sentence when none was given, so the quote is shown as the
            // sentence instead.
            val sentence = item.sentence.ifEmpty { item.quote }
            fields[field] = listOf(PaperCardSentence(text = sentence, passages = listOf(number)))
        }
        if (passages.isEmpty()) return null
        return PaperCard(fields, passages, 0, CARD_MODEL_ID)
    }

    /** One card field: its sentence and the quoted evidence with its page. */
    data class CardItem(
        val sentence: String,
        val quote: String,
        val page: Int,
    )

    data class ReviewItem(
        val question: String,
        val choices: List<String>,
        val answer: Int,
        val explanation: String?,
        val page: Int?,
    )

    data class Abbreviation(
        val short: String,
        val long: String,
        val page: Int?,
    )

    /**
     * For NOT_JSON the schema stays 0, so the message carries the reason and 0.
     */
    class DecodeException(
        val reason: Reason,
        val schema: Int = 0,
    ) : Exception("$reason $schema") {
        enum class Reason { NOT_JSON, UNSUPPORTED_SCHEMA }
    }

    companion object {
        const val SCHEMA = 1

        /** Model id recorded on a card built from a lesson. */
        const val CARD_MODEL_ID = "bradania.course.reviewed"

        /**
         * Decode a lesson file, defensively: invalid entries are skipped, and a schema
         * newer than [SCHEMA] is rejected.
         */
        fun decode(text: String, fileLocale: String = "en"): CourseLesson {
            // Any parse failure, including valid JSON whose top level is not an object, is
            // reported as NOT_JSON.
            val root = runCatching { JSONObject(text) }.getOrNull()
                ?: throw DecodeException(DecodeException.Reason.NOT_JSON)
            // A missing or non-numeric schema counts as 1, and optInt truncates a fraction, so 1.5
            // reads as 1. Only values above SCHEMA are rejected; 2 throws with schema 2.
            val schema = if (root.has("schema") && root.opt("schema") is Number) root.optInt("schema") else 1
            if (schema > SCHEMA) throw DecodeException(DecodeException.Reason.UNSUPPORTED_SCHEMA, schema)

            val notes = mutableMapOf<CourseStep, String>()
            val readingOrder = root.optJSONObject("readingOrder")
            if (readingOrder != null) {
                // A step is accepted only under the pass that lists it. The first entry with a
                // usable note wins, but an earlier entry whose note is blank does not block a
                // later one.
                for ((pass, steps) in CourseStep.byPass) {
                    val items = readingOrder.optJSONArray(pass) ?: continue
                    for (index in 0 until items.length()) {
                        val item = items.optJSONObject(index) ?: continue
                        // A missing step reads as an empty string, which is treated like any
                        // unknown step and skipped.
                        val step = CourseStep.fromWire(item.optString("step")) ?: continue
                        if (step !in steps || step in notes) continue
                        text(item.opt("note"))?.let { notes[step] = it }
                    }
                }
            }

            val card = mutableMapOf<PaperCardField, CardItem>()
            val cardJson = root.optJSONObject("card")
            if (cardJson != null) {
                for (field in PaperCardField.entries) {
                    val item = cardJson.optJSONObject(field.key) ?: continue
                    val quote = text(item.opt("quote")) ?: continue
                    // The page must be a JSON number; a string "3" drops the field and 2.7
                    // truncates to 2.
                    val page = (item.opt("page") as? Number)?.toInt() ?: continue
                    if (page <= 0) continue
                    card[field] = CardItem(
                        sentence = text(item.opt("sentence")) ?: "",
                        quote = quote,
                        page = page,
                    )
                }
            }

            val review = mutableListOf<ReviewItem>()
            val reviewJson = root.optJSONArray("review")
            if (reviewJson != null) {
                for (index in 0 until reviewJson.length()) {
                    val item = reviewJson.optJSONObject(index) ?: continue
                    val question = text(item.opt("question")) ?: continue
                    val choicesJson = item.optJSONArray("choices") ?: continue
                    // Non-string and blank choices are removed before counting, so answer indexes
                    // the filtered list: ["A", " ", "B"] becomes [A, B], and answer 1 means B.
                    val choices = (0 until choicesJson.length()).mapNotNull { text(choicesJson.opt(it)) }
                    if (choices.size < 2) continue
                    val answer = (item.opt("answer") as? Number)?.toInt() ?: continue
                    if (answer !in choices.indices) continue
                    review += ReviewItem(
                        question = question,
                        choices = choices,
                        answer = answer,
                        explanation = text(item.opt("explanation")),
                        page = (item.opt("page") as? Number)?.toInt()?.takeIf { it > 0 },
                    )
                }
            }

            val abbreviations = mutableListOf<Abbreviation>()
            val abbreviationsJson = root.optJSONArray("abbreviations")
            if (abbreviationsJson != null) {
                for (index in 0 until abbreviationsJson.length()) {
                    val item = abbreviationsJson.optJSONObject(index) ?: continue
                    val short = text(item.opt("short")) ?: continue
                    val long = text(item.opt("long")) ?: continue
                    // The page is optional here: a missing or non-positive page becomes null and
                    // the entry is still kept.
                    abbreviations += Abbreviation(short, long, (item.opt("page") as? Number)?.toInt()?.takeIf { it > 0 })
                }
            }

            return CourseLesson(
                schema = schema,
                paperId = root.optString("paperId"),
                locale = text(root.opt("locale")) ?: fileLocale,
                placeholder = root.optBoolean("placeholder", false),
                about = text(root.opt("about")),
                notes = notes,
                card = card,
                review = review,
                abbreviations = abbreviations,
            )
        }

        /** Non-blank trimmed string, or null. */
        private fun text(value: Any?): String? {
            // Numbers, booleans and JSON null are not strings, so they yield null rather than
            // their text.
            val string = value as? String ?: return null
            return string.trim().takeIf { it.isNotEmpty() }
        }
    }
}

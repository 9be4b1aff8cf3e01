package com.bradania.zotero.reading.guide

import com.bradania.mendeley.ai.PaperCardField
import com.bradania.zotero.annotations.HighlightFamily
import com.bradania.mendeley.export.SectionExtractor
import com.bradania.zotero.translation.TranslationSourceLanguage
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * A guided first close reading of a paper.
 *
 * Three passes over one document, each found passage saved as a highlight in its
 * field's colour. The model is pure: no Android, no I/O.
 */
object ReadingGuide {

    /** Where the walk stands. Ordered, so "what comes next" is `next`, not a switch. */
    enum class Step(val wire: String, val pass: Int) {
        TITLE("title", 1),
        ABSTRACT("abstract", 1),
        FIGURES("figures", 1),
        CONCLUSION("conclusion", 1),
        SUMMARY("summary", 1),
        FIGURE_LINKS("figureLinks", 2),
        FIVE_ITEMS("fiveItems", 2),
        METHODS("methods", 3),
        DONE("done", 3),
        ;

        /**
         * The next step is taken from declaration order, so reordering the entries changes the
         * walk; DONE yields null.
         */
        val next: Step? get() = entries.getOrNull(ordinal + 1)

        companion object {
            fun fromWire(wire: String?): Step? = entries.firstOrNull { it.wire == wire }
            /** The first step of a pass, or the very first step when the pass has none. */
            fun first(ofPass: Int): Step = entries.firstOrNull { it.pass == ofPass && it != DONE } ?: TITLE
        }
    }

    /** How solid a "found" mark is. */
    enum class CheckLevel(val wire: String) {
        PARAGRAPH("paragraph"),
        SECTION("section"),
        UNCHECKED("unchecked");

        companion object {
            fun fromWire(wire: String?): CheckLevel? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** How a self-formulated answer was given. */
    enum class OwnWordsMode(val wire: String) {
        TEXT("text"),
        HANDWRITING("handwriting");

        companion object {
            fun fromWire(wire: String?): OwnWordsMode? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** A marked item, and, for a content item, the own-words answer on top of it. */
    data class Item(
        val ownWords: String? = null,
        val ownWordsMode: OwnWordsMode? = null,
        val ownWordsAt: Instant? = null,
        val comparedAt: Instant? = null,
    ) {
        /**
         * An answer counts by its mode, not its text: handwriting has a mode but no ownWords.
         */
        val hasOwnWords: Boolean get() = ownWordsMode != null

        fun toJson(): JSONObject = JSONObject().apply {
            ownWords?.let { put("ownWords", it) }
            ownWordsMode?.let { put("ownWordsMode", it.wire) }
            ownWordsAt?.let { put("ownWordsAt", GuideJson.date(it)) }
            comparedAt?.let { put("comparedAt", GuideJson.date(it)) }
        }

        companion object {
            /** What cannot be read is left empty. */
            fun fromJson(json: JSONObject): Item = Item(
                ownWords = GuideJson.string(json, "ownWords"),
                ownWordsMode = OwnWordsMode.fromWire(GuideJson.string(json, "ownWordsMode")),
                ownWordsAt = GuideJson.date(json, "ownWordsAt"),
                comparedAt = GuideJson.date(json, "comparedAt"),
            )
        }
    }

    /** A finding, kept beyond the highlight itself. */
    data class Found(val annotationID: String, val level: CheckLevel, val at: Instant) {

        fun toJson(): JSONObject = JSONObject()
            .put("annotationID", annotationID)
            .put("level", level.wire)
            .put("at", GuideJson.date(at))

        companion object {
            fun fromJson(json: JSONObject): Found? {
                val id = GuideJson.string(json, "annotationID") ?: return null
                val level = CheckLevel.fromWire(GuideJson.string(json, "level")) ?: return null
                // A found mark without a date still counts.
                val at = GuideJson.date(json, "at") ?: DISTANT_PAST
                return Found(id, level, at)
            }
        }
    }

    /** A walk in progress, its end note included. Schema-versioned JSON. */
    data class State(
        val schema: Int = 1,
        val step: Step = Step.TITLE,
        val figureIndex: Int = 0,
        val completedPasses: List<Int> = emptyList(),
        val found: Map<String, Found> = emptyMap(),
        val items: Map<String, Item> = emptyMap(),
        val summary: String? = null,
        val summaryAt: Instant? = null,
        val startedAt: Instant? = null,
        val offeredAt: Instant? = null,
        val closedAt: Instant? = null,
        val readAt: Instant? = null,
        val updatedAt: Instant = DISTANT_PAST,
        val title: String? = null,
        val figureLabel: String? = null,
        /**
         * Fields this build does not know, kept as raw JSON so a newer build's data
         * survives this one rewriting the note.
         */
        val extras: Map<String, String> = emptyMap(),
    ) {
        val isStarted: Boolean get() = startedAt != null
        val pass: Int get() = step.pass
        val isRead: Boolean get() = readAt != null

        fun isFound(field: PaperCardField): Boolean = found.containsKey(field.key)
        val foundCount: Int get() = PaperCardField.entries.count(::isFound)
        val nextUnfound: PaperCardField? get() = PaperCardField.entries.firstOrNull { !isFound(it) }

        fun item(field: PaperCardField): Item? = items[field.key]

        /** Access to a field this build does not know, parsed back from its JSON text. */
        fun extra(key: String): Any? {
            val text = extras[key] ?: return null
            // The text is wrapped as the value of a one-key object so that any JSON value,
            // including a bare string, number or array, can be parsed back. Unparseable text reads
            // as null.
            return runCatching { JSONObject("""{"v":$text}""").get("v") }.getOrNull()
        }

        /** `null` removes the field. */
        fun withExtra(key: String, value: Any?): State = copy(
            extras = if (value == null) extras - key
            else extras + (key to GuideJson.text(value)),
        )

        fun toJson(): JSONObject = JSONObject().apply {
            put("schema", schema)
            put("step", step.wire)
            put("figureIndex", figureIndex)
            put("completedPasses", JSONArray(completedPasses))
            // Sorted keys give the same JSON for the same state, so unchanged notes serialise
            // identically.
            put("found", JSONObject().also { obj ->
                for ((key, value) in found.toSortedMap()) obj.put(key, value.toJson())
            })
            // items is written only when non-empty, while found is always written, even as an
            // empty object.
            if (items.isNotEmpty()) {
                put("items", JSONObject().also { obj ->
                    for ((key, value) in items.toSortedMap()) obj.put(key, value.toJson())
                })
            }
            summary?.let { put("summary", it) }
            summaryAt?.let { put("summaryAt", GuideJson.date(it)) }
            startedAt?.let { put("startedAt", GuideJson.date(it)) }
            offeredAt?.let { put("offeredAt", GuideJson.date(it)) }
            closedAt?.let { put("closedAt", GuideJson.date(it)) }
            readAt?.let { put("readAt", GuideJson.date(it)) }
            put("updatedAt", GuideJson.date(updatedAt))
            title?.let { put("title", it) }
            figureLabel?.let { put("figureLabel", it) }
            // After the known fields, so a field this build does not know wins over any
            // same-named one it just wrote.
            for ((key, text) in extras.toSortedMap()) {
                runCatching { put(key, JSONObject("""{"v":$text}""").get("v")) }
            }
        }

        companion object {
            /** Fields [fromJson] reads itself, so everything else can be kept as it was. */
            private val OWN_KEYS = setOf(
                "schema", "step", "figureIndex", "completedPasses", "found", "items",
                "summary", "summaryAt", "startedAt", "offeredAt", "closedAt", "readAt",
                "updatedAt", "title", "figureLabel",
            )

            /** What stays readable is taken; the rest falls back to the start. */
            fun fromJson(json: JSONObject): State {
                val found = buildMap {
                    val obj = json.optJSONObject("found") ?: return@buildMap
                    for (key in obj.keys()) {
                        val item = obj.optJSONObject(key) ?: continue
                        // A finding without an ID or with an unknown level is dropped, and the
                        // rest of the map is still read.
                        put(key, Found.fromJson(item) ?: continue)
                    }
                }
                val items = buildMap {
                    val obj = json.optJSONObject("items") ?: return@buildMap
                    for (key in obj.keys()) {
                        val item = obj.optJSONObject(key) ?: continue
                        put(key, Item.fromJson(item))
                    }
                }
                val passes = json.optJSONArray("completedPasses")?.let { array ->
                    (0 until array.length()).mapNotNull { (array.opt(it) as? Number)?.toInt() }
                } ?: emptyList()
                // Everything this build does not know survives, as it was found.
                val extras = buildMap {
                    for (key in json.keys()) {
                        // Known keys and JSON nulls are skipped, so a null written by another
                        // build is not carried forward as an extra.
                        if (key in OWN_KEYS || json.isNull(key)) continue
                        put(key, GuideJson.text(json[key]))
                    }
                }
                return State(
                    schema = json.optInt("schema", 1),
                    step = GuideJson.string(json, "step")?.let(Step::fromWire) ?: Step.TITLE,
                    figureIndex = json.optInt("figureIndex", 0),
                    completedPasses = passes,
                    found = found,
                    items = items,
                    summary = GuideJson.string(json, "summary"),
                    summaryAt = GuideJson.date(json, "summaryAt"),
                    startedAt = GuideJson.date(json, "startedAt"),
                    offeredAt = GuideJson.date(json, "offeredAt"),
                    closedAt = GuideJson.date(json, "closedAt"),
                    readAt = GuideJson.date(json, "readAt"),
                    updatedAt = GuideJson.date(json, "updatedAt") ?: DISTANT_PAST,
                    title = GuideJson.string(json, "title"),
                    figureLabel = GuideJson.string(json, "figureLabel"),
                    extras = extras,
                )
            }
        }
    }

    /** Something that happened during a change. */
    sealed interface Event {
        data object Started : Event
        data class PassCompleted(val pass: Int) : Event
        data class FoundItem(val field: PaperCardField, val level: CheckLevel) : Event
        data object Read : Event
    }

    data class Change(val state: State, val events: List<Event>)

    // ===== Starting =====

    /**
     * Start the walk, reopening a closed one. Idempotent: the start mark is written
     * once.
     */
    fun start(state: State, now: Instant): Change {
        val touched = state.copy(closedAt = null, updatedAt = now)
        /**
         * A second start keeps the original startedAt but still clears closedAt and bumps
         * updatedAt.
         */
        if (touched.startedAt != null) return Change(touched, emptyList())
        return Change(touched.copy(startedAt = now), listOf(Event.Started))
    }

    // ===== Navigation =====

    /**
     * One step forward, through every figure.
     *
     * The figure index only moves for the figure-link step; everywhere else advancing
     * simply leaves it alone.
     *
     * @param figureCount how many figures the paper has; 0 skips the figure-link step.
     */
    fun advance(state: State, figureCount: Int, now: Instant): Change {
        // Advancing an unstarted or closed walk starts or reopens it first, so Started can be
        // reported in the same change.
        val started = start(state, now)
        var current = started.state.copy(updatedAt = now)
        val events = started.events.toMutableList()

        // The figure walk stays on FIGURE_LINKS until the index reaches figureCount - 1. Example:
        // with 3 figures, indices 0, 1, 2 are shown, and the third advance leaves the step.
        if (current.step == Step.FIGURE_LINKS && current.figureIndex + 1 < figureCount) {
            // Still walking the figures. The step stays.
            return Change(current.copy(figureIndex = current.figureIndex + 1), events)
        }

        // DONE has no next step, so advancing past the end only refreshes updatedAt and reports
        // any start events.
        val next = current.step.next ?: return Change(current, events)
        // Without figures the figure-link step is skipped rather than answered empty.
        val landing = if (next == Step.FIGURE_LINKS && figureCount == 0) next.next ?: next else next

        // Crossing into another pass, or reaching DONE inside pass 3, completes the pass being
        // left. Example: advancing from SUMMARY (pass 1) to FIGURE_LINKS (pass 2) records pass 1;
        // advancing from METHODS to DONE records pass 3.
        if (landing.pass != current.step.pass || landing == Step.DONE) {
            val done = complete(current.step.pass, current)
            current = done.state
            events += done.events
        }
        current = current.copy(step = landing)
        // Entering the figure walk puts the first figure in front, not whatever index
        // an earlier pass left behind.
        if (landing == Step.FIGURE_LINKS) current = current.copy(figureIndex = 0)
        return Change(current, events)
    }

    /** Jump to the first step of a pass, clamped to passes 1 to 3. */
    fun go(toPass: Int, state: State, now: Instant): Change {
        val started = start(state, now)
        return Change(
            started.state.copy(
                step = Step.first(toPass.coerceIn(1, 3)),
                figureIndex = 0,
                updatedAt = now,
            ),
            started.events,
        )
    }

    private fun complete(pass: Int, state: State): Change {
        // Completing a pass twice yields no second PassCompleted event; the list stays sorted and
        // free of duplicates.
        if (state.completedPasses.contains(pass)) return Change(state, emptyList())
        return Change(
            state.copy(completedPasses = (state.completedPasses + pass).sorted()),
            listOf(Event.PassCompleted(pass)),
        )
    }

    // ===== The end note =====

    fun setSummary(text: String, state: State, now: Instant): State {
        val cleaned = text.trim()
        return state.copy(
            summary = cleaned.takeIf { it.isNotEmpty() }?.take(SUMMARY_LIMIT),
            summaryAt = cleaned.takeIf { it.isNotEmpty() }?.let { now },
            updatedAt = now,
        )
    }

    // ===== Found =====

    /**
     * Record a finding. Marking the last unfound field completes the read.
     *
     * Re-marking an item replaces the record.
     */
    fun recordFound(
        field: PaperCardField,
        annotationID: String,
        level: CheckLevel,
        state: State,
        now: Instant,
    ): Change {
        val started = start(state, now)
        val updated = started.state.copy(
            found = started.state.found + (field.key to Found(annotationID, level, now)),
            updatedAt = now,
        )
        val events = started.events.toMutableList<Event>()
        events += Event.FoundItem(field, level)

        var result = updated
        // Read is set once, only while readAt is null; later re-marks, or forgetting and
        // re-finding a field, never fire Read again.
        if (result.readAt == null && result.foundCount == PaperCardField.entries.size) {
            result = result.copy(readAt = now)
            events += Event.Read
        }
        return Change(result, events)
    }

    /** Keep only findings whose highlight still exists; null when nothing changed. */
    fun forgetMissing(state: State, liveAnnotationIDs: Set<String>, now: Instant): State? {
        // Removing findings does not clear readAt; a read guide stays read even if its highlights
        // are deleted.
        val kept = state.found.filterValues { it.annotationID in liveAnnotationIDs }
        // Filtering only removes entries, so an equal size means nothing was dropped, and callers
        // can skip a write on null.
        if (kept.size == state.found.size) return null
        return state.copy(found = kept, updatedAt = now)
    }

    // ===== Own words =====

    /** Own words on an item, trimmed and capped; null for blank text. */
    fun setOwnWords(text: String, field: PaperCardField, state: State, now: Instant): State? {
        val cleaned = text.trim()
        // Blank text leaves the state untouched and returns null, so an earlier answer is never
        // erased this way.
        if (cleaned.isEmpty()) return null
        val item = state.item(field) ?: Item()
        val updated = item.copy(
            ownWords = cleaned.take(OWN_WORDS_LIMIT),
            ownWordsMode = OwnWordsMode.TEXT,
            ownWordsAt = now,
        )
        return state.copy(items = state.items + (field.key to updated), updatedAt = now)
    }

    /** Own words given as handwriting. */
    fun chooseHandwriting(field: PaperCardField, state: State, now: Instant): State {
        val item = state.item(field) ?: Item()
        // Any earlier typed text is kept alongside the handwriting mode.
        val updated = item.copy(ownWordsMode = OwnWordsMode.HANDWRITING, ownWordsAt = now)
        return state.copy(items = state.items + (field.key to updated), updatedAt = now)
    }

    /** Mark the comparison as done; null when it already was. */
    fun markCompared(field: PaperCardField, state: State, now: Instant): State? {
        val item = state.item(field) ?: Item()
        // The first comparison time is kept; a repeat returns null, so callers can skip a write.
        if (item.comparedAt != null) return null
        return state.copy(
            items = state.items + (field.key to item.copy(comparedAt = now)),
            updatedAt = now,
        )
    }

    // ===== Paragraph roles in the reader =====

    /**
     * Whether the reader shows paragraph roles: only while a started, unread guide
     * is in pass 1 or 2.
     */
    fun showsParagraphRoles(state: State?, stripShown: Boolean, turnedOff: Boolean): Boolean {
        // Passes 1 and 2 only: METHODS and DONE are in pass 3, so roles disappear there.
        if (turnedOff || !stripShown || state == null || !state.isStarted || state.isRead) return false
        return state.step.pass <= 2
    }

    /** Whether a selection is offered for translation. */
    fun offersQuoteTranslation(
        selectionTranslationOffered: Boolean,
        target: String?,
        quoteLanguage: String,
    ): Boolean {
        // A null or empty target language means no translation is offered.
        if (!selectionTranslationOffered || target.isNullOrEmpty()) return false
        // A quote already in the target language has nothing to translate.
        return !TranslationSourceLanguage.sameLanguage(quoteLanguage, target)
    }

    enum class ParagraphRole(val wire: String) {
        BACKGROUND("background"),
        PURPOSE("purpose"),
        METHOD("method"),
        RESULT("result"),
        LIMITATION("limitation"),
        ;

        /** The field a paragraph with this role is checked against, if one is. */
        val field: PaperCardField?
            get() = when (this) {
                BACKGROUND -> null
                PURPOSE -> PaperCardField.QUESTION
                METHOD -> PaperCardField.METHOD
                RESULT -> PaperCardField.FINDINGS
                LIMITATION -> PaperCardField.LIMITATIONS
            }

        /**
         * The highlight colour for this role, read from the card field the role
         * points at; background paragraphs have their own.
         */
        val rgb: Triple<Int, Int, Int>
            get() {
                // Background has no card field, so it has no family to borrow a colour from.
                val target = this.field ?: return BACKGROUND_RGB
                return rgb(color(target))
            }

        companion object {
            /** Grey-blue, for background paragraphs. */
            val BACKGROUND_RGB = Triple(144, 164, 174)

            fun of(canon: SectionExtractor.Canon): ParagraphRole? = when (canon) {
                SectionExtractor.Canon.INTRODUCTION, SectionExtractor.Canon.RELATED -> BACKGROUND
                SectionExtractor.Canon.ABSTRACT -> PURPOSE
                SectionExtractor.Canon.METHODS -> METHOD
                SectionExtractor.Canon.RESULTS, SectionExtractor.Canon.DISCUSSION, SectionExtractor.Canon.CONCLUSION -> RESULT
                SectionExtractor.Canon.LIMITATIONS, SectionExtractor.Canon.FUTURE -> LIMITATION
                // These sections get no role, so their paragraphs are shown without one.
                SectionExtractor.Canon.ACKNOWLEDGMENTS, SectionExtractor.Canon.REFERENCES, SectionExtractor.Canon.APPENDIX -> null
            }
        }
    }

    /** Shown on open. Offered once; gone once the guide is running or closed. */
    fun offersOnOpen(state: State?): Boolean =
        state == null || (state.offeredAt == null && state.startedAt == null && state.closedAt == null)

    fun showsOnOpen(state: State?): Boolean = state != null && state.isStarted && state.closedAt == null

    // ===== Role tags =====
    //
    // A guide highlight is linked to its item by a role tag on the highlight.

    const val ROLE_TAG_PREFIX = "bradania.role."

    fun roleTag(field: PaperCardField): String = ROLE_TAG_PREFIX + field.key

    /** The role a tag names, or null when it is some other tag. */
    fun role(ofTag: String): PaperCardField? {
        // Tags are matched by prefix, then exact key; an unknown key after the prefix is treated
        // as no role.
        if (!ofTag.startsWith(ROLE_TAG_PREFIX)) return null
        val key = ofTag.removePrefix(ROLE_TAG_PREFIX)
        return PaperCardField.entries.firstOrNull { it.key == key }
    }

    /** Roles found among a highlight's tags, ordered as the fields are. */
    fun roles(tags: List<String>?): List<PaperCardField> {
        // toSet collapses duplicate role tags, and the filter returns roles in field order
        // whatever the tag order was.
        val found = (tags ?: emptyList()).mapNotNull(::role).toSet()
        return PaperCardField.entries.filter { it in found }
    }

    /**
     * The tag list a guide highlight carries: other tags kept, any role tag replaced
     * by the one for [field].
     */
    fun tagging(tags: List<String>?, field: PaperCardField): List<String> {
        // Every role tag is removed before adding, so a highlight carries exactly one role tag
        // afterwards.
        val kept = (tags ?: emptyList()).filterNot { role(it) != null }
        return kept + roleTag(field)
    }

    // ===== Colours =====

    /** Each field its colour, always the same one, wherever the guide shows it. */
    fun color(field: PaperCardField): com.bradania.zotero.annotations.HighlightFamily = when (field) {
        PaperCardField.QUESTION -> com.bradania.zotero.annotations.HighlightFamily.BLUE
        PaperCardField.METHOD -> com.bradania.zotero.annotations.HighlightFamily.GREEN
        PaperCardField.DATA -> com.bradania.zotero.annotations.HighlightFamily.ORANGE
        PaperCardField.FINDINGS -> com.bradania.zotero.annotations.HighlightFamily.YELLOW
        PaperCardField.LIMITATIONS -> com.bradania.zotero.annotations.HighlightFamily.PURPLE
    }

    fun rgb(family: com.bradania.zotero.annotations.HighlightFamily): Triple<Int, Int, Int> = family.triple

    /**
     * The earliest representable year-1 instant stands in for a missing date and sorts before any
     * real one.
     */
    val DISTANT_PAST: Instant = Instant.parse("0001-01-01T00:00:00Z")

    const val SUMMARY_LIMIT = 280
    const val OWN_WORDS_LIMIT = 200
}

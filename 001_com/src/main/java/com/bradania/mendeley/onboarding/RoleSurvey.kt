package com.bradania.mendeley.onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.mendeley.billing.FirstPaperReadOffer
import com.bradania.mendeley.family.FamilyNotices
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.observability.Milestones
import com.bradania.mendeley.observability.Observability
import com.bradania.mendeley.observability.profileRole
import com.bradania.zotero.ui.singletonStateOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max

/**
 * A one-time question about the reader's kind of work, followed by a same-day welcome that points at
 * a couple of tips. The question is offered once sharing is allowed and a paper has been opened, never
 * on the install day and never on a day another start card has held the margin. Every answer — the role
 * itself, or that it was skipped or dismissed — is stored once and sent once.
 */
object RoleSurvey {

    @Volatile private var store: SharedPreferences? = null
    var answer by singletonStateOf<Answer?>(null)
        private set
    var shownOn by singletonStateOf<LocalDate?>(null)
        private set
    /** The calendar day the role was given. */
    var answeredOn by singletonStateOf<LocalDate?>(null)
        private set
    var thanksClosed by singletonStateOf(false)
        private set
    /** The day another start card last held the margin, so the offer knows it waited — see [Rule.phase]. */
    var waitedOn by singletonStateOf<LocalDate?>(null)
        private set

    /** Initialises from the survey's prefs file. */
    fun init(context: Context) {
        useStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }

    /** Reloads the stored state from [prefs]; `null` detaches the store (the pre-[init] state). */
    internal fun useStore(prefs: SharedPreferences?) {
        store = prefs
        // Unknown or missing words map to null, which reads as unasked.
        answer = Answer.of(prefs?.getString(Keys.ANSWER, null))
        // Unparseable dates read as null rather than throwing, via parseDay.
        shownOn = parseDay(prefs?.getString(Keys.SHOWN_ON, null))
        answeredOn = parseDay(prefs?.getString(Keys.ANSWERED_ON, null))
        thanksClosed = prefs?.getBoolean(Keys.THANKS_CLOSED, false) ?: false
        waitedOn = parseDay(prefs?.getString(Keys.WAITED_ON, null))
    }

    /** Where the durable answer lives. */
    object Keys {
        /** The stored answer: a role's wire value, or `skipped`/`dismissed`. */
        const val ANSWER = "bradania.profile.role"
        /** Date (local) the question was first shown. */
        const val SHOWN_ON = "bradania.profile.role.shownOn"
        /** Date (local) the role itself was given, so its welcome is shown only on that day. */
        const val ANSWERED_ON = "bradania.profile.role.answeredOn"
        /** Whether the welcome has been closed. */
        const val THANKS_CLOSED = "bradania.profile.role.thanksClosed"
        /** The day another start card last held the margin over this one — see [waitedOn]. */
        const val WAITED_ON = "bradania.profile.role.waitedOn"

        /**
         * Lists every stored key together.
         */
        val ALL = listOf(ANSWER, SHOWN_ON, ANSWERED_ON, THANKS_CLOSED, WAITED_ON)
    }

    const val PREFS = "role-survey"

    /** The roles a reader can pick. */
    enum class Role(val wire: String) {
        UNDERGRAD("undergrad"),
        GRADUATE("graduate"),
        RESEARCHER("researcher"),
        CLINICAL("clinical"),
        OTHER("other");

        /** The i18n key for the option's title — `profile.role.<wire>`, e.g. `profile.role.undergrad`. */
        val titleKey: String get() = "profile.role.$wire"

        companion object {
            /**
             * Matches on the stored wire value; null or an unknown word yields null.
             */
            fun of(wire: String?): Role? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** What the local store remembers. Skipping and dismissing are answers too, held apart from a role. */
    sealed interface Answer {
        /** The persisted value. */
        val word: String

        data class Given(val role: Role) : Answer {
            override val word get() = role.wire
        }

        /** Tapped "later". */
        data object Skipped : Answer { override val word get() = "skipped" }
        /** Tapped "no thanks". */
        data object Dismissed : Answer { override val word get() = "dismissed" }

        companion object {
            /**
             * Role wire values and the words skipped and dismissed must stay distinct, or a stored
             * answer would reload as the wrong kind.
             */
            fun of(word: String?): Answer? = when (word) {
                "skipped" -> Skipped
                "dismissed" -> Dismissed
                else -> Role.of(word)?.let(::Given)
            }
        }
    }

    /** What the home open should show. */
    sealed interface Phase {
        /** The one question: which kind of work the shelf is for, or skipped / declined. */
        data object Ask : Phase

        /** The welcome, for the day the role was given — closed for good once closed. */
        data class Thanks(val role: Role) : Phase
    }

    /** A tip a role points at: [slug] names the help page, [anchor] the section on it. */
    enum class Tip(val wire: String, val slug: String, val anchor: String) {
        READING_MODE("readingMode", "reading-mode", "open"),
        TRANSLATION("translation", "translation", "start"),
        COPY_AND_CITE("copyAndCite", "copy-and-cite", "citation-key-format"),
        FIGURE_PANEL("figurePanel", "figure-panel", "open"),
        ACROSS_PAPERS("acrossPapers", "search", "across-papers"),
        RESEARCH_THEMES("researchThemes", "research-themes", "open"),
        EXPORT("export", "export", "export"),
    }

    /** The tips [role] points at, in display order, narrowed to those whose slug [shows] accepts. */
    fun tips(role: Role, shows: (String) -> Boolean = { true }): List<Tip> = when (role) {
        // UNDERGRAD and GRADUATE share the same two tips. The filter after this keeps this order,
        // so with shows rejecting translation, UNDERGRAD gets only READING_MODE.
        Role.UNDERGRAD, Role.GRADUATE -> listOf(Tip.READING_MODE, Tip.TRANSLATION)
        Role.RESEARCHER -> listOf(Tip.COPY_AND_CITE, Tip.EXPORT)
        Role.CLINICAL -> listOf(Tip.FIGURE_PANEL, Tip.ACROSS_PAPERS)
        Role.OTHER -> listOf(Tip.RESEARCH_THEMES, Tip.EXPORT)
    }.filter { shows(it.slug) }

    /**
     * The decision, as a pure function of what is known — the whole policy, kept testable next to the
     * other start rules.
     */
    object Rule {
        /** What the phase is judged against. */
        data class Facts(
            val sharingAllowed: Boolean,
            val papersOpened: Int,
            val installedOn: LocalDate?,
            /** The stored answer, or `null` while unasked. */
            val answer: Answer?,
            val shownOn: LocalDate?,
            val answeredOn: LocalDate?,
            val thanksClosed: Boolean,
            val anotherCardUp: Boolean,
            /** Days another start card held the margin over this one. */
            val anotherCardDays: Set<LocalDate>,
            val today: LocalDate,
        )

        /**
         * What to offer, if anything: the welcome on the day a role was given, otherwise the question once
         * sharing is allowed, a paper has been opened, the install day has passed and no other start card
         * has held today.
         */
        fun phase(facts: Facts): Phase? {
            /**
             * Another start card showing wins outright, even over a welcome due today; the welcome
             * can still appear on a later open that same day.
             */
            if (facts.anotherCardUp) return null
            /**
             * An answer ends the question for good, so the sharing, paper and install checks below
             * only ever gate asking, never the welcome.
             */
            facts.answer?.let { answer ->
                // Once answered, only a role given today with its welcome still open shows anything.
                if (answer is Answer.Given && !facts.thanksClosed && facts.answeredOn == facts.today) {
                    return Phase.Thanks(answer.role)
                }
                return null
            }
            if (!facts.sharingAllowed) return null
            // A question shown today stays up for the day; one shown on an earlier day is not asked again.
            facts.shownOn?.let { return if (it == facts.today) Phase.Ask else null }
            if (facts.papersOpened < 1) return null
            // Not on the install day (or a later-dated install).
            facts.installedOn?.let { if (it >= facts.today) return null }
            /**
             * anotherCardDays joins the days the other offers were last shown with waitedOn, so
             * any one of them falling on today defers the question.
             */
            if (facts.today in facts.anotherCardDays) return null
            return Phase.Ask
        }

        /** Whether the question was shown today. */
        fun holdsToday(shownOn: LocalDate?, today: LocalDate): Boolean = shownOn == today
    }

    /** Today's calendar day — injected through [now] and [zone] so the spans are testable. */
    val today: LocalDate get() = day(now(), zone())

    /**
     * For example, an instant a few minutes after midnight UTC falls on the previous date in a
     * zone behind UTC, so day boundaries follow zone().
     */
    internal fun day(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /**
     * Any parse failure, including a malformed date string, yields null rather than an exception.
     */
    internal fun parseDay(text: String?): LocalDate? =
        runCatching { text?.let(LocalDate::parse) }.getOrNull()

    fun facts(
        anotherCardUp: Boolean,
        sharingAllowed: Boolean,
        papersOpened: Int,
        installedAt: Long?,
        otherShownAt: List<Long?> = emptyList(),
    ): Rule.Facts {
        val zone = zone()
        return Rule.Facts(
            sharingAllowed = sharingAllowed,
            papersOpened = papersOpened,
            installedOn = installedAt?.let { day(it, zone) },
            answer = answer,
            shownOn = shownOn,
            answeredOn = answeredOn,
            thanksClosed = thanksClosed,
            anotherCardUp = anotherCardUp,
            anotherCardDays = buildSet {
                // Each timestamp is turned into a day in the same zone as today; comparing raw
                // millis would miss same-day matches.
                otherShownAt.filterNotNull().mapTo(this) { day(it, zone) }
                // waitedOn is added alongside those days so a deferral recorded here still counts
                // after the other offers' timestamps move on.
                waitedOn?.let(::add)
            },
            today = today,
        )
    }

    /** Papers opened: the larger of the analytics counter and the checklist's count of papers. */
    fun papersOpened(): Int {
        val analytics = Analytics.Retention.storage?.long("bradania.analytics.papersOpened") ?: 0L
        // The counter is clamped before toInt so a stored value above Int.MAX_VALUE does not wrap
        // negative; a missing storage counts as 0.
        return max(analytics.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), FirstStepsChecklist.progress.papers.size)
    }

    /**
     * The phase for this home open, or `null` before [init]; [anotherCardUp] is whether another start
     * card is showing.
     */
    fun phase(anotherCardUp: Boolean): Phase? {
        // Before init every field keeps its null default, which Rule.phase would read as unasked
        // and could turn into Ask.
        if (store == null) return null
        return Rule.phase(
            facts(
                anotherCardUp = anotherCardUp,
                sharingAllowed = Observability.isSharingAllowed,
                papersOpened = papersOpened(),
                installedAt = Milestones.installedAtMillis(),
                otherShownAt = listOf(FamilyNotices.lastShownAt(), FirstPaperReadOffer.shownAt()),
            ),
        )
    }

    /**
     * Nothing left to ask and nothing left to say: a skip or dismissal, a role whose welcome is closed or
     * not from today, or a question shown on an earlier day.
     */
    val isOver: Boolean get() = when (val given = answer) {
        // Unanswered and never shown is not over; unanswered but shown on an earlier day is over,
        // matching Rule.phase's one-day hold.
        null -> shownOn != null && shownOn != today
        is Answer.Given -> thanksClosed || answeredOn != today
        else -> true
    }

    /** Whether the question was shown today. */
    val holdsToday: Boolean get() = Rule.holdsToday(shownOn, today)

    /** Records the day the question was first shown; inert once it has been shown or answered. */
    fun noteShown() {
        val prefs = store ?: return
        // The first shown day is kept; calling again on a later day must not move it, or the
        // question would be offered again.
        if (shownOn != null || answer != null) return
        // today is read once so the stored value and the in-memory field cannot straddle midnight.
        val today = today
        prefs.edit { putString(Keys.SHOWN_ON, today.toString()) }
        shownOn = today
    }

    /**
     * Records that another start card held the margin today, so [Rule.phase] waits for another day.
     * Inert once the question was shown or answered, or when today is already recorded.
     */
    fun noteAnotherCardUp() {
        val prefs = store ?: return
        val today = today
        // Recording stops once the question was shown or answered, and a day already stored is not
        // rewritten.
        if (answer != null || shownOn != null || waitedOn == today) return
        prefs.edit { putString(Keys.WAITED_ON, today.toString()) }
        waitedOn = today
    }

    /** Sends and keeps the answer; a second answer is ignored. */
    fun answer(role: Role) {
        // The answered day is written only when record accepted the answer, so a second tap cannot
        // move the welcome to another day.
        if (!record(Answer.Given(role))) return
        val today = today
        // ANSWER and ANSWERED_ON go in separate edits; if only the first lands, answeredOn reloads
        // as null and the welcome is never shown.
        store?.edit { putString(Keys.ANSWERED_ON, today.toString()) }
        answeredOn = today
    }

    /** Tapped "later". */
    fun skip() { record(Answer.Skipped) }

    /** Tapped "no thanks". */
    fun dismiss() { record(Answer.Dismissed) }

    /** Closes the welcome for good. */
    fun closeThanks() {
        val prefs = store ?: return
        // Repeat closes skip the write.
        if (thanksClosed) return
        prefs.edit { putBoolean(Keys.THANKS_CLOSED, true) }
        thanksClosed = true
    }

    /**
     * Returns false with no store or an existing answer, so each answer is stored and sent at most
     * once per install.
     */
    private fun record(given: Answer): Boolean {
        val prefs = store ?: return false
        if (answer != null) return false
        // The answer is persisted and held in memory before send runs, so a throwing send does not
        // leave it unrecorded.
        prefs.edit { putString(Keys.ANSWER, given.word) }
        answer = given
        send(given)
        return true
    }

    /** Emits the answer. Replaceable so tests observe the call without the SDK. */
    @Volatile internal var send: (Answer) -> Unit = { Analytics.profileRole(it) }

    /** Date source — injectable so the day boundary is testable without waiting one out. */
    @Volatile internal var now: () -> Long = { System.currentTimeMillis() }

    /** Day boundary — injectable for the same reason. */
    @Volatile internal var zone: () -> ZoneId = { ZoneId.systemDefault() }
}

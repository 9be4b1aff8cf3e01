package com.bradania.mendeley.similar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * UI state for theme suggestions, as plain logic. The host supplies availability,
 * matching and dismissals through [Seams].
 */
class ThemeSuggestionsModel<P>(
    private val seams: Seams<P>
) {
    interface Seams<P> {
        suspend fun availability(): ThemeSuggestions.Availability
        suspend fun find(notes: List<ThemeSuggestions.Note>, dismissed: Set<String>): List<Found<P>>
        fun dismissed(): Set<String>
        fun dismiss(id: String)
    }

    /** The card's surface, which depends on more than availability. */
    sealed interface Shown {
        data object Empty : Shown
        data object Passages : Shown
        data object Offer : Shown
        data class Rebuilding(val done: Int, val total: Int) : Shown
        data object Locked : Shown
        data object LowMemory : Shown
    }

    data class Found<P>(val suggestion: ThemeSuggestions.Suggestion, val paper: P)

    var availability: ThemeSuggestions.Availability? by mutableStateOf(null)
        private set
    var suggestions: List<Found<P>> by mutableStateOf(emptyList())
        private set
    var added: Set<String> by mutableStateOf(emptySet())
        private set
    var addFailed: Boolean by mutableStateOf(false)
        private set
    var indexing: Boolean by mutableStateOf(false)
        private set

    // Offers, locks and progress only show once there are at least three notes.
    fun shown(noteCount: Int, unlocked: Boolean = true, enoughMemory: Boolean = true): Shown =
        when {
            !enoughMemory -> if (noteCount >= 3) Shown.LowMemory else Shown.Empty
            !unlocked -> if (noteCount >= 3) Shown.Locked else Shown.Empty
            else -> when (val current = availability) {
                // Ready ignores noteCount, so passages show with fewer than three notes as long as
                // matches exist.
                ThemeSuggestions.Availability.Ready ->
                    if (suggestions.isEmpty()) Shown.Empty else Shown.Passages
                ThemeSuggestions.Availability.NeedsModel ->
                    if (noteCount >= 3) Shown.Offer else Shown.Empty
                is ThemeSuggestions.Availability.Rebuilding ->
                    if (noteCount >= 3) Shown.Rebuilding(current.done, current.total) else Shown.Empty
                ThemeSuggestions.Availability.Unavailable -> Shown.Empty
                null -> Shown.Empty
            }
        }

    /**
     * Probes availability and, when ready, matches [notes] against the library,
     * skipping dismissed suggestions. Failures fall back to no suggestions.
     */
    suspend fun refresh(
        notes: List<ThemeSuggestions.Note>,
        debounce: Boolean = true,
        unlocked: Boolean = true,
        enoughMemory: Boolean = true
    ) {
    // Locked or low on memory: no engine probe and no match.
        if (!unlocked || !enoughMemory) {
            availability = null
            suggestions = emptyList()
            return
        }
    // Settle briefly before re-matching.
        if (debounce) delay(700)
        // Checked after the debounce, and it clears availability too, so shown() falls back to
        // Empty.
        if (notes.isEmpty()) {
            availability = null
            suggestions = emptyList()
            return
        }

        // Assigned before matching, so shown() already reflects the probe while find() is still
        // running.
        availability = try {
            seams.availability()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ThemeSuggestions.Availability.Unavailable
        }
        // Any state other than Ready clears the list, including Unavailable from a failed probe.
        if (availability != ThemeSuggestions.Availability.Ready) {
            suggestions = emptyList()
            return
        }

        suggestions = try {
            // Dismissals are read at match time, so ones made during the debounce delay are still
            // skipped.
            seams.find(notes, seams.dismissed())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }

    fun dismiss(id: String) {
        seams.dismiss(id)
        // Drops the match locally without re-matching; the next refresh excludes it through the
        // host's dismissed set.
        suggestions = suggestions.filterNot { it.suggestion.id == id }
    }

    /**
     * Writes [found] through [write]; marks it as added on success and flags the
     * failure otherwise.
     */
    suspend fun add(found: Found<P>, write: suspend (Found<P>) -> Boolean) {
        val ok = try {
            write(found)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        // Set on every attempt, so a later success clears an earlier failure flag.
        addFailed = !ok
        // Ids accumulate and are never removed here; adding the same id twice leaves the set
        // unchanged.
        if (ok) added = added + found.suggestion.id
    }

    /**
     * Runs one indexing [pass] unless one is already running, then re-runs the
     * match without the debounce. A failed pass still refreshes.
     */
    suspend fun indexNow(
        notes: List<ThemeSuggestions.Note>,
        pass: suspend () -> Unit
    ) {
        // A call made while a pass is running returns at once and does not refresh either.
        if (indexing) return
        indexing = true
        try {
            // Cancellation is rethrown so the caller's scope can stop; any other failure is
            // swallowed so the refresh below still runs.
            try { pass() } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        } finally {
            // Cleared in finally so a cancelled pass doesn't leave indexing true and block every
            // later call.
            indexing = false
        }
        refresh(notes, debounce = false)
    }

}

package com.bradania.zotero.reading.guide

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.bradania.zotero.ui.singletonStateOf

/**
 * App-wide reading-guide switches, kept in SharedPreferences once [install]
 * has handed them in.
 *
 * Before [install] every switch lives in memory only and starts at its
 * default `false`:
 *
 * - [roleMarksOff] is backed by observable Compose state; [load] pulls the
 *   saved value into it.
 * - [roleLegendSeen] and [aiPlacesShown] fall back to in-memory flags.
 */
object ReadingGuidePrefs {

    /** SharedPreferences key for [roleMarksOff]. */
    const val ROLE_MARKS_OFF_KEY = "bradania.readingGuide.roleMarksOff"

    /** SharedPreferences key for [roleLegendSeen]. */
    const val ROLE_LEGEND_SEEN_KEY = "bradania.readingGuide.roleLegendSeen"

    /**
     * Volatile so a preferences object installed on one thread is seen by getters on others.
     */
    @Volatile private var prefs: SharedPreferences? = null

    /** The observable Compose state behind [roleMarksOff]. */
    private val roleMarksOffStateHolder: MutableState<Boolean> = singletonStateOf(false)

    private fun getRoleMarksOffState(): Boolean = roleMarksOffStateHolder.value

    private fun setRoleMarksOffState(value: Boolean) { roleMarksOffStateHolder.value = value }

    /** In-memory fallback for [roleLegendSeen] before [install]. */
    private var legendSeenFallback: Boolean = false

    /** In-memory fallback for [aiPlacesShown] before [install]. */
    private var aiPlacesShownFallback: Boolean = false

    /** Hands in the app Preferences. */
    fun install(preferences: SharedPreferences) {
        // Install alone leaves roleMarksOff at its current in-memory value until load runs.
        prefs = preferences
    }

    /**
     * The "hide role marks" switch, as an observable Compose state.
     * `true` = the colored dots are hidden. Setting it updates the state and
     * writes the value to SharedPreferences when they are installed.
     */
    var roleMarksOff: Boolean
        get() = getRoleMarksOffState()
        set(value) {
            // The state is updated even without preferences, so the switch still works in memory
            // before install.
            setRoleMarksOffState(value)
            prefs?.edit { putBoolean(ROLE_MARKS_OFF_KEY, value) }
        }

    /**
     * Whether the role legend has been seen. Persisted once [install] ran,
     * otherwise kept in memory.
     */
    var roleLegendSeen: Boolean
        get() = prefs?.getBoolean(ROLE_LEGEND_SEEN_KEY, false) ?: legendSeenFallback
        set(value) {
            // The fallback is written even after install, so if reset clears preferences the last
            // value is not kept; reset also zeroes it.
            legendSeenFallback = value
            prefs?.edit { putBoolean(ROLE_LEGEND_SEEN_KEY, value) }
        }

    /**
     * Whether the AI places have been shown. Persisted once [install] ran,
     * otherwise kept in memory.
     */
    var aiPlacesShown: Boolean
        get() = prefs?.getBoolean("bradania.readingGuide.aiPlacesShown", false) ?: aiPlacesShownFallback
        set(value) {
            aiPlacesShownFallback = value
            prefs?.edit { putBoolean("bradania.readingGuide.aiPlacesShown", value) }
        }

    /**
     * Pull the stored switch into its observable Compose state. Without
     * installed preferences the state is set back to `false`.
     */
    fun load() {
        // Reads only roleMarksOff; the other two switches read preferences directly on every get,
        // so they need no load.
        setRoleMarksOffState(prefs?.getBoolean(ROLE_MARKS_OFF_KEY, false) ?: false)
    }

    /**
     * Forget the install and put every switch back to its default.
     */
    fun reset() {
        // Clearing prefs first means later setters stay in memory until install is called again.
        prefs = null
        setRoleMarksOffState(false)
        legendSeenFallback = false
        aiPlacesShownFallback = false
    }
}

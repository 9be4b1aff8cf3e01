package com.bradania.mendeley.family.latex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.family.Catalogue
import com.bradania.family.CitationMarks
import com.bradania.zotero.ui.singletonStateOf
import java.time.Instant

/**
 * Process-scoped, Compose-observable state for the LaTeX family: the published catalogue, the keys and highlights
 * derived from it, the scanned citation marks, and the session unlock flag.
 *
 * **Unlock starts locked.** [unlocked] begins as `false` on every process start and is only raised through its setter.
 */
internal object LaTeXFamilyState {
    var catalogue: Catalogue? by singletonStateOf<Catalogue?>(null)
        private set

    /** Paper key — citation key. */
    var keys: Map<LaTeXCatalogue.PaperKey, String> by singletonStateOf(emptyMap())
        private set

    /** Papers carrying at least one highlight. */
    var highlighted: Set<LaTeXCatalogue.PaperKey> by singletonStateOf(emptySet())
        private set

    /**
     * The scanned marks, tagged with the edition they were scanned under. `null` until a non-empty scan publishes; the
     * whole index is replaced wholesale each scan, never patched.
     */
    var marks: LaTeXMarks.Index? by singletonStateOf<LaTeXMarks.Index?>(null)
        private set

    /** Session unlock flag; `false` until set. */
    var unlocked: Boolean by singletonStateOf(false)

    /**
     * Publishes a freshly built [catalogue] and derives [keys] / [highlighted] from it.
     *
     * Publishing a new catalogue does **not** clear [unlocked].
     */
    fun publish(made: Catalogue?) {
        this.catalogue = made
        // associate keeps the last paper when two share a library and id, so a duplicate key maps
        // to the later citation key.
        this.keys = made
            ?.papers
            ?.associate { LaTeXCatalogue.PaperKey(it.library, it.id) to it.key }
            ?: emptyMap()
        // Built from the same catalogue as keys in the same call, so the two derived fields stay
        // consistent with catalogue.
        this.highlighted = made
            ?.papers
            ?.filter { it.highlights.isNotEmpty() }
            ?.mapTo(hashSetOf()) { LaTeXCatalogue.PaperKey(it.library, it.id) }
            ?: emptySet()
    }

    /**
     * Publishes a freshly scanned [marks] (under [edition]) as the new [marks], or clears it.
     *
     * Each scan replaces the prior snapshot wholesale — never merged. An **empty** index is published as `null`, so it
     * is indistinguishable from "no marks yet" downstream: [showsMarks] and [badge] need no emptiness check of their own.
     */
    fun publishMarks(marks: CitationMarks?, edition: String) {
        // An empty scan is stored as null rather than an empty index, so readers only ever test
        // for null; the edition tag travels with the index so consumers can tell which edition it
        // was scanned under.
        this.marks = marks
            ?.let { LaTeXMarks.Index(it, edition) }
            ?.takeIf { !it.isEmpty }
    }

    /** True when the session is unlocked and a (non-empty) [marks] index is published. */
    val showsMarks: Boolean
        get() = unlocked && marks != null

    /** Resolves the badge for a paper's projects, or `null` when locked or no marks are published. */
    fun badge(library: String, id: String): LaTeXMarks.Badge? {
        // Checked before marks so a locked session yields null even when an index is published.
        if (!unlocked) return null
        return marks?.let { LaTeXMarks.badge(it.projects(library, id)) }
    }

    /**
     * Whether the paper counts as read but not cited. `false` when locked or no marks are published; a non-positive
     * [lastOpenedMillis] is treated as never opened.
     */
    fun readNotCited(
        library: String,
        id: String,
        lastOpenedMillis: Long?,
        now: Instant = Instant.now(),
    ): Boolean {
        // Locked sessions report false before the index is consulted, so no mark-derived answer
        // leaks while locked.
        if (!unlocked) return false
        val index = marks ?: return false
        val key = LaTeXCatalogue.PaperKey(library = library, id = id)
        return LaTeXMarks.readNotCited(
            cited = index.isCited(library, id),
            hasHighlights = key in highlighted,
            lastOpened = lastOpenedMillis?.takeIf { it > 0 }?.let(Instant::ofEpochMilli),
            now = now,
        )
    }

    /** Returns the singleton to its initial empty state. */
    internal fun reset() {
        // Clears catalogue, keys and highlighted together; unlocked is reset explicitly because
        // publish never touches it.
        publish(null)
        marks = null
        unlocked = false
    }
}

package com.bradania.mendeley.handwriting

import android.content.Context
import android.os.LocaleList
import com.bradania.mendeley.mendeley.AccountStore
import com.bradania.mendeley.observability.Analytics
import com.bradania.mendeley.search.LibraryTextIndex
import com.bradania.mendeley.ui.AppPrefs
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Entry point for the handwriting-search capability. Control flow asks
 * [isAvailable], which combines the user toggle with device support.
 */
object HandwritingSearch {

    /** Separator between per-ink text parts. */
    @JvmField
    val PART_SEPARATOR = "\uE000"

    /**
     * Null until the first lookup; concurrent first calls may each query the recognizer, and the
     * results are the same.
     */
    @Volatile
    private var supported: Boolean? = null

    /** The user's toggle, read from [AppPrefs]. */
    val isEnabled: Boolean get() = AppPrefs.handwritingSearchEnabled

    /**
     * Whether the device can actually run the engine. Memoized after the first
     * lookup.
     */
    fun isSupportedOnThisDevice(context: Context): Boolean =
        supported ?: MlKitHandwritingRecognizer.isSupported(context).also { supported = it }

    /** Both the user toggle and device support. */
    fun isAvailable(context: Context): Boolean =
        isSupportedOnThisDevice(context) && isEnabled

    @Volatile
    private var unavailableNoted = false

    /**
     * Reports the engine as unavailable when search is opened with the toggle on
     * but no engine on the device. Once per process.
     */
    fun noteSearchOpened(context: Context) {
        // The flag is checked and set without a lock, so two threads opening search together may
        // both report; it only suppresses repeats after the first write lands.
        if (!unavailableNoted && isEnabled && !isSupportedOnThisDevice(context)) {
            unavailableNoted = true
            Analytics.handwritingUnavailable(Analytics.HandwritingUnavailable.NO_ENGINE)
        }
    }

    /**
     * Flip the toggle. Persists, then on a process-lifetime scope either sweeps
     * for ink to recognize (on) or removes the stored ink text from every
     * profile's index (off).
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        // Persisting before launching means a sweep or removal that runs later already sees the
        // new toggle value.
        AppPrefs.updateHandwritingSearchEnabled(enabled)
        // The application context is kept because the launched work outlives the caller, which may
        // be a short-lived screen.
        val app = context.applicationContext
        scope.launch {
            if (enabled) {
                HandwritingIndexer.sweep(app, budget = 24)
            } else {
                // "anonymous" is appended so ink text indexed without an account is removed too;
                // distinct() drops it if an account already has that id.
                val profiles = AccountStore.accounts.map { it.id } + "anonymous"
                for (profile in profiles.distinct()) {
                    LibraryTextIndex(app, profile).removeAllInk()
                }
            }
        }
    }

    /**
     * The recognizer to hand to the indexer — null when unavailable.
     */
    fun recognizer(context: Context): HandwritingRecognizing? =
        if (isAvailable(context)) MlKitHandwritingRecognizer.make(context) else null

    /**
     * Language candidates, in priority order: the current default locale, the
     * device's preference list, then English. Read live from [LocaleList].
     */
    fun deviceLanguages(): List<String> {
        val list = LocaleList.getDefault()
        val preferred = (0 until list.size()).map { list.get(it).toLanguageTag() }
        return languageCandidates(Locale.getDefault().toLanguageTag(), preferred)
    }

    /** Primary language codes in priority order, without duplicates, English last. */
    fun languageCandidates(appLanguage: String, preferred: List<String>): List<String> =
        buildList {
            for (tag in listOf(appLanguage) + preferred + "en") {
                // Tags whose primary part is empty, such as "" or "-US", are skipped rather than
                // added as a blank code.
                val code = primaryCode(tag) ?: continue
                if (code !in this) add(code)
            }
        }

    /** Collapse `fr-CA` / `fr_FR` / `fr` to `fr`; null when empty. */
    fun primaryCode(identifier: String): String? =
        identifier.split('-', '_').firstOrNull()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }

    // A process-lifetime scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Match normalization: NFKC + lowercase + whitespace removed, so spacing
     *  between characters can't split a word. */
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase().filterNot { it.isWhitespace() }

    /** The query's search terms: its whitespace-separated words, in order. */
    fun tokens(query: String): List<String> =
        query.split(Regex("\\s+")).filter { it.isNotEmpty() }

    /**
     * [term] folded as [normalize] does, with the LIKE wildcards and the escape character
     * escaped by a backslash (for `LIKE ? ESCAPE '\\'`).
     */
    fun escapeForLike(term: String): String =
        normalize(term).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * The first non-empty trimmed line matching [query], or the first line when
     * none matches, capped at 120 characters.
     */
    fun snippet(text: String, query: String): String {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val q = normalize(query)
        // When nothing matches, the first non-empty line is used; with no lines at all the snippet
        // is the empty string.
        val hit = lines.firstOrNull { normalize(it).contains(q) } ?: lines.firstOrNull().orEmpty()
        // The cap adds an ellipsis, so a long hit yields 121 characters: 120 taken plus "…".
        return if (hit.length > 120) hit.take(120) + "…" else hit
    }
}

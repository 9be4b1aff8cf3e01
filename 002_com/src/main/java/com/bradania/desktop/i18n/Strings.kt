package com.bradania.desktop.i18n

import androidx.compose.ui.unit.LayoutDirection
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.ui.singletonStateOf
import java.awt.ComponentOrientation
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * String access backed by [ResourceBundle].
 *
 * Strings live in `.properties` bundles under resources/strings/ — messages,
 * reader, reading, library, export, companion, keys and cite — searched in
 * that order.
 *
 * Use [get] with optional positional arguments (`{0}`, `{1}`, …) for
 * substitution, matching [MessageFormat] syntax.
 *
 * Set [locale] or call [apply] to swap bundles at runtime. The loaded set is
 * snapshot state, so composables that read strings recompose on a change.
 */
object Strings {
    /// The JVM's default locales, captured at load before [apply] changes them.
    val systemLocale: Locale = Locale.getDefault()
    /**
     * Captured once, when Strings first initializes, so a later reset can restore the per-category
     * defaults.
     */
    private val systemDisplayLocale: Locale = Locale.getDefault(Locale.Category.DISPLAY)
    private val systemFormatLocale: Locale = Locale.getDefault(Locale.Category.FORMAT)

    // Bundle base names, searched in this order.
    private val bundleNames = listOf(
        "messages",
        "reader",
        "reading",
        "library",
        "export",
        "companion",
        "keys",
        "cite",
    ).map { "strings/$it" }

    /**
     * The loaded bundle set, tagged with the locale it belongs to. Held in one
     * snapshot-observed cell so the locale and its bundles always change
     * together.
     */
    private class Loaded(val locale: Locale, val bundles: List<ResourceBundle>)

    /**
     * The initial set always follows the system locale; a saved choice takes effect only once
     * apply runs.
     */
    private val loaded = singletonStateOf(Loaded(systemLocale, load(systemLocale)))

    /** Current locale; setting it reloads the bundles. Changed by [apply]. */
    var locale: Locale
        get() = loaded.value.locale
        set(value) {
            // Locale and bundles are swapped as one value, so readers never see a locale paired
            // with another locale's bundles.
            loaded.value = Loaded(value, load(value))
        }

    // The no-fallback control skips the default-locale fallback; bundles that
    // fail to load are left out.
    private fun load(locale: Locale): List<ResourceBundle> =
        bundleNames.mapNotNull { name ->
            runCatching {
                // Without default-locale fallback, a missing file raises and that bundle is
                // dropped. The list can then be shorter than bundleNames, and affected keys come
                // back as themselves.
                ResourceBundle.getBundle(
                    name,
                    locale,
                    ResourceBundle.Control.getNoFallbackControl(
                        ResourceBundle.Control.FORMAT_PROPERTIES,
                    ),
                )
            }.getOrNull()
        }

    /// Pin a concrete language, or reset to the locales captured at load time.
    fun apply(language: AppLanguage) {
        // Setting the plain default also overwrites every category, so for a pinned language
        // DISPLAY follows the chosen language.
        language.locale?.let(Locale::setDefault)
            ?: run {
                // This also overwrites every category, which is why DISPLAY is restored on the
                // next line.
                Locale.setDefault(systemLocale)
                // The reset restores the captured DISPLAY locale as well.
                Locale.setDefault(Locale.Category.DISPLAY, systemDisplayLocale)
            }
        // FORMAT always goes back to the captured system format locale, so
        // dates and numbers keep the user's region.
        Locale.setDefault(Locale.Category.FORMAT, systemFormatLocale)
        // Reload the bundles for the chosen language, or the system locale.
        locale = language.locale ?: systemLocale
    }

    /// Layout direction of the current locale, from AWT's ComponentOrientation;
    /// Rtl for right-to-left languages such as Arabic.
    val layoutDirection: LayoutDirection
        get() = if (ComponentOrientation.getOrientation(locale).isLeftToRight)
            LayoutDirection.Ltr
        else LayoutDirection.Rtl

    /// True when [key] resolves in any bundle of the loaded set, judged through
    /// the edition-keyed lookup first, the same as [get].
    fun has(key: String): Boolean = pattern(loaded.value, key) != null

    /**
     * Looks up [key] across the loaded bundles and returns the key itself if
     * no bundle knows it.
     *
     * Lookups are edition-aware: [BradaniaEdition.key] derives an edition-keyed
     * string and resolves THAT first, falling back to the original key.
     */
    operator fun get(key: String, vararg args: Any?): String {
        // Read once so the pattern and the MessageFormat locale come from the same snapshot.
        val current = loaded.value
        // An unknown key is returned as-is, even when args are given.
        val pattern = pattern(current, key) ?: return key

        // Without args the pattern skips MessageFormat, so quotes and `{0}` stay literal.
        if (args.isEmpty()) return pattern
        // Double every `'` in the template so MessageFormat does not treat it as a quote delimiter.
        val safePattern = pattern.replace("'", "''")
        // Quotes can no longer escape braces: "l'{0}" with "x" gives "l'x". Numbers follow the
        // bundle locale, e.g. 1234 in German becomes "1.234".
        return MessageFormat(safePattern, current.locale).format(args)
    }

    /** The winning pattern for [key] in [loaded], honoring the
     *  edition-keyed-first lookup order documented at [get]. */
    private fun pattern(
        loaded: Loaded,
        key: String,
    ): String? {
        val edition = BradaniaEdition.current.key(key)
        // Skips a second identical lookup when the edition has no key of its own.
        if (edition != key) raw(loaded, edition)?.let { return it }
        return raw(loaded, key)
    }

    /** First translation of [key] across the loaded bundles (priority order). */
    private fun raw(
        loaded: Loaded,
        key: String,
    ): String? = loaded.bundles.firstNotNullOfOrNull { b -> if (b.containsKey(key)) b.getString(key) else null }
}

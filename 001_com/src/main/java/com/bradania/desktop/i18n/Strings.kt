package com.bradania.desktop.i18n

import androidx.compose.ui.unit.LayoutDirection
import com.bradania.zotero.ui.singletonStateOf
import java.awt.ComponentOrientation
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * UI string lookup from the `strings/<name>` property bundles, resolved for the active
 * [Strings.locale]. Callers use flat dotted keys.
 */
object Strings {
    /**
     * The JVM default locales as read at startup, before anything overrides them; [apply]
     * restores them while "System" is selected.
     */
    val systemLocale: Locale = Locale.getDefault()
    private val systemDisplayLocale = Locale.getDefault(Locale.Category.DISPLAY)
    private val systemFormatLocale = Locale.getDefault(Locale.Category.FORMAT)

    /** Every bundle this app draws strings from, in lookup order. */
    internal val BUNDLES = listOf(
        "messages", "reader", "reading", "library", "export", "companion", "keys", "cite", "family",
        "latexfamily", "familycheck",
        "scoutadd", "rolesurvey",
        "formulalatex", "websnapshot",
        "openwebpage")

    /** The resource base name per bundle. */
    private val bundleNames = BUNDLES.map { "strings/$it" }

    /** The active locale and its resolved bundles, published as one atomic snapshot. */
    private class Loaded(val locale: Locale, val bundles: List<ResourceBundle>)

    /**
     * The initial snapshot is built from the startup locale before any apply call, so lookups work
     * even if apply never runs.
     */
    private val loaded = singletonStateOf(Loaded(systemLocale, load(systemLocale)))

    /** The locale whose bundles are active. */
    var locale: Locale
        get() = loaded.value.locale
        set(value) {
            // The locale and bundles are replaced together in one object, so a reader never pairs
            // a new locale with old bundles.
            loaded.value = Loaded(value, load(value))
        }

    /**
     * Loads each bundle for [locale] without falling back to the JVM default locale; bundles
     * that fail to load are skipped.
     */
    private fun load(locale: Locale): List<ResourceBundle> =
        bundleNames.mapNotNull { name ->
            runCatching {
                // Without the no-fallback control a missing translation would resolve through the
                // JVM default locale, which apply has just overridden.
                ResourceBundle.getBundle(name, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
            }.getOrNull()
        }

    /**
     * Apply [language]: sets the JVM default locale to the language's locale, or restores the
     * startup defaults for "System". The format locale always stays the system one. Then loads
     * the bundles for the chosen locale.
     */
    fun apply(language: AppLanguage) {
        val override = language.locale
        if (override == null) {
            // The startup defaults are restored explicitly because an earlier override would
            // otherwise stay in effect after switching back to System.
            Locale.setDefault(systemLocale)
            Locale.setDefault(Locale.Category.DISPLAY, systemDisplayLocale)
        } else {
            Locale.setDefault(override)
        }
        // This runs after setDefault(Locale), which also resets the format category, so number and
        // date formatting keep the user's system locale.
        Locale.setDefault(Locale.Category.FORMAT, systemFormatLocale)
        locale = override ?: systemLocale
    }

    /** The layout direction the UI should apply for the active locale. */
    val layoutDirection: LayoutDirection
        get() = if (ComponentOrientation.getOrientation(locale).isLeftToRight) {
            LayoutDirection.Ltr
        } else {
            LayoutDirection.Rtl
        }

    /** Whether any active bundle defines [key]. */
    fun has(key: String): Boolean = loaded.value.bundles.any { it.containsKey(key) }

    /**
     * Resolve [key], format-substituting [args] (java.text.MessageFormat: `{0}`, `{1}`, and
     * number / date / choice forms; apostrophes stay literal). Returns the key itself if no
     * bundle defines it, so a missing translation is visible rather than silently blank.
     */
    operator fun get(key: String, vararg args: Any): String {
        val snapshot = loaded.value
        // Bundles are searched in BUNDLES order, so the first bundle that defines a key wins over
        // any later one.
        val pattern = snapshot.bundles.firstNotNullOfOrNull { if (it.containsKey(key)) it.getString(key) else null }
            ?: return key
        // Without arguments the pattern is returned untouched, so braces and apostrophes in it are
        // not interpreted.
        if (args.isEmpty()) return pattern
        // Doubling apostrophes makes them literal; "it's {0}" formats with "{0}" substituted
        // instead of being quoted out.
        val formatter = MessageFormat(pattern.replace("'", "''"), snapshot.locale)
        return formatter.format(args)
    }

}

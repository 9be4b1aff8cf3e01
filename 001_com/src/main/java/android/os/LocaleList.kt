/*
 * Exposes a fixed, read-only list of locales. getDefault wraps the single locale that systemLocale
 * assembles from JVM system properties, and the other members only read that list.
 */
package android.os

import java.util.Locale

// Host stand-in for `android.os.LocaleList`, built from the JVM's user.* properties.
class LocaleList private constructor(private val locales: List<Locale>) {
    fun size(): Int = locales.size

    operator fun get(index: Int): Locale = locales[index]

    fun isEmpty(): Boolean = locales.isEmpty()

    /**
     * Each locale is rendered as a BCP 47 tag, so a list holding US English gives "[en-US]".
     */
    override fun toString(): String =
        locales.joinToString(prefix = "[", postfix = "]", separator = ",") { it.toLanguageTag() }

    companion object {
        @JvmStatic
        fun getDefault(): LocaleList = LocaleList(listOf(systemLocale()))

        internal fun systemLocale(): Locale {
            // Carry script and region alongside the language; values the builder
            // rejects are ignored.
            val language = System.getProperty("user.language").orEmpty()
            // With no user.language the result is Locale.ROOT, so getDefault still returns one
            // element and is never empty.
            if (language.isEmpty()) return Locale.ROOT
            val builder = Locale.Builder().setLanguage(language)
            System.getProperty("user.script")?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { builder.setScript(it) } }
            // user.country wins whenever it is set, even to an empty string, which then means no
            // region; user.region is read only when user.country is absent.
            val region = System.getProperty("user.country")
                ?: System.getProperty("user.region")
            region?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { builder.setRegion(it) } }
            return builder.build()
        }
    }
}

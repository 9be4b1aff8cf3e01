package com.bradania.desktop.i18n

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.LayoutDirection
import java.awt.ComponentOrientation
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * Lookup facade for the active UI language.
 *
 * Bundles use the base name `strings/<name>`.
 *
 * 言語切替は Java の Locale を直接いじる方式。システム言語選択時は初期化時点の Locale を
 * 復元し、それ以外の言語に切り替える時のみ明示的に `Locale.setDefault(chosen)` する。
 */
object Strings {
    /** JVM 起動時点の OS 言語。System 言語（`AppLanguage.SYSTEM`）選択時に復元する値。 */
    val systemLocale: Locale = Locale.getDefault()
    /**
     * Captured once at startup, before apply() can overwrite the defaults, so the OS values stay
     * restorable.
     */
    private val systemDisplayLocale: Locale = Locale.getDefault(Locale.Category.DISPLAY)
    private val systemFormatLocale: Locale = Locale.getDefault(Locale.Category.FORMAT)

    private class Loaded(val locale: Locale, val bundles: List<ResourceBundle>)

    private val bundleNames = listOf(
        "messages",
        "reader", "reading", "library", "export", "companion", "keys", "cite",
    ).map { "strings/$it" }

    /**
     * Bundles that fail to load are dropped; a locale with no bundles makes every lookup return
     * its key.
     */
    private fun load(locale: Locale): List<ResourceBundle> =
        bundleNames.mapNotNull {
            runCatching {
                // The no-fallback control stops lookup from drifting to the JVM default locale,
                // which apply() changes, so only the requested locale's chain and the base bundle
                // are searched.
                ResourceBundle.getBundle(
                    it,
                    locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES),
                )
            }.getOrNull()
        }

    // setLocale() で state を差し替え、Compose の再 composition をトリガーする。
    private val loaded = mutableStateOf(Loaded(systemLocale, load(systemLocale)))

    /** Currently active UI locale. */
    val locale: Locale get() = loaded.value.locale

    fun setLocale(value: Locale) {
        loaded.value = Loaded(value, load(value))
    }

    /**
     * `language` に応じて `Locale.setDefault` を呼んでからバンドルをリロードする。
     */
    fun apply(language: AppLanguage) {
        language.locale?.let { loc ->
            Locale.setDefault(loc)
        } ?: run {
            // The one-argument setDefault also overwrites DISPLAY and FORMAT, so the category
            // defaults are restored afterwards.
            Locale.setDefault(systemLocale)
            Locale.setDefault(Locale.Category.DISPLAY, systemDisplayLocale)
        }
        // FORMAT (= 日時/数値などのフォーマット) は常に system のまま。アプリ言語を切替えても
        // 日付は OS 設定に従う。
        Locale.setDefault(Locale.Category.FORMAT, systemFormatLocale)
        // SYSTEM resolves to the startup locale so bundle lookup and layout direction follow the
        // OS.
        setLocale(language.locale ?: systemLocale)
    }

    /**
     * アクティブなロケール向けの Compose レイアウト方向。
     */
    val layoutDirection: LayoutDirection
        get() =
            if (ComponentOrientation.getOrientation(locale).isLeftToRight) {
                LayoutDirection.Ltr
            } else {
                LayoutDirection.Rtl
            }

    /** True when [key] has a translation in any loaded bundle (else the key itself is returned). */
    fun has(key: String): Boolean = loaded.value.bundles.any { it.containsKey(key) }

    /**
     * Resolve the string for [key], formatting [args] via [MessageFormat] when supplied.
     * Falls back to the key itself.
     */
    fun get(
        key: String,
        vararg args: Any,
    ): String {
        val l = loaded.value
        val pattern =
            l.bundles.firstNotNullOfOrNull {
                // Earlier bundles in bundleNames win when several define the same key.
                if (it.containsKey(key)) it.getString(key) else null
            } ?: return key
        if (args.isEmpty()) return pattern
        // Single quotes are doubled so translations can contain apostrophes literally; this also
        // means quoting cannot escape braces. For example "it's {0}" with "x" gives "it's x".
        val formatter = MessageFormat(pattern.replace("'", "''"), l.locale)
        return formatter.format(args)
    }
}

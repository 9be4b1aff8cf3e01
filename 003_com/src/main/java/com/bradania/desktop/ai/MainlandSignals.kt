package com.bradania.desktop.ai

import com.bradania.desktop.platform.DesktopPlatform
import java.util.Locale

/**
 * Cheap, local regional hints. No network, no permissions; pure JVM.
 */
object MainlandSignals {
    val PROPERTIES = listOf(
        "user.country",
        "user.country.format",
        "user.country.display",
        "user.region",
    )

    val ENVIRONMENT = listOf("LC_ALL", "LC_MESSAGES", "LANG")

    /**
     * Every region signal, in order: each configured locale's country; the
     * JVM's regional properties; on Linux the POSIX regional environment; on
     * Windows the user's geographic location. Blank values are dropped.
     */
    fun regions(
        locales: List<Locale>,
        property: (String) -> String?,
        env: (String) -> String?,
        os: DesktopPlatform.Os,
        windowsGeoName: () -> String?,
    ): List<String> = buildList {
        locales.forEach { add(it.country) }
        PROPERTIES.forEach { add(property(it)) }
        // Environment locale variables are read only on Linux; other systems skip them.
        if (os == DesktopPlatform.Os.LINUX) ENVIRONMENT.forEach { add(posixRegion(env(it))) }
        // A failing Windows lookup counts as no signal rather than aborting the whole list.
        if (os == DesktopPlatform.Os.WINDOWS) add(runCatching { windowsGeoName() }.getOrNull())
    }.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }

    /** The region part of a POSIX locale value: "zh_CN.UTF-8" -> "CN". */
    fun posixRegion(value: String?): String? {
        // Encoding after '.' and modifier after '@' are cut first, so "sr_RS@latin" gives "RS".
        val locale = value?.trim()?.substringBefore('.')?.substringBefore('@')
            ?.takeIf(String::isNotEmpty) ?: return null
        val region = locale.split('_').getOrNull(1) ?: return null
        // Only a two-letter alphabetic region counts; "en_001" or "C" yield null, and "zh_cn"
        // becomes "CN".
        return region.takeIf { it.length == 2 && it.all(Char::isLetter) }?.uppercase()
    }
}

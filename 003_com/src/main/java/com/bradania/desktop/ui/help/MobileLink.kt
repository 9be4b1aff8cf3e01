package com.bradania.desktop.ui.help

import com.bradania.desktop.i18n.Strings
import com.bradania.mendeley.help.Guide

import java.util.Locale

/**
 * Link to the mobile app download page, with UTM parameters, in the language of
 * the given locale (the current UI language by default).
 */
object MobileLink {
    /**
     * Sent as the edition query parameter in every URL built here.
     */
    const val EDITION = "mendeley"

    /** `https://vendor-site.example/<lang>/mobile/get/?edition=mendeley&…`, in the given language. */
    fun url(locale: Locale = Strings.locale): String =
        "https://vendor-site.example" + Guide.langPath(Guide.siteLang(locale)).let {
            "$it/mobile/get/?edition=$EDITION&utm_source=mendeley-windows&utm_medium=app&utm_content=settings"
        }

    /** Opens the page with the guide's browser, ignoring failures. */
    fun open() {
        // runCatching discards any exception and the result, so a failure to open leaves the
        // caller unaffected.
        runCatching { DesktopGuide.browser(url()) }
    }
}

package com.bradania.desktop.ui.help

import com.bradania.desktop.i18n.Strings
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.Guide

import java.util.Locale

/** The "Use on mobile" link for the desktop Settings. */
object MobileLink {
    /** Server name of the current edition, used in the link. */
    val EDITION get() = BradaniaEdition.current.serverName

    /**
     * The edition name appears twice, once as the edition value and once inside utm_source. For an
     * edition "x", the query reads edition=x&utm_source=x-windows. The language path segment comes
     * from Guide for the given locale.
     */
    fun url(locale: Locale = Strings.locale): String =
        "https://docs-site.example${Guide.langPath(Guide.siteLang(locale))}/mobile/get/?" +
            "edition=$EDITION&utm_source=$EDITION-windows&utm_medium=app&utm_content=settings"

    fun open() {
        // Any exception thrown while opening the browser is caught by runCatching and discarded,
        // so a failure to launch the link leaves Settings running.
        runCatching { DesktopGuide.browser(url()) }
    }
}

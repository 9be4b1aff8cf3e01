/*
 * Builds links to the help guide and opens them, and groups guide page slugs into titled sections.
 * url passes the slug and anchor to Guide.url along with the current locale, the edition's server
 * name and a platform string. open records the visit in Analytics first, then hands the link to
 * the replaceable browser function. sections(offered) makes new sections from the fixed list, so
 * an empty section stays in the result.
 */
package com.bradania.desktop.ui.help

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.Guide
import com.bradania.zotero.observability.Analytics

object DesktopGuide {

    const val LIVE = true

    val live: Boolean get() = LIVE

    internal var previewLinks = false

    /** Opens a guide URL; replaceable so the link can be observed instead of browsed. */
    internal var browser: (String) -> Unit = { browse(it) }

    /**
     * This list fixes the order of the sections and of the slugs within each one, and
     * sections(offered) keeps that order.
     */
    val sections: List<Section> = listOf(
        Section("start", listOf("getting-started", "accounts", "trial-and-purchase")),
        Section("library", listOf(
            "library", "library-sync", "downloads", "add-pdf", "local-pdf",
            "webdav", "linked-files", "watched-folder",
        )),
        Section("reading", listOf("reader", "toolbar", "reading-mode", "translation", "two-panes", "open-papers", "figure-panel", "citations", "ocr")),
        Section("annotating", listOf("highlights", "sticky-notes", "handwriting", "zotero-annotations", "annotation-sync", "handwriting-sync", "history")),
        Section("finding", listOf("search", "handwriting-search", "similar-passages")),
        Section("writing", listOf(
            "research-themes", "ai-organize", "manuscript", "copy-and-cite",
            "notes-folder", "extract-figures-tables", "compare-sections", "paper-cards",
            "export",
        )),
        Section("data", listOf("archive")),
        Section("controls", listOf("keyboard-shortcuts", "mouse", "icons")),
        Section("help", listOf("settings", "ai-settings", "ai-key", "troubleshooting", "updates", "privacy")),
    )

    class Section(val id: String, val slugs: List<String>) {
        // Built on each read, so an id of "start" gives "guide.section.start".
        val titleKey: String get() = "guide.section.$id"
    }

    /** "mac" or "windows" - the `platform` parameter Guide asks for. */
    val platform: String get() = if (DesktopPlatform.os == DesktopPlatform.Os.MACOS) "mac" else "windows"

    fun url(slug: String?, anchor: String? = null): String =
        Guide.url(slug, anchor, Strings.locale, BradaniaEdition.current.serverName, platform)

    fun open(slug: String?, anchor: String? = null) {
        // A missing slug is reported as "index".
        Analytics.guideOpened(slug ?: "index")
        // runCatching wraps both building the URL and browsing, so any failure in either is
        // dropped after the visit has already been counted.
        runCatching { browser(url(slug, anchor)) }
    }

    /** Each section with only the slugs that [offered] shows. */
    fun sections(offered: Guide.Offered): List<Section> =
        sections.map { Section(it.id, it.slugs.filter { slug -> offered.shows(slug) }) }
}

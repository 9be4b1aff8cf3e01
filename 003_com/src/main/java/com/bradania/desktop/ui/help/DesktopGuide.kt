package com.bradania.desktop.ui.help

import com.bradania.desktop.auth.browse
import com.bradania.desktop.i18n.Strings
import com.bradania.desktop.platform.DesktopPlatform
import com.bradania.mendeley.help.Guide
import com.bradania.mendeley.observability.Analytics

/**
 * Which guide articles this app shows, in the order of the TOC.
 */
object DesktopGuide {
    /** Whether the guide is offered in this app. */
    const val LIVE = true

    /**
     * Gives a property view of LIVE for callers that read a value rather than the compile-time
     * constant.
     */
    val live: Boolean get() = LIVE

    /**
     * Preview-build permission to show article links.
     */
    internal var previewLinks: Boolean = false

    /**
     * How links are opened. A seam so a capture pass can see the exact URL
     * without launching a browser.
     */
    internal var browser: (String) -> Unit = { url -> browse(url) }

    /**
     * The TOC, in display order.
     */
    val sections: List<Section> = listOf(
        Section("start", listOf("getting-started", "accounts", "trial-and-purchase")),
        Section(
            "library",
            listOf(
                "library", "library-sync", "downloads", "add-pdf", "local-pdf",
                "webdav", "watched-folder",
            ),
        ),
        Section(
            "reading",
            listOf(
                "reader", "toolbar", "reading-mode", "translation", "two-panes", "open-papers", "figure-panel",
                "citations",
            ),
        ),
        Section(
            "annotating",
            listOf(
                "highlights", "sticky-notes", "handwriting",
                "annotation-sync", "handwriting-sync", "history",
            ),
        ),
        Section("finding", listOf("search", "handwriting-search", "similar-passages")),
        Section(
            "writing",
            listOf(
                "research-themes", "ai-organize", "manuscript", "copy-and-cite",
                "notes-folder", "extract-figures-tables", "compare-sections", "paper-cards", "export",
            ),
        ),
        Section("data", listOf("archive")),
        Section("controls", listOf("keyboard-shortcuts", "mouse", "icons")),
        Section("help", listOf("settings", "ai-settings", "troubleshooting", "updates", "privacy")),
    )

    /** `mac` or `windows`, passed to the guide as the OS. */
    val platform: String get() = if (DesktopPlatform.os == DesktopPlatform.Os.MACOS) "mac" else "windows"

    /**
     * One TOC bucket: which articles it offers, and the label it opens under.
     *
     * The label key derives from [id].
     */
    class Section(val id: String, val slugs: List<String>) {
        /**
         * For example, the "reading" section uses the string key "guide.section.reading".
         */
        val titleKey: String get() = "guide.section.$id"
    }

    /**
     * Builds the guide URL for [slug] and [anchor]. Has no side effects; the
     * analytics event is sent by [open].
     */
    fun url(slug: String?, anchor: String? = null): String =
        Guide.url(slug = slug, anchor = anchor, locale = Strings.locale, edition = "mendeley", platform = platform)

    /**
     * Records the event before opening the link, so the event is sent even when opening fails.
     */
    fun open(slug: String?, anchor: String? = null) {
        // A null slug means the guide's index page, so the event is logged as "index".
        Analytics.guideOpened(slug = slug ?: "index")
        // Any failure from the browser seam is caught and dropped, so a link that cannot open
        // never throws to the caller.
        runCatching { browser(url(slug, anchor)) }
    }

    /**
     * Filters each section's slugs to those [offered] shows.
     */
    fun sections(offered: Guide.Offered): List<Section> =
        sections.map { section -> Section(section.id, section.slugs.filter(offered::shows)) }
}
